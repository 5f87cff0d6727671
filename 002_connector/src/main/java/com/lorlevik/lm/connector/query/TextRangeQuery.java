package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.RangeFilter;

public class TextRangeQuery implements IQuery {
	private final RangeFilter filter;
	private final QueryParser parser;

	public TextRangeQuery(RangeFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	@Override
	public String translate() {
		StringBuilder query = new StringBuilder();
		Field field = this.parser.getField(this.filter.getFieldName());

		query.append((char)40);
		query.append(this.parser.getFieldNameQueryPart(field.getName()));
		query.append((char)32);
		query.append("contains");
		query.append((char)32);
		query.append("\"");
		query.append(this.filter.getMatchValue().toString());
		query.append("\"");
		query.append((char)41);

		return query.toString();
	}
}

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
		// Only an equal match narrows the search on the server; for the other match types the
		// rows are filtered locally alone, as a text that contains the value says nothing of them.
		if (this.filter.getMatchType() != 0) {
			return QueryParser.EMPTY_QUERY_DEFINITION;
		}
		StringBuilder query = new StringBuilder();
		Field field = this.parser.getField(this.filter.getFieldName());

		query.append(QueryParser.OPEN_BRACKET);
		query.append(this.parser.getFieldNameQueryPart(field.getName()));
		query.append(QueryParser.SPACE);
		query.append(QueryParser.CONTAINS);
		query.append(QueryParser.SPACE);
		query.append(QueryParser.QUOTE);
		// A backslash or quote in the value is escaped so that it stays inside the quoted text.
		query.append(this.filter.getMatchValue().toString().replace("\\", "\\\\").replace("\"", "\\\""));
		query.append(QueryParser.QUOTE);
		query.append(QueryParser.CLOSED_BRACKET);

		return query.toString();
	}
}

package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.MissingValueFilter;

/**
 * Represents a missing value query that searches the collection for items without a value for the
 * given field.
 * 
 * 
 */
public class MissingValueQuery implements IQuery {

	private final MissingValueFilter filter;
	private final QueryParser parser;

	/**
	 * Instantiates a new <code>MissingValueQuery</code>.
	 * 
	 * @param filter
	 *            the filter
	 * @param parser
	 *            the parser
	 */
	public MissingValueQuery(MissingValueFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	public String translate() {
		StringBuilder query = new StringBuilder();
		Field field = parser.getField(filter.getFieldName());
		query.append(QueryParser.OPEN_BRACKET).append(parser.getFieldNameQueryPart(field.getName()))
				.append(QueryParser.SPACE).append(QueryParser.IS).append(QueryParser.SPACE)
				.append(QueryParser.EMPTY).append(QueryParser.CLOSED_BRACKET);
		if (!filter.isInclusive()) {
			return parser.invertQuery(query.toString());
		}
		return query.toString();
	}
}

package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.MissingValueFilter;

/**
 * Represents a missing value query that searches the collection for items without a value for the
 * given relationship field.
 * 
 * 
 */
public class MissingRelationshipValueQuery implements IQuery {

	private final MissingValueFilter filter;
	private final QueryParser parser;

	/**
	 * Instantiates a new <code>MissingRelationshipValueQuery</code>.
	 * 
	 * @param filter
	 *            the filter
	 * @param parser
	 *            the parser
	 */
	public MissingRelationshipValueQuery(MissingValueFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	public String translate() {
		Field field = parser.getField(filter.getFieldName());
		StringBuilder query = new StringBuilder();
		query.append(QueryParser.OPEN_BRACKET).append(QueryParser.RELATIONSHIP).append(QueryParser.DOT)
				.append(QueryParser.EXISTS).append(QueryParser.SPACE).append(QueryParser.BACKWARDS)
				.append(QueryParser.SPACE).append(QueryParser.FORWARDS).append(QueryParser.SPACE)
				.append(QueryParser.USING).append(QueryParser.SPACE).append(QueryParser.OPEN_SQUARE_BRACKET)
				.append(field.getName()).append(QueryParser.CLOSED_SQUARE_BRACKET)
				.append(QueryParser.CLOSED_BRACKET);
		if (filter.isInclusive()) {
			return parser.invertQuery(query.toString());
		}
		return query.toString();
	}
}

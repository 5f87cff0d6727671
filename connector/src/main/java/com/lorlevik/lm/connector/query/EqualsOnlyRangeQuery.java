/*
 * Turns an equals or not-equals range filter into an Integrity field comparison, using the
 * configured field's name. Any other match type, or a missing value, yields the empty definition.
 */
package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.RangeFilter;

public class EqualsOnlyRangeQuery implements IQuery {

	private final RangeFilter filter;
	private final QueryParser parser;

	/**
	 * Instantiates a new EqualsOnlyRangeQuery
	 *
	 * @param filter
	 *            the range filter
	 * @param parser
	 *            the parser
	 */
	public EqualsOnlyRangeQuery(RangeFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	public String translate() {
		int matchType = filter.getMatchType();
		// only equal (0) and not equal (-3) are supported
		if (matchType == 0 || matchType == -3) {
			// A null match value, or one whose text is empty, produces no clause rather than a
			// comparison against nothing.
			if (!isEmptyMatchValue()) {
				StringBuilder query = new StringBuilder();
				Field field = parser.getField(filter.getFieldName());
				// When the parser treats the value as multi-valued, it quotes each comma-separated
				// token, so "a,b" becomes "a","b".
				query.append(QueryParser.OPEN_BRACKET)
						.append(parser.getFieldNameQueryPart(field.getName()))
						.append(QueryParser.SPACE).append(QueryParser.EQUALS)
						.append(QueryParser.SPACE)
						.append(parser.formatMultiValuedFieldValue(filter.getMatchValue().toString())).append(QueryParser.CLOSED_BRACKET);
				// Not equal reuses the equals clause wrapped by the parser, so "(field[X] = 5)"
				// becomes "(not(field[X] = 5))".
				if (matchType == -3) {
					return parser.invertQuery(query.toString());
				} else {
					return query.toString();
				}
			}
		}
		return QueryParser.EMPTY_QUERY_DEFINITION;
	}

	private boolean isEmptyMatchValue() {
		Object matchValue = filter.getMatchValue();
		return matchValue == null || matchValue.toString().isEmpty();
	}

}

/*
 * Translates an or-collection by having the parser build and translate a query for each child
 * filter, then joining the non-empty results with the or operator inside one pair of brackets.
 */
package com.lorlevik.lm.connector.query;

import com.thingworx.types.data.filters.IFilter;
import com.thingworx.types.data.filters.OrFilterCollection;

/**
 * Represents a query collection combined with an <i>or</i> logical operator.
 * 
 * 
 */
public class OrQueryCollection implements IQuery {
	private final OrFilterCollection filter;
	private final QueryParser parser;

	/**
	 * Instantiates a new <code>OrQueryCollection</code>.
	 * 
	 * @param filter
	 *            the filter
	 * @param parser
	 *            the parser
	 */
	public OrQueryCollection(OrFilterCollection filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	public String translate() {
		StringBuilder queryDefinition = new StringBuilder();
		// The opening bracket goes in first, so a length above one means a part is already present
		// and the or separator is needed.
		queryDefinition.append(QueryParser.OPEN_BRACKET);
		for (IFilter ifilter : filter.getFilters()) {
			// Children with no query, or with an empty translation, are skipped. Example: "(a =
			// 1)" and "(b = 2)" give "((a = 1) or (b = 2))".
			String subQuery = QueryParser.EMPTY_QUERY_DEFINITION;
			IQuery iquery = parser.parseFilter(ifilter);
			if (iquery != null) {
				subQuery = iquery.translate();
			}
			if (queryDefinition.length() > 1 && !subQuery.isEmpty()) {
				queryDefinition.append(QueryParser.SPACE).append(QueryParser.OR_OPERATOR)
						.append(QueryParser.SPACE);

			}
			if (!subQuery.isEmpty()) {
				queryDefinition.append(subQuery);
			}
		}
		queryDefinition.append(QueryParser.CLOSED_BRACKET);
		return queryDefinition.toString();
	}
}

/*
 * Translates an and-collection by having the parser build and translate a query for each child
 * filter, then joining the non-empty results with the and operator and wrapping them in one pair
 * of brackets.
 */
package com.lorlevik.lm.connector.query;

import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.IFilter;

/**
 * Represents a query collection combined with an <i>and</i> logical operator.
 * 
 * 
 */
public class AndQueryCollection implements IQuery {
	private final AndFilterCollection filter;
	private final QueryParser parser;

	/**
	 * Instantiates a new <code>AndQueryCollection</code>.
	 * 
	 * @param filter
	 *            a filter
	 * @param parser
	 *            the parser
	 */
	public AndQueryCollection(AndFilterCollection filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	public String translate() {
		StringBuilder queryDefinition = new StringBuilder();

		for (IFilter ifilter : filter.getFilters()) {
			IQuery iquery = parser.parseFilter(ifilter);
			String subQuery = "";
			if (iquery != null) {
				subQuery = iquery.translate();
			}
			// The builder starts empty, so the separator goes only between parts. Children with no
			// query or an empty translation add nothing.
			if (queryDefinition.length() > 1 && !subQuery.isEmpty()) {
				queryDefinition.append(QueryParser.SPACE).append(QueryParser.AND_OPERATOR)
						.append(QueryParser.SPACE);

			}
			if (!subQuery.isEmpty()) {
				queryDefinition.append(subQuery);
			}
		}

		// Example: "(a = 1)", "" and "(b = 2)" give "((a = 1) and (b = 2))". All-empty children
		// give an empty string with no brackets.
		if (queryDefinition.toString().trim().length() > 0) {
			queryDefinition.insert(0, QueryParser.OPEN_BRACKET);
			queryDefinition.append(QueryParser.CLOSED_BRACKET);
		}
		return queryDefinition.toString();
	}
}

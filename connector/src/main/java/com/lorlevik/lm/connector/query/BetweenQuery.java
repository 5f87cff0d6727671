package com.lorlevik.lm.connector.query;

import com.thingworx.types.data.filters.BetweenFilter;

/**
 * Represents a between filter. This filter might be a combination of several filters combined with
 * an <i>or</i> or <i>and</i> operator.
 * 
 * 
 */
public class BetweenQuery implements IQuery {
	private final BetweenFilter filter;
	private final QueryParser parser;

	/**
	 * Instantiates a new <code>BetweenQuery</code>.
	 * 
	 * @param filter
	 *            the filter
	 * @param parser
	 *            the parser
	 */
	public BetweenQuery(BetweenFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	public String translate() {
		IQuery betweenQuery = parser.parseFilter(filter.getCombinedFilter());
		return betweenQuery.translate();
	}
}

package com.lorlevik.lm.connector.query;

import com.thingworx.types.data.filters.BetweenFilter;
import com.thingworx.types.data.filters.RangeFilter;

import org.joda.time.DateTime;

/**
 * Represents a range filter for a date field.
 * 
 * 
 */
public class DateRangeQuery implements IQuery {
	/**
	 * Assumed earliest date of any integrity data
	 */
	public final static long EARLIEST_INTEGRITY_DATE = -5364644400000L; // 1800-01-01
																		// 00:00:00
																		// -0500

	/**
	 * Assumed latest date of any integrity data
	 */
	public final static long LATEST_INTEGRITY_DATE = 253370782800000L; // 9999-01-01
																		// 00:00:00
																		// -0500

	private final RangeFilter filter;
	private final QueryParser parser;

	/**
	 * Instantiates a new <code>DateRangeQuery</code>.
	 * 
	 * @param filter
	 *            the filter
	 * @param parser
	 *            the parser
	 */
	public DateRangeQuery(RangeFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	public String translate() {
		RangeFilter updatedFilter = BetweenDateQuery.updateBoundary(parser.getField(filter.getFieldName()),
				filter);
		DateTime from = (DateTime) updatedFilter.getMatchValue();
		DateTime to = (DateTime) updatedFilter.getMatchValue();
		
		int matchType = updatedFilter.getMatchType();
		
		// less than / less or equal: open lower bound
		if (matchType == 1 || matchType == 2) {
			from = new DateTime(EARLIEST_INTEGRITY_DATE);
		}
		
		// greater than / greater or equal: open upper bound
		if (matchType == -1 || matchType == -2) {
			to = new DateTime(LATEST_INTEGRITY_DATE);
		}
		
		BetweenFilter betweenFilter = new BetweenFilter(filter.getFieldName(), from, to, true);
		
		IQuery query = parser.parseFilter(betweenFilter);
		
		if (query != null) {
			String queryDef = query.translate();
			// not equal
			if (filter.getMatchType() == -3) {
				return parser.invertQuery(queryDef);
			}
			return queryDef;
		}
		return QueryParser.EMPTY_QUERY_DEFINITION;
	}
}

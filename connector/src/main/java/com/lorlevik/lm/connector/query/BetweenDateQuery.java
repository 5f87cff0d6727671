package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.DateField;
import com.lorlevik.lm.connector.field.DateOnlyField;
import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.BetweenFilter;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.OrFilterCollection;
import com.thingworx.types.data.filters.RangeFilter;

import org.joda.time.DateTime;

/**
 * Represents a between date filter. This filter might be a combination of several filters combined
 * with an <i>or</i> or <i>and</i> operator.
 * 
 * 
 */
public class BetweenDateQuery implements IQuery {
	private final BetweenFilter filter;
	private final QueryParser parser;

	/**
	 * Instantiates a new <code>BetweenDateQuery</code>.
	 * 
	 * @param filter
	 *            the filter
	 * @param parser
	 *            the parser
	 */
	public BetweenDateQuery(BetweenFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	public String translate() {
		StringBuilder queryDef = new StringBuilder();
		if (isOrFilter(filter)) {
			String inverseQueryString = translateFilter((AndFilterCollection) invert(filter));
			queryDef.append(parser.invertQuery(inverseQueryString));
		} else {
			queryDef.append(translateFilter((AndFilterCollection) filter.getCombinedFilter()));
		}
		return queryDef.toString();
	}

	/**
	 * Update boundary for ranged filters. Applies a date offset of 1 day to <code>DateOnlyField</code>
	 * or 1 second to any other field if the current range boundary is exclusive.
	 * 
	 * @param field
	 *            the date field definition
	 * @param rangeFilter
	 *            the range filter
	 * @return the updated <code>RangeFilter</code>
	 */
	public static RangeFilter updateBoundary(Field field, RangeFilter rangeFilter) {
		DateTime rangeDate = (DateTime) rangeFilter.getMatchValue();
		int matchType = rangeFilter.getMatchType();
		// less than becomes less or equal
		if (matchType == 1) {
			matchType = 2;
			if (field instanceof DateOnlyField) {
				rangeDate = rangeDate.minusDays(1);
			} else {
				rangeDate = rangeDate.minusSeconds(1);
			}
		}

		// greater than becomes greater or equal
		if (matchType == -1) {
			matchType = -2;
			if (field instanceof DateOnlyField) {
				rangeDate = rangeDate.plusDays(1);
			} else {
				rangeDate = rangeDate.plusSeconds(1);
			}
		}
		return new RangeFilter(field.getName(), matchType, rangeDate);
	}

	private String translateFilter(AndFilterCollection filterCollection) {
		Field field = parser.getField(filter.getFieldName());

		RangeFilter from = (RangeFilter) filterCollection.getFilter(0);
		RangeFilter to = (RangeFilter) filterCollection.getFilter(1);

		from = updateBoundary(field, from);
		to = updateBoundary(field, to);

		DateTime fromDate = (DateTime) from.getMatchValue();
		DateTime toDate = (DateTime) to.getMatchValue();

		if (fromDate.isAfter(toDate)) {
			DateTime temp = toDate;
			toDate = fromDate;
			fromDate = temp;
		}
		StringBuilder query = new StringBuilder();
		query.append(QueryParser.OPEN_BRACKET).append(
				parser.getFieldNameQueryPart(field.getName()));
		query.append(QueryParser.SPACE);
		
		if (field instanceof DateOnlyField) {
			DateOnlyField dateOnlyField = (DateOnlyField) field;
			query.append(QueryParser.BETWEEN).append(QueryParser.SPACE).
			append(dateOnlyField.formatDate(fromDate)).append(QueryParser.SPACE)
			.append(QueryParser.AND_OPERATOR).append(QueryParser.SPACE)
			.append(dateOnlyField.formatDate(toDate));
			
		} else {
			DateField dateField = (DateField) field;
			query.append(QueryParser.BETWEEN_TIME).append(QueryParser.SPACE);
			query.append(dateField.formatDate(fromDate))
				.append(QueryParser.SPACE).append(QueryParser.AND_OPERATOR)
				.append(QueryParser.SPACE).append(dateField.formatDate(toDate));
		}
				
		query.append(QueryParser.CLOSED_BRACKET);
		return query.toString();
	}

	/**
	 * Inverts the between filter.
	 * 
	 * @param betweenFilter
	 *            the between filter
	 * @return the inverted filter
	 */
	private FilterCollection invert(BetweenFilter betweenFilter) {
		FilterCollection filters = betweenFilter.getCombinedFilter();
		RangeFilter from = (RangeFilter) filters.getFilter(0);
		RangeFilter to = (RangeFilter) filters.getFilter(1);

		RangeFilter inverseFrom = invertFilter(from);
		RangeFilter inverseTo = invertFilter(to);

		FilterCollection collection;

		if (isOrFilter(betweenFilter)) {
			collection = new AndFilterCollection();
		} else {
			collection = new OrFilterCollection();
		}

		collection.addFilter(inverseFrom);
		collection.addFilter(inverseTo);
		return collection;
	}

	/**
	 * Inverts the match type of the range filter.
	 * 
	 * @param rangeFilter
	 *            the range filter
	 * @return the range filter
	 */
	private RangeFilter invertFilter(RangeFilter rangeFilter) {
		return new RangeFilter(rangeFilter.getFieldName(),
				getInverseMatchType(rangeFilter.getMatchType()), rangeFilter.getMatchValue());
	}

	/**
	 * Gets the inverse match type.
	 * 
	 * @param matchType
	 *            the original match type
	 * @return the inverse match type
	 */
	private int getInverseMatchType(int matchType) {
		switch (matchType) {
		case 0:
			return -3;
		case -1:
			return 2;
		case -2:
			return 1;
		case 1:
			return -2;
		case 2:
			return -1;
		case -3:
			return 0;
		default:
			throw new IllegalArgumentException("Invalid RangeFilter match type");
		}
	}

	private boolean isOrFilter(BetweenFilter betweenFilter) {
		return betweenFilter.getCombinedFilter() instanceof OrFilterCollection;
	}
}

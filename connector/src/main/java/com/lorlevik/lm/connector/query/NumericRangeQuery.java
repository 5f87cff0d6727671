package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.RangeFilter;

/**
 * Represents a search for a numeric field value within range.
 * 
 *
 */
public class NumericRangeQuery implements IQuery {
	private final RangeFilter filter;
	private final QueryParser parser;
	
	/**
	 * 
	 * Instantiates a new <code>NumericRangeQuery</code>
	 * 
	 * @param filter
	 *            the filter
	 * @param parser
	 *            the parser
	 */
	public NumericRangeQuery(RangeFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}
	
	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	@Override
	public String translate() {
		StringBuilder query = new StringBuilder();
		Field field = parser.getField(filter.getFieldName());
		query.append(QueryParser.OPEN_BRACKET)
			.append(parser.getFieldNameQueryPart(field.getName()))
			.append(QueryParser.SPACE).append(getIntegrityMatchType(filter.getMatchType()))
			.append(QueryParser.SPACE).append(filter.getMatchValue().toString()).append(QueryParser.CLOSED_BRACKET);
		return query.toString();
	}
	
	/**
	 * Gets the PTC Integrity match type for query specific to this numeric range type
	 * 
	 * @param twxMatchType
	 *            the ThingWorx match type
	 * @return the Integrity match type
	 */
	public static String getIntegrityMatchType(int twxMatchType) {
		switch (twxMatchType) {
		case 0:
			return QueryParser.EQUALS;
		case -1:
			return QueryParser.GREATER_THAN;
		case -2:
			return QueryParser.GREATER_OR_EQUAL;
		case 1:
			return QueryParser.LOWER_THAN;
		case 2:
			return QueryParser.LOWER_OR_EQUAL;
		case -3:
			return QueryParser.NOT_EQUAL;
		default:
			throw new IllegalArgumentException("Unknown RangeFilter match type");
		}
	}
}

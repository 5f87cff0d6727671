package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.RangeFilter;

/**
 * Represents search for a relationship field value within range.
 * 
 *
 */
public class RelationshipRangeQuery implements IQuery {
	private final RangeFilter filter;
	private final QueryParser parser;
	
	/**
	 * 
	 * Instantiates a new <code>RelationshipRangeQuery</code>
	 * 
	 * @param filter
	 *            the filter
	 * @param parser
	 *            the parser
	 */
	public RelationshipRangeQuery(RangeFilter filter, QueryParser parser) {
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
		String value = filter.getMatchValue().toString();
		int id;
		
		// the value is matched against the related item ID. Returns an empty query definition
		// if the value is not numeric.
		try {
			id = Integer.parseInt(value);			
		} catch (NumberFormatException nfe) {
			return QueryParser.EMPTY_QUERY_DEFINITION;
		}
		
		query.append(QueryParser.OPEN_BRACKET)
			// relationship[ID] backwards forwards using [<field>]
			.append(QueryParser.RELATIONSHIP).append(QueryParser.OPEN_SQUARE_BRACKET).append(QueryParser.ID)
			.append(QueryParser.CLOSED_SQUARE_BRACKET).append(QueryParser.SPACE).append(QueryParser.BACKWARDS).append(QueryParser.SPACE)
			.append(QueryParser.FORWARDS).append(QueryParser.SPACE).append(QueryParser.USING).append(QueryParser.SPACE).append(QueryParser.OPEN_SQUARE_BRACKET)
			.append(field.getName()).append(QueryParser.CLOSED_SQUARE_BRACKET).append(QueryParser.SPACE)
			.append(NumericRangeQuery.getIntegrityMatchType(filter.getMatchType()))
			// id value
			.append(id).append(QueryParser.CLOSED_BRACKET);
		return query.toString();
	}
}

package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.Field;
import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.OrFilterCollection;
import com.thingworx.types.data.filters.RangeFilter;

public class MultivaluedRelationshipRangeQuery implements IQuery {

	private final RangeFilter filter;
	private final QueryParser parser;

	/**
	 * Instantiates a new MultivaluedRelationshipRangeQuery
	 *
	 * @param rangeFilter
	 *            the range filter
	 * @param parser
	 *            the parser
	 */
	public MultivaluedRelationshipRangeQuery(RangeFilter rangeFilter, QueryParser parser) {
		this.parser = parser;
		this.filter = rangeFilter;
	}

	/* (non-Javadoc)
	 * @see com.lorlevik.lm.connector.query.IQuery#translate()
	 */
	@Override
	public String translate() {
		Field field = parser.getField(filter.getFieldName());
		String value = filter.getMatchValue().toString();
		IQuery query = null;
		
		if (Field.isFieldValueMultiValued(value)) {
			String[] tokens = value.split(",");
			// Each value keeps the filter's match type. Not equal to several values means equal to
			// none of them, so those filters are joined with and, as in SetQuery.
			FilterCollection filterCollection = filter.getMatchType() == -3 ? new AndFilterCollection() : new OrFilterCollection();
			
			for (String token : tokens) {
				RangeFilter rangeFilter = new RangeFilter(field.getName(), filter.getMatchType(), token);
				filterCollection.addFilter(rangeFilter);
			}
			query = parser.parseFilter(filterCollection);
		} else {
			query = parser.parseFilter(filter);
		}
		return query.translate();
	}
}

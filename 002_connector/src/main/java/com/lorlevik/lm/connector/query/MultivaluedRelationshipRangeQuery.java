package com.lorlevik.lm.connector.query;

import com.lorlevik.lm.connector.field.Field;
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
			OrFilterCollection orFilterCollection = new OrFilterCollection();
			
			for (String token : tokens) {
				RangeFilter rangeFilter = new RangeFilter(field.getName(), 0, token);
				orFilterCollection.addFilter(rangeFilter);
			}
			query = parser.parseFilter(orFilterCollection);
		} else {
			query = parser.parseFilter(filter);
		}
		return query.translate();
	}
}

package com.lorlevik.lm.connector.query;

import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.OrFilterCollection;
import com.thingworx.types.data.filters.RangeFilter;
import com.thingworx.types.data.filters.SetFilter;

import java.util.Collection;

public class SetQuery implements IQuery {

	public final SetFilter filter;
	private final QueryParser parser;

	public SetQuery(SetFilter filter, QueryParser parser) {
		this.parser = parser;
		this.filter = filter;
	}

	@Override
	public String translate() {
		String fieldName = this.filter.getFieldName();
		Collection<Object> matchItems = this.filter.getMatchItems();
		boolean isInclusive = this.filter.isInclusive();
		IQuery query = null;

		// If the set of filters is inclusive {in}, then ANY value within the set may be
		// a match.
		// Because of this, we return a Disjunction to check for matches against any of
		// the items in the set.
		if (isInclusive) {
			OrFilterCollection filters = new OrFilterCollection();
			for (Object item : matchItems) {
				// range type 0: equal to the item
				RangeFilter equalFilter = new RangeFilter(fieldName, 0, item);
				filters.addFilter(equalFilter);
			}
			
			query = new OrQueryCollection(filters, parser);
		}
		// If the set of filters is exclusive, then NONE of the values within the set may be
		// a match.
		// Because of this, we return a Conjunction that rejects each of the items.
		else {
			AndFilterCollection filters = new AndFilterCollection();
			for (Object item : matchItems ) {
				// range type -3: not equal to the item
				RangeFilter notEqualFilter = new RangeFilter(fieldName, -3, item);
				filters.addFilter(notEqualFilter);
			}
			
			query = new AndQueryCollection(filters, parser);
		}
		
		return query.translate();
	}
}

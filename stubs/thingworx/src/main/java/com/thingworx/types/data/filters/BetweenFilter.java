/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

/** Between: GE from and LE to. Not between: LT from or GT to. */
public class BetweenFilter implements IFilter {
    private final String fieldName;
    private final FilterCollection combinedFilter;

    public BetweenFilter(String fieldName, Object from, Object to, boolean between) {
        this.fieldName = fieldName;
        combinedFilter = between ? new AndFilterCollection() : new OrFilterCollection();
        combinedFilter.addFilter(new RangeFilter(fieldName, between ? -2 : 1, from));
        combinedFilter.addFilter(new RangeFilter(fieldName, between ? 2 : -1, to));
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public FilterCollection getCombinedFilter() {
        return combinedFilter;
    }

    @Override
    public boolean matches(ValueCollection row) {
        return combinedFilter.matches(row);
    }
}

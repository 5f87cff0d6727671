/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

import java.util.Collection;

/** In (inclusive) or not in a set of values. */
public class SetFilter implements IFilter {
    private final String fieldName;
    private final Collection<Object> matchItems;
    private final boolean inclusive;

    public SetFilter(String fieldName, Collection<Object> matchItems, boolean inclusive) {
        this.fieldName = fieldName;
        this.matchItems = matchItems;
        this.inclusive = inclusive;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public Collection<Object> getMatchItems() {
        return matchItems;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    @Override
    public boolean matches(ValueCollection row) {
        Object value = row.getValue(fieldName);
        return matchItems.stream().anyMatch(item -> RangeFilter.equal(value, item)) == inclusive;
    }
}

/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

/** Missing (inclusive) or not missing: a value that is absent or empty text. */
public class MissingValueFilter implements IFilter {
    private final String fieldName;
    private final boolean inclusive;

    public MissingValueFilter(String fieldName, boolean inclusive) {
        this.fieldName = fieldName;
        this.inclusive = inclusive;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    @Override
    public boolean matches(ValueCollection row) {
        String value = row.getStringValue(fieldName);
        return (value == null || value.isEmpty()) == inclusive;
    }
}

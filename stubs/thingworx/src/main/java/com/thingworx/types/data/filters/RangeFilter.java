/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.data.filters;

import com.thingworx.types.BaseTypes;
import com.thingworx.types.collections.ValueCollection;

import java.util.Date;

import org.joda.time.DateTime;

/** Compares a field with a value. Match types: EQ 0, LT 1, LE 2, GT -1, GE -2, NE -3. */
public class RangeFilter implements IFilter {
    private final String fieldName;
    private final int matchType;
    private final Object matchValue;

    public RangeFilter(String fieldName, int matchType, Object matchValue) {
        this.fieldName = fieldName;
        this.matchType = matchType;
        this.matchValue = matchValue;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public int getMatchType() {
        return matchType;
    }

    public Object getMatchValue() {
        return matchValue;
    }

    @Override
    public boolean matches(ValueCollection row) {
        Object value = row.getValue(fieldName);
        if (matchType == -3) {
            return !equal(value, matchValue);
        }
        if (value == null || matchValue == null) {
            return false;
        }
        int comparison = compare(value, matchValue);
        switch (matchType) {
            case 0: return comparison == 0;
            case 1: return comparison < 0;
            case 2: return comparison <= 0;
            case -1: return comparison > 0;
            case -2: return comparison >= 0;
            default: throw new IllegalArgumentException("Unknown match type " + matchType);
        }
    }

    static boolean equal(Object value, Object other) {
        return value == null ? other == null : other != null && compare(value, other) == 0;
    }

    /** Numbers compare as numbers, dates as dates, anything else as text. */
    static int compare(Object value, Object other) {
        if (value instanceof Number && other instanceof Number) {
            return Double.compare(((Number) value).doubleValue(), ((Number) other).doubleValue());
        }
        if (value instanceof DateTime || value instanceof Date || other instanceof DateTime || other instanceof Date) {
            return BaseTypes.toDateTime(value).compareTo(BaseTypes.toDateTime(other));
        }
        return value.toString().compareTo(other.toString());
    }
}

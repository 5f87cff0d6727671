/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

/** Like (or not like) a value where * stands for any text and ? for one character. */
public class LikeFilter implements IFilter {
    private final String fieldName;
    private final String filterExpression;
    private final boolean like;

    public LikeFilter(String fieldName, String value, boolean like) {
        this.fieldName = fieldName;
        this.filterExpression = "^" + value.replace("*", ".*").replace("?", ".") + "$";
        this.like = like;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    @Override
    public boolean matches(ValueCollection row) {
        String value = row.getStringValue(fieldName);
        return value != null && value.matches(filterExpression) == like;
    }
}

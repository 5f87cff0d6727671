/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

public interface IFilter {
    /** The filtered field; null for a collection. */
    String getFieldName();

    boolean matches(ValueCollection row);
}

/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.data.filters;

import com.thingworx.types.collections.ValueCollection;

public class OrFilterCollection extends FilterCollection {
    @Override
    public boolean matches(ValueCollection row) {
        return getFilters().stream().anyMatch(filter -> filter.matches(row));
    }
}

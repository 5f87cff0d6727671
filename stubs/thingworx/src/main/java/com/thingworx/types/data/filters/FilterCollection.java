/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.data.filters;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterCollection implements IFilter {
    private final List<IFilter> filters = new ArrayList<>();

    public List<IFilter> getFilters() {
        return filters;
    }

    public void addFilter(IFilter filter) {
        filters.add(filter);
    }

    public IFilter getFilter(int index) {
        return filters.get(index);
    }

    public int getFilterCount() {
        return filters.size();
    }

    @Override
    public String getFieldName() {
        return null;
    }
}

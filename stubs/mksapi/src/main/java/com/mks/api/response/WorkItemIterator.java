/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api.response;

import java.util.Iterator;

public class WorkItemIterator {
    private final Iterator<WorkItem> items;

    WorkItemIterator(Iterator<WorkItem> items) {
        this.items = items;
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public WorkItem next() throws APIException {
        return items.next();
    }
}

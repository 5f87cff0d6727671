/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api.response;

import java.io.Serializable;
import java.util.List;

/** A command's answer: its work items and its result. */
public class Response implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<WorkItem> workItems;
    private final Result result;

    public Response(List<WorkItem> workItems, Item primaryValue) {
        this.workItems = workItems;
        this.result = new Result(primaryValue);
    }

    /** A fresh iterator from the first work item on every call. */
    public WorkItemIterator getWorkItems() {
        return new WorkItemIterator(workItems.iterator());
    }

    public Result getResult() {
        return result;
    }
}

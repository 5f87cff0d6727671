/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api.response;

/** An item a command answers with. */
public class WorkItem extends Item {
    private static final long serialVersionUID = 1L;

    public WorkItem(String id, String modelType) {
        super(id, modelType);
    }
}

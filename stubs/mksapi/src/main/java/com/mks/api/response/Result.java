/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api.response;

import java.io.Serializable;

/** A command's result: the item it made, if any. */
public class Result implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Item primaryValue;

    public Result(Item primaryValue) {
        this.primaryValue = primaryValue;
    }

    public Item getPrimaryValue() {
        return primaryValue;
    }
}

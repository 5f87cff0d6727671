/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api.response.impl;

import java.util.ArrayList;

/** A list of items (relationships, attachments). */
public class ItemListImpl extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}

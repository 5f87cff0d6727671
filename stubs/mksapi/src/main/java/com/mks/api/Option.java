/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api;

import java.io.Serializable;

/** A command option: a name and a value, null until one is given; added values join with ",". */
public class Option implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private String value;

    public Option(String name) {
        this.name = name;
    }

    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public void add(String added) {
        value = value == null ? added : value + "," + added;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

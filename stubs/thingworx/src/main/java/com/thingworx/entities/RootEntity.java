/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.entities;

/** A named platform entity. */
public class RootEntity {
    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

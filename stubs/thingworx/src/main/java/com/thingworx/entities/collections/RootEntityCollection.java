/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.entities.collections;

import com.thingworx.entities.RootEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Entities by name. */
public class RootEntityCollection extends LinkedHashMap<String, RootEntity> {
    private static final long serialVersionUID = 1L;

    public ArrayList<String> getNames() {
        return new ArrayList<>(keySet());
    }
}

/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.entities.utils;

import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;

public class ThingUtilities {
    private ThingUtilities() {
    }

    /** The named thing, or null. */
    public static Thing findThing(String name) {
        return ThingManager.getInstance().getEntityDirect(name);
    }
}

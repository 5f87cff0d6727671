/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.system.managers;

import com.thingworx.things.Thing;

public class ThingManager extends EntityManager<Thing> {
    private static final ThingManager INSTANCE = new ThingManager();

    public static ThingManager getInstance() {
        return INSTANCE;
    }
}

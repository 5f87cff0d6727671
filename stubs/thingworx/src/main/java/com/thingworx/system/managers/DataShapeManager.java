/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.system.managers;

import com.thingworx.datashape.DataShape;

public class DataShapeManager extends EntityManager<DataShape> {
    private static final DataShapeManager INSTANCE = new DataShapeManager();

    public static DataShapeManager getInstance() {
        return INSTANCE;
    }
}

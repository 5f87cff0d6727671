/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.data.util;

import com.thingworx.datashape.DataShape;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.types.InfoTable;

public class InfoTableInstanceFactory {
    private InfoTableInstanceFactory() {
    }

    /** An empty table with a copy of the named data shape. */
    public static InfoTable createInfoTableFromDataShape(String dataShapeName) {
        DataShape dataShape = DataShapeManager.getInstance().getEntity(dataShapeName);
        if (dataShape == null) {
            throw new IllegalArgumentException("Data shape " + dataShapeName + " does not exist");
        }
        return new InfoTable(dataShape.getDataShape().clone());
    }
}

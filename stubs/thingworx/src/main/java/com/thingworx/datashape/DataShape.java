/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.datashape;

import com.thingworx.entities.RootEntity;
import com.thingworx.metadata.DataShapeDefinition;

public class DataShape extends RootEntity {
    private final DataShapeDefinition dataShape;

    public DataShape(String name, DataShapeDefinition dataShape) {
        setName(name);
        this.dataShape = dataShape;
    }

    public DataShapeDefinition getDataShape() {
        return dataShape;
    }
}

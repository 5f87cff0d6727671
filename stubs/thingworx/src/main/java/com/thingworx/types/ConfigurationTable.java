/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types;

import com.thingworx.metadata.DataShapeDefinition;

/** A thing's configuration table. */
public class ConfigurationTable extends InfoTable {
    public ConfigurationTable(DataShapeDefinition dataShape) {
        super(dataShape);
    }

    public void removeAllRows() {
        getRows().clear();
    }
}

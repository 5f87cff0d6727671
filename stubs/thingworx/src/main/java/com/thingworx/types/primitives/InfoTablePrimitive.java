/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;

public class InfoTablePrimitive extends BasePrimitive<InfoTable, InfoTablePrimitive> {
    public InfoTablePrimitive(InfoTable value) {
        super(value, BaseTypes.INFOTABLE);
    }
}

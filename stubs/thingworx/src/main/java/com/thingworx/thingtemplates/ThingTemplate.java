/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.thingtemplates;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.entities.RootEntity;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.things.Thing;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

/** A thing template: the thing class that things made from it are instances of. */
public class ThingTemplate extends RootEntity {
    private final Class<? extends Thing> thingClass;

    public ThingTemplate(String name, Class<? extends Thing> thingClass) {
        setName(name);
        this.thingClass = thingClass;
    }

    public Class<? extends Thing> getThingClass() {
        return thingClass;
    }

    /** The things made from this template, as a RootEntityList table. */
    public InfoTable GetImplementingThings() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
        for (String name : ThingManager.getInstance().getEntityCollection().getNames()) {
            Thing thing = ThingManager.getInstance().getEntityDirect(name);
            if (getName().equals(thing.getThingTemplateName())) {
                ValueCollection row = new ValueCollection();
                row.SetStringValue("name", name);
                row.SetStringValue("description", thing.getDescription());
                result.addRow(row);
            }
        }
        return result;
    }
}

/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.entities.utils;

import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingTemplateManager;
import com.thingworx.things.Thing;
import com.thingworx.thingtemplates.ThingTemplate;

public class ThingTemplateUtilities {
    private ThingTemplateUtilities() {
    }

    /** Makes a thing of the template's class and registers it; it is not started. */
    public static Thing createThingFromTemplate(String templateName, String thingName, String description, boolean persist) throws Exception {
        ThingTemplate template = ThingTemplateManager.getInstance().getEntityDirect(templateName);
        if (template == null) {
            throw new IllegalArgumentException("Thing template " + templateName + " does not exist");
        }
        Thing thing = template.getThingClass().getDeclaredConstructor().newInstance();
        thing.setName(thingName);
        thing.setDescription(description);
        thing.setThingTemplateName(templateName);
        ThingManager.getInstance().createEntity(thing, "created from template " + templateName, persist);
        return thing;
    }
}

/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.system.managers;

import com.thingworx.thingtemplates.ThingTemplate;

public class ThingTemplateManager extends EntityManager<ThingTemplate> {
    private static final ThingTemplateManager INSTANCE = new ThingTemplateManager();

    public static ThingTemplateManager getInstance() {
        return INSTANCE;
    }
}

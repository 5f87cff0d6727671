/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.metadata.collections;

import com.thingworx.types.primitives.IPrimitiveType;
import com.thingworx.types.primitives.StringPrimitive;

import java.util.LinkedHashMap;

/** The aspects of a field or property by name, such as "dataShape" or "defaultValue". */
public class AspectCollection extends LinkedHashMap<String, IPrimitiveType<?, ?>> {
    private static final long serialVersionUID = 1L;

    /** Reads annotation-style aspects, "name:value" each. */
    public static AspectCollection fromStrings(String... aspects) {
        AspectCollection collection = new AspectCollection();
        for (String aspect : aspects) {
            int colon = aspect.indexOf(':');
            collection.put(colon < 0 ? aspect : aspect.substring(0, colon), new StringPrimitive(colon < 0 ? "" : aspect.substring(colon + 1)));
        }
        return collection;
    }

    public boolean has(String name) {
        return containsKey(name);
    }

    public IPrimitiveType<?, ?> getAspect(String name) {
        return get(name);
    }
}

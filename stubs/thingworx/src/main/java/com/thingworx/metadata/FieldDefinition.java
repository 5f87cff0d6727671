/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.metadata;

import com.thingworx.metadata.collections.AspectCollection;
import com.thingworx.types.BaseTypes;

public class FieldDefinition {
    private final String name;
    private final BaseTypes baseType;
    private final AspectCollection aspects = new AspectCollection();

    public FieldDefinition(String name, BaseTypes baseType) {
        this.name = name;
        this.baseType = baseType;
    }

    public String getName() {
        return name;
    }

    public BaseTypes getBaseType() {
        return baseType;
    }

    public AspectCollection getAspects() {
        return aspects;
    }

    FieldDefinition copy() {
        FieldDefinition copy = new FieldDefinition(name, baseType);
        copy.aspects.putAll(aspects);
        return copy;
    }
}

/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.things.properties;

import com.thingworx.types.BaseTypes;
import com.thingworx.types.primitives.IPrimitiveType;

/** A thing's property: a base type and its current value (or null). */
public class ThingProperty {
    private final BaseTypes baseType;
    private IPrimitiveType<?, ?> value;

    public ThingProperty(BaseTypes baseType, IPrimitiveType<?, ?> value) {
        this.baseType = baseType;
        this.value = value;
    }

    public IPrimitiveType<?, ?> getValue() {
        return value;
    }

    /** Stores the value converted to the property's base type. */
    public void setValue(Object value) {
        this.value = baseType.toPrimitive(value);
    }
}

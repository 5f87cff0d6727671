/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

/** A typed value: T is the Java value, P the primitive class itself. */
public interface IPrimitiveType<T, P> {
    T getValue();

    BaseTypes getBaseType();

    default String getStringValue() {
        Object value = getValue();
        return value == null ? null : value.toString();
    }
}

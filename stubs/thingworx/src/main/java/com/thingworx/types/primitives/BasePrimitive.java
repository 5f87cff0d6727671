/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

/** Common holder of a value and its base type. */
public abstract class BasePrimitive<T, P> implements IPrimitiveType<T, P> {
    private final T value;
    private final BaseTypes baseType;

    protected BasePrimitive(T value, BaseTypes baseType) {
        this.value = value;
        this.baseType = baseType;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public BaseTypes getBaseType() {
        return baseType;
    }

    @Override
    public String toString() {
        return getStringValue();
    }
}

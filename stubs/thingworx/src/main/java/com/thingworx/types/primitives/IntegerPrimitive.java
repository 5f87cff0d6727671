/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

public class IntegerPrimitive extends BasePrimitive<Integer, IntegerPrimitive> {
    public IntegerPrimitive(Integer value) {
        super(value, BaseTypes.INTEGER);
    }
}

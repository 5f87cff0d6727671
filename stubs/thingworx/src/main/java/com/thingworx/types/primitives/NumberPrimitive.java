/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

public class NumberPrimitive extends BasePrimitive<Double, NumberPrimitive> {
    public NumberPrimitive(Double value) {
        super(value, BaseTypes.NUMBER);
    }
}

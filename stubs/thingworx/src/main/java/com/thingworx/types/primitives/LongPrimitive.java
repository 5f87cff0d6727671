/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

public class LongPrimitive extends BasePrimitive<Long, LongPrimitive> {
    public LongPrimitive(Long value) {
        super(value, BaseTypes.LONG);
    }
}

/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

public class StringPrimitive extends BasePrimitive<String, StringPrimitive> {
    public StringPrimitive(String value) {
        super(value, BaseTypes.STRING);
    }
}

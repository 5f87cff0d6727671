/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;

public class XMLPrimitive extends BasePrimitive<String, XMLPrimitive> {
    public XMLPrimitive(String value) {
        super(value, BaseTypes.XML);
    }
}

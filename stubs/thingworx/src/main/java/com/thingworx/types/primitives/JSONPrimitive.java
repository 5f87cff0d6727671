/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;
import org.json.JSONObject;

public class JSONPrimitive extends BasePrimitive<JSONObject, JSONPrimitive> {
    public JSONPrimitive(JSONObject value) {
        super(value, BaseTypes.JSON);
    }
}

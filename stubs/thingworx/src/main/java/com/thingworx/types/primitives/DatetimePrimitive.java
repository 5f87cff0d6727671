/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.primitives;

import com.thingworx.types.BaseTypes;
import org.joda.time.DateTime;

public class DatetimePrimitive extends BasePrimitive<DateTime, DatetimePrimitive> {
    public DatetimePrimitive(DateTime value) {
        super(value, BaseTypes.DATETIME);
    }
}

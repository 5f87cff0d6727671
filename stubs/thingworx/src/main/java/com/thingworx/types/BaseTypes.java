/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types;

import com.thingworx.types.primitives.BooleanPrimitive;
import com.thingworx.types.primitives.DatetimePrimitive;
import com.thingworx.types.primitives.IPrimitiveType;
import com.thingworx.types.primitives.InfoTablePrimitive;
import com.thingworx.types.primitives.IntegerPrimitive;
import com.thingworx.types.primitives.JSONPrimitive;
import com.thingworx.types.primitives.LongPrimitive;
import com.thingworx.types.primitives.NumberPrimitive;
import com.thingworx.types.primitives.PasswordPrimitive;
import com.thingworx.types.primitives.QueryPrimitive;
import com.thingworx.types.primitives.StringPrimitive;
import com.thingworx.types.primitives.XMLPrimitive;

import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;

public enum BaseTypes {
    /**
     * This stub has only these fourteen base types, while the ThingWorx enum also has others, such
     * as LOCATION and IMAGE.
     */
    STRING, INTEGER, LONG, NUMBER, BOOLEAN, DATETIME, INFOTABLE, JSON, XML, PASSWORD, QUERY, DATASHAPENAME, THINGNAME, NOTHING;

    /** Converts a raw value (or another primitive's value) to a primitive of this type; null stays null. */
    public IPrimitiveType<?, ?> toPrimitive(Object value) {
        if (value instanceof IPrimitiveType) {
            value = ((IPrimitiveType<?, ?>) value).getValue();
        }
        if (value == null) {
            return null;
        }
        String text = value.toString();
        switch (this) {
            case INTEGER:
                return new IntegerPrimitive(value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text.trim()));
            case LONG:
                return new LongPrimitive(value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text.trim()));
            case NUMBER:
                return new NumberPrimitive(value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text.trim()));
            case BOOLEAN:
                return new BooleanPrimitive(value instanceof Boolean ? (Boolean) value : Boolean.valueOf(text.trim()));
            case DATETIME:
                return new DatetimePrimitive(toDateTime(value));
            case INFOTABLE:
                return new InfoTablePrimitive((InfoTable) value);
            case JSON:
                return new JSONPrimitive(value instanceof JSONObject ? (JSONObject) value : new JSONObject(text));
            case QUERY:
                return new QueryPrimitive(value instanceof JSONObject ? (JSONObject) value : new JSONObject(text));
            case XML:
                return new XMLPrimitive(text);
            case PASSWORD:
                return new PasswordPrimitive(text);
            default:
                return new StringPrimitive(text);
        }
    }

    /** A date from a DateTime, a java.util.Date, epoch milliseconds or an ISO string. */
    public static DateTime toDateTime(Object value) {
        if (value instanceof DateTime) {
            return (DateTime) value;
        } else if (value instanceof Date) {
            return new DateTime(((Date) value).getTime());
        } else if (value instanceof Number) {
            return new DateTime(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.matches("-?\\d+") ? new DateTime(Long.parseLong(text)) : DateTime.parse(text);
    }
}

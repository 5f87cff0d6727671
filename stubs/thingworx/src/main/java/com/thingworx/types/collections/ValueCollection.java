/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.collections;

import com.thingworx.metadata.FieldDefinition;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.primitives.IPrimitiveType;

import java.util.LinkedHashMap;

/** An ordered map of names to primitives: one row of an info table, or a set of service parameters. */
public class ValueCollection extends LinkedHashMap<String, IPrimitiveType<?, ?>> {
    private static final long serialVersionUID = 1L;

    public IPrimitiveType<?, ?> getPrimitive(String name) {
        return get(name);
    }

    public Object getValue(String name) {
        IPrimitiveType<?, ?> primitive = get(name);
        return primitive == null ? null : primitive.getValue();
    }

    public String getStringValue(String name) {
        IPrimitiveType<?, ?> primitive = get(name);
        return primitive == null ? null : primitive.getStringValue();
    }

    /** Stores the value converted to the base type; a null value removes the name. */
    public void SetValue(String name, Object value, BaseTypes baseType) {
        IPrimitiveType<?, ?> primitive = baseType.toPrimitive(value);
        if (primitive == null) {
            remove(name);
        } else {
            put(name, primitive);
        }
    }

    public void SetStringValue(String name, Object value) {
        SetValue(name, value, BaseTypes.STRING);
    }

    public void SetIntegerValue(String name, Object value) {
        SetValue(name, value, BaseTypes.INTEGER);
    }

    public void SetLongValue(String name, Object value) {
        SetValue(name, value, BaseTypes.LONG);
    }

    public void SetNumberValue(String name, Object value) {
        SetValue(name, value, BaseTypes.NUMBER);
    }

    public void SetBooleanValue(String name, Object value) {
        SetValue(name, value, BaseTypes.BOOLEAN);
    }

    public void SetDateTimeValue(String name, Object value) {
        SetValue(name, value, BaseTypes.DATETIME);
    }

    public void SetInfoTableValue(String name, Object value) {
        SetValue(name, value, BaseTypes.INFOTABLE);
    }

    public void SetJSONValue(String name, Object value) {
        SetValue(name, value, BaseTypes.JSON);
    }

    public void SetXMLValue(String name, Object value) {
        SetValue(name, value, BaseTypes.XML);
    }

    /** A one-row table whose fields are this collection's names and base types. */
    public InfoTable toInfoTable() {
        InfoTable table = new InfoTable();
        forEach((name, value) -> table.addField(new FieldDefinition(name, value.getBaseType())));
        table.addRow(this);
        return table;
    }
}

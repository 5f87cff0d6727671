/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api.response;

import com.mks.api.response.impl.ItemListImpl;
import com.mks.api.response.impl.ValueListImpl;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** A named value of an item: Integer, Double, Boolean, Date, String, an Item, or a list. */
public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Object value;

    public Field(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /** The API's type name of the value, or null for no value. */
    public String getDataType() {
        if (value == null) {
            return null;
        } else if (value instanceof Item) {
            return "com.mks.api.response.Item";
        } else if (value instanceof ItemListImpl) {
            return "com.mks.api.response.ItemList";
        } else if (value instanceof ValueListImpl) {
            return "com.mks.api.response.ValueList";
        }
        return value.getClass().getName();
    }

    public Item getItem() {
        return (Item) value;
    }

    @SuppressWarnings("rawtypes")
    public List getList() {
        return (List) value;
    }

    public String getValueAsString() {
        if (value instanceof List) {
            return ((List<?>) value).stream().map(Object::toString).collect(Collectors.joining(","));
        }
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean() {
        return (Boolean) value;
    }

    public Integer getInteger() {
        return value == null ? null : ((Number) value).intValue();
    }

    public Long getLong() {
        return value == null ? null : ((Number) value).longValue();
    }

    public Double getDouble() {
        return value == null ? null : ((Number) value).doubleValue();
    }

    public Date getDateTime() {
        return (Date) value;
    }
}

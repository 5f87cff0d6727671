/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.types.collections;

import com.thingworx.types.ConfigurationTable;

import java.util.LinkedHashMap;

/** A thing's configuration tables by name. */
public class ConfigurationTableCollection extends LinkedHashMap<String, ConfigurationTable> {
    private static final long serialVersionUID = 1L;

    public ConfigurationTable getConfigurationTable(String name) {
        return get(name);
    }

    /** The field's value in the first row of the table, or null. */
    public Object getValue(String tableName, String fieldName) {
        ConfigurationTable table = get(tableName);
        ValueCollection row = table == null ? null : table.getFirstRow();
        return row == null ? null : row.getValue(fieldName);
    }
}

package com.lorlevik.infrastructure;

import com.thingworx.metadata.FieldDefinition;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * General reusable functions for manipulating infotables, or getting values
 * out of them.
 */
public class TWXInfoTableUtils {

    private TWXInfoTableUtils() {
    }

    /**
     * Iterates through a list of strings.
     *
     * @param table
     *            An instance of a GenericStringList data shape, or null to
     *            do nothing.
     * @param consumer
     *            Code to execute on each item in the string list.
     */
    public static void iterateGenericStringList(InfoTable table, Consumer<String> consumer) {
        // A null table does nothing and the consumer is never called.
        if (table == null) {
            return;
        }

        int numRows = table.getRowCount();
        for (int i = 0; i < numRows; i++) {
            ValueCollection row = table.getRow(i);
            // Reads the "item" column, the same column createGenericStringList writes.
            String item = row.getStringValue("item");
            consumer.accept(item);
        }
    }

    /**
     * Iterates through a list of key-value pairs.
     *
     * @param table
     *            An instance of a thingworx KeyValuePairInfoTable data shape,
     *            or null to do nothing.
     * @param consumer
     *            Code to execute on each key-value pair in the infotable.
     */
    public static void iterateKeyValuePairInfoTable(InfoTable table, BiConsumer<String, String> consumer) {

        // A null table does nothing and the consumer is never called.
        if (table == null) {
            return;
        }

        int numRows = table.getRowCount();
        for (int i = 0; i < numRows; i++) {
            ValueCollection row = table.getRow(i);
            // Reads the "key" and "value" columns, the ones createKeyValuePairInfoTable defines.
            String key = row.getStringValue("key");
            String value = row.getStringValue("value");
            consumer.accept(key, value);
        }

    }

    /**
     * Shuffles around some basic fields in an infotable. This effectively allows
     * us to change the names of columns in infotable data.
     *
     * @param table
     *            Original infotable data
     * @param fieldName
     *            Original field's name
     * @param newName
     *            New field's name
     * @return Updated infotable data with its data shape updated.
     */
    public static InfoTable renameField(InfoTable table, String fieldName, String newName) {
        // Wraps the single rename in a map. If fieldName is not in the table, a new table with the
        // same field names is still returned.
        Map<String, String> fieldMap = new HashMap<>();
        fieldMap.put(fieldName, newName);
        return renameFields(table, fieldMap);
    }

    /**
     * Shuffles around some basic fields in an infotable. This effectively allows
     * us to change the names of columns in infotable data.
     *
     * @param table
     *            Original infotable data
     * @param mapping
     *            Mapping of existing field names to their new names. Fields that
     *            aren't in the map won't get renamed.
     * @return Updated infotable data with its data shape updated.
     */
    public static InfoTable renameFields(InfoTable table, Map<String, String> mapping) {

        // Builds a new infotable and leaves the input unchanged. The same value objects are placed
        // in the result rows.
        InfoTable result = new InfoTable();

        // map over the fields to create them
        table.getDataShape().getFields().forEach((name, definition) -> {
            // Names missing from the mapping keep their original name; field types are copied
            // unchanged.
            String mappedName = mapping.getOrDefault(name, name);
            result.addField(new FieldDefinition(mappedName, definition.getBaseType()));
        });

        // map over each row in the table to add the values to the result
        // infotable
        int size = table.getRowCount();
        for (int i = 0; i < size; i++) {
            ValueCollection row = table.getRow(i);
            ValueCollection mappedRow = new ValueCollection();
            // Row keys are mapped the same way as the fields, so the renamed rows match the
            // renamed data shape.
            row.forEach((name, value) -> {
                String mappedName = mapping.getOrDefault(name, name);
                mappedRow.put(mappedName, value);
            });

            result.addRow(mappedRow);
        }
        return result;
    }

    /**
     * Takes a key-value pair infotable and returns them as a Map<String,String>
     *
     * @param keyValuePairs
     *            An instance of a KeyValuePairInfotable
     * @return Map<String,String> of the key-value pairs.
     */
    public static Map<String, String> createKeyValueMap(InfoTable keyValuePairs) {
        // The empty case returns an immutable map, so callers must not add to it. The non-empty
        // case returns a mutable HashMap.
        if (keyValuePairs == null || keyValuePairs.getRowCount() == 0) {
            return Collections.emptyMap();
        }

        Map<String, String> result = new HashMap<>();
        // When a key appears in more than one row, the later row wins. For example, rows (a,1) and
        // (a,2) give a=2.
        iterateKeyValuePairInfoTable(keyValuePairs, (key, value) -> result.put(key, value));

        return result;
    }

    /**
     * Takes a key-value pair infotable and returns them as a Map<String,List<String>>
     * where every matching key contains a list of values with that key.
     *
     * @param keyValuePairs
     *            An instance of a KeyValuePairInfotable
     * @return Map<String,List<String>> of the key-value pairs.
     */
    public static Map<String, List<String>> createKeyListMap(InfoTable keyValuePairs) {

        // A null or empty table gives an empty, mutable map.
        final Map<String, List<String>> keyListMap = new HashMap<>();

        iterateKeyValuePairInfoTable(keyValuePairs, (key, value) -> {

            // Values are collected in row order under each key. For example, rows (a,1), (b,2),
            // (a,3) give a=[1,3] and b=[2].
            List<String> l = keyListMap.get(key);
            if (l == null) {
                l = new ArrayList<>();
                keyListMap.put(key, l);
            }
            l.add(value);
        });

        return keyListMap;
    }

    // INFOTABLE TEMPLATES
    /** Creates a generic string list infotable holding the given values. */
    public static InfoTable createGenericStringList(String... values) {
        // A single STRING column named "item", the column iterateGenericStringList reads.
        InfoTable result = new InfoTable(TWXDataShapeUtils.createDataShapeDefinition("item"));
        addGenericStringListValues(result, values);
        return result;
    }

    /**
     * Adds values to a generic string list
     *
     * @param genericStringList
     *            An empty or active data shape matching the GenericStringList
     * @param values
     *            mappings to create per row.
     */
    public static void addGenericStringListValues(InfoTable genericStringList, String... values) {
        // One row is appended per value, in order, and duplicates are kept; no values means no
        // rows are added.
        for (String value : values) {
            ValueCollection row = new ValueCollection();
            row.put("item", new StringPrimitive(value));
            genericStringList.addRow(row);
        }
    }

    /**
     * Creates an infotable that's friendly for collecting key-value pairs as
     * strings. Can be added to using the <code>addKeyValuePair()</code>
     * function.
     */
    public static InfoTable createKeyValuePairInfoTable() {
        // Two STRING columns, "key" and "value", as read by iterateKeyValuePairInfoTable.
        return new InfoTable(TWXDataShapeUtils.createDataShapeDefinition("key", "value"));
    }

    /**
     * Adds a key-value pair to a key-value pair infotable. Must use on an
     * infotable created using <code>createKeyValuePairInfoTable()</code>, or
     * another infotable that conforms to the same standards.
     *
     * @param pairs
     *            An instance of a KeyValuePair infotable
     * @param key
     *            The key in the new pair
     * @param value
     *            The value in the new pair
     */
    public static void addKeyValuePair(InfoTable pairs, String key, String value) {
        // The column names must match the infotable's data shape, as in
        // createKeyValuePairInfoTable.
        ValueCollection row = new ValueCollection();
        row.put("key", new StringPrimitive(key));
        row.put("value", new StringPrimitive(value));
        pairs.addRow(row);
    }

}

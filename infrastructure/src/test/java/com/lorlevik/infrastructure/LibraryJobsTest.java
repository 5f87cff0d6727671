/*
 * Checks the infrastructure helpers against one platform, started once for the class on a JUnit
 * temporary directory. Three annotated Thing subclasses are registered as templates before any
 * test, so later createThing calls can name them. Tests share that platform, and the things and
 * media entities they create stay registered for the rest of the run. Only the base URL override
 * thing and the Prefix_ media entities are removed. Each test drives one group of helpers and
 * asserts the exact values they return, so the expected numbers below can be traced from the
 * inputs.
 */
package com.lorlevik.infrastructure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlevik.infrastructure.cpm.CPMResourceUtils;
import com.thingworx.datashape.DataShape;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinitions;
import com.thingworx.metadata.annotations.ThingworxDataShapeDefinition;
import com.thingworx.metadata.annotations.ThingworxFieldDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.platform.Platform;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.system.managers.MediaEntityManager;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingTemplateManager;
import com.thingworx.things.Thing;
import com.thingworx.thingtemplates.ThingTemplate;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.filters.AndFilterCollection;
import com.thingworx.types.data.filters.FilterCollection;
import com.thingworx.types.data.filters.RangeFilter;
import com.thingworx.types.data.queries.Query;
import com.thingworx.types.primitives.StringPrimitive;
import com.thingworx.webservices.context.ThreadLocalContext;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library's jobs (L1 to L7), through its public calls on the platform stand-in. */
class LibraryJobsTest {

    @TempDir
    static File repository;

    /** A thing of the kind the library reads: typed properties and one service. */
    @ThingworxPropertyDefinitions(properties = {
            @ThingworxPropertyDefinition(name = "label", baseType = "STRING"),
            @ThingworxPropertyDefinition(name = "count", baseType = "INTEGER", aspects = { "defaultValue:3" }),
            @ThingworxPropertyDefinition(name = "flag", baseType = "BOOLEAN", aspects = { "defaultValue:true" }),
            @ThingworxPropertyDefinition(name = "table", baseType = "INFOTABLE"),
            @ThingworxPropertyDefinition(name = "baseURL", baseType = "STRING") })
    public static class SampleThing extends Thing {
        @ThingworxServiceDefinition(name = "Twice")
        @ThingworxServiceResult(name = "result", baseType = "INTEGER")
        public Integer Twice(@ThingworxServiceParameter(name = "value", baseType = "INTEGER") Integer value) {
            // Changing the me context inside the service lets the L4 test check that
            // runServiceAndRestoreContext puts the caller's context back.
            ThreadLocalContext.setMeContext("changed by the service");
            // Doubles the argument, for example 21 gives 42. A null argument would throw when it
            // is unboxed.
            return value * 2;
        }
    }

    /** The host's resource manager: maps a resource URN to its provider thing. */
    public static class ResourceManagerThing extends Thing {
        @ThingworxServiceDefinition(name = "GetProviderFromUrn")
        @ThingworxServiceResult(name = "result", baseType = "STRING")
        public String GetProviderFromUrn(@ThingworxServiceParameter(name = "urn", baseType = "STRING") String urn) {
            // Returns the text after the last colon: "urn:resource:Provider1" gives "Provider1".
            // With no colon, lastIndexOf gives -1, so the whole URN comes back.
            return urn.substring(urn.lastIndexOf(':') + 1);
        }
    }

    /**
     * Declares the configuration table that the L7 test fills with a Connector value for
     * getConnectorName to read.
     */
    @ThingworxConfigurationTableDefinitions(tables = {
            @ThingworxConfigurationTableDefinition(name = "Resource Provider Configuration", dataShape = @ThingworxDataShapeDefinition(fields = {
                    @ThingworxFieldDefinition(name = "Connector", baseType = "STRING") })) })
    public static class ProviderThing extends Thing {
    }

    @BeforeAll
    static void startPlatform() throws Exception {
        // The platform starts once for all tests on port 8080. The L5 test expects that port in
        // the detected base URL.
        Platform.start(repository, 8080);
        Platform.runAs("Administrator");
        // Templates must be registered before any test calls createThing with their names.
        ThingTemplateManager.getInstance().register(new ThingTemplate("SampleTemplate", SampleThing.class));
        ThingTemplateManager.getInstance().register(new ThingTemplate("ResourceManagerTemplate", ResourceManagerThing.class));
        ThingTemplateManager.getInstance().register(new ThingTemplate("ProviderTemplate", ProviderThing.class));
    }

    /**
     * Builds a table with fields name (STRING) then age (INTEGER), one row per {name, age} pair.
     * With no pairs it gives an empty table that still carries the shape.
     */
    private static InfoTable people(Object[]... rows) {
        InfoTable table = new InfoTable(TWXDataShapeUtils.createDataShapeDefinition(new String[] { "name", "age" },
                new BaseTypes[] { BaseTypes.STRING, BaseTypes.INTEGER }));
        for (Object[] row : rows) {
            ValueCollection values = new ValueCollection();
            values.SetStringValue("name", row[0]);
            values.SetIntegerValue("age", row[1]);
            table.addRow(values);
        }
        return table;
    }

    // L1
    @Test
    void infoTablesConvertToListsAndMapsAndRenameFields() {
        // The list keeps duplicates and order, so iterating "a", "b", "a" appends "aba".
        InfoTable list = TWXInfoTableUtils.createGenericStringList("a", "b", "a");
        StringBuilder items = new StringBuilder();
        TWXInfoTableUtils.iterateGenericStringList(list, items::append);
        assertEquals("aba", items.toString());

        InfoTable pairs = TWXInfoTableUtils.createKeyValuePairInfoTable();
        TWXInfoTableUtils.addKeyValuePair(pairs, "a", "1");
        TWXInfoTableUtils.addKeyValuePair(pairs, "b", "2");
        // Key "a" appears twice. The value map keeps the last value, "3", while the list map keeps
        // both values in insertion order.
        TWXInfoTableUtils.addKeyValuePair(pairs, "a", "3");
        assertEquals(Map.of("a", "3", "b", "2"), TWXInfoTableUtils.createKeyValueMap(pairs));
        assertEquals(Map.of("a", List.of("1", "3"), "b", List.of("2")), TWXInfoTableUtils.createKeyListMap(pairs));
        // A null table gives an empty map rather than an exception.
        assertTrue(TWXInfoTableUtils.createKeyValueMap(null).isEmpty());

        // The renamed field keeps its position and its values: fullName comes first, and age keeps
        // 30.
        InfoTable renamed = TWXInfoTableUtils.renameField(people(new Object[] { "Ann", 30 }), "name", "fullName");
        assertEquals(List.of("fullName", "age"), List.copyOf(renamed.getDataShape().getFields().keySet()));
        assertEquals("Ann", renamed.getFirstRow().getStringValue("fullName"));
        assertEquals(30, renamed.getFirstRow().getValue("age"));
    }

    // L2
    @Test
    void dataShapesComeByNameOrSampleAsClones() throws Exception {
        DataShapeDefinition stored = TWXDataShapeUtils.createDataShapeDefinition("Name", "Owner");
        DataShapeManager.getInstance().register(new DataShape("Sample.Shape", stored));

        DataShapeDefinition byName = TWXDataShapeUtils.getDataShapeDefinition("Sample.Shape", null);
        Map<String, BaseTypes> added = new LinkedHashMap<>();
        added.put("Name", BaseTypes.INTEGER);
        added.put("Size", BaseTypes.NUMBER);
        // Name already exists, so its type stays STRING despite the INTEGER given here. Size is
        // appended after it.
        TWXDataShapeUtils.addFieldsToDataShape(byName, added);
        // "Unknown" is not in the shape, and removing it raises no error.
        TWXDataShapeUtils.removeFieldsFromDataShape(byName, "Owner", "Unknown");
        assertEquals(List.of("Name", "Size"), List.copyOf(byName.getFields().keySet()));
        assertEquals(BaseTypes.STRING, byName.getFieldDefinition("Name").getBaseType());
        // The registered definition still has Name and Owner, so the definition returned by name
        // is a copy.
        assertEquals(List.of("Name", "Owner"), List.copyOf(stored.getFields().keySet()));

        InfoTable sample = people();
        // When a sample table is given, its own fields (name, age) are returned instead of the
        // named shape's.
        assertEquals(List.of("name", "age"), List.copyOf(TWXDataShapeUtils.getDataShapeDefinition("Sample.Shape", sample).getFields().keySet()));
        // The registered entity's definition is the very object that was stored, not a copy.
        assertSame(stored, TWXDataShapeUtils.getDataShape("Sample.Shape", true).getDataShape());
        // An unknown name with no sample table throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TWXDataShapeUtils.getDataShapeDefinition("No.Such.Shape", null));

        // With false, "AGE" finds the field "age"; with true, the same lookup gives null.
        assertEquals("age", TWXDataShapeUtils.getFieldDefinition(sample.getDataShape(), "AGE", false).getName());
        assertNull(TWXDataShapeUtils.getFieldDefinition(sample.getDataShape(), "AGE", true));

        FieldDefinition nested = new FieldDefinition("rows", BaseTypes.INFOTABLE);
        // An INFOTABLE field without a dataShape aspect gives null. Once the aspect names a
        // registered shape, that shape's fields are returned.
        assertNull(TWXDataShapeUtils.getDataShapeAspect(nested));
        nested.getAspects().put("dataShape", new StringPrimitive("Sample.Shape"));
        assertEquals(List.of("Name", "Owner"), List.copyOf(TWXDataShapeUtils.getDataShapeAspect(nested).getFields().keySet()));
    }

    // L3
    @Test
    void queriesFilterTablesAndConvertToJson() throws Exception {
        InfoTable table = people(new Object[] { "Ann", 30 }, new Object[] { "Bob", 41 }, new Object[] { "Cid", 52 });
        // The And combines "age GT 35" with an EQ on a field that the table's shape lacks.
        JSONObject json = new JSONObject("{\"filters\":{\"type\":\"And\",\"filters\":["
                + "{\"type\":\"GT\",\"fieldName\":\"age\",\"value\":\"35\"},"
                + "{\"type\":\"EQ\",\"fieldName\":\"unknown\",\"value\":\"x\"}]}}");
        Query query = TWXQueryUtils.createQuery(json, table.getDataShape());
        InfoTable filtered = TWXQueryUtils.filterInfoTable(table, query, table.getDataShape());
        // Only Bob (41) and Cid (52) pass age > 35. Two rows means the condition on the unknown
        // field was dropped rather than matching nothing.
        assertEquals(2, filtered.getLength());
        assertEquals("Bob", filtered.getFirstRow().getStringValue("name"));
        // A null query returns the same table instance unfiltered.
        assertSame(table, TWXQueryUtils.filterInfoTable(table, null, table.getDataShape()));

        RangeFilter young = new RangeFilter("age", 2, 41);
        assertEquals(2, TWXQueryUtils.applyFilter(table, young).getLength());

        // A single filter is wrapped in an AndFilterCollection, while a collection is passed
        // through as the same instance.
        FilterCollection collection = TWXQueryUtils.getFilterCollection(young);
        assertTrue(collection instanceof AndFilterCollection);
        assertSame(collection, TWXQueryUtils.getFilterCollection(collection));

        Query built = new Query();
        built.setFilters(collection);
        JSONObject converted = TWXQueryUtils.convertQueryToJson(built);
        // similar() ignores key order. The expected JSON has the value 41 as a number and the
        // collection type as "AND". The converted JSON is the failure message.
        assertTrue(new JSONObject("{\"filters\":{\"filters\":[{\"fieldName\":\"age\",\"type\":\"LE\",\"value\":41}],\"type\":\"AND\"}}")
                .similar(converted), converted.toString());
        // Converting the JSON back into a query filters the same two rows, so the conversion
        // round-trips.
        assertEquals(2, TWXQueryUtils.filterInfoTable(table, TWXQueryUtils.createQuery(converted, table.getDataShape()), table.getDataShape()).getLength());
        // A query with no filters converts to an empty JSON object.
        assertEquals(0, TWXQueryUtils.convertQueryToJson(new Query()).length());
    }

    // L4
    @Test
    void thingsAreCreatedStartedAndCalled() throws Exception {
        // createThing returns a running thing, and getThing returns that same instance.
        Thing thing = TWXThingUtils.createThing("SampleTemplate", "Sample1", "a sample");
        assertTrue(thing.isRunning());
        assertSame(thing, TWXThingUtils.getThing("Sample1", false));
        // Unset properties report their defaultValue aspects: count is 3 and flag is true.
        assertEquals(3, TWXThingUtils.getIntegerProperty(thing, "count"));
        assertTrue(TWXThingUtils.getBooleanProperty(thing, "flag"));
        // An INFOTABLE property with no value, and a property that does not exist, both make the
        // getters throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TWXThingUtils.getInfoTableProperty(thing, "table"));
        assertThrows(IllegalArgumentException.class, () -> TWXThingUtils.getStringProperty(thing, "missing"));

        ValueCollection values = new ValueCollection();
        values.SetStringValue("label", "new label");
        values.SetInfoTableValue("table", TWXInfoTableUtils.createGenericStringList("x"));
        TWXThingUtils.setPropertyValues("Sample1", values);
        assertEquals("new label", TWXThingUtils.getStringProperty(thing, "label"));
        assertEquals(1, TWXThingUtils.getInfoTableProperty(thing, "table").getLength());

        InfoTable implementing = TWXThingUtils.getImplementingThings("SampleTemplate");
        assertEquals("Sample1", implementing.getFirstRow().getStringValue("name"));
        // A template with no things, or no such template, gives an empty table instead of an
        // error.
        assertEquals(0, TWXThingUtils.getImplementingThings("NoTemplate").getLength());

        ValueCollection parameters = new ValueCollection();
        parameters.SetIntegerValue("value", 21);
        // The service's return value comes back in the field "result" of the first row, as its
        // ThingworxServiceResult names it.
        assertEquals(42, TWXThingUtils.runService("Sample1", "Twice", parameters).getFirstRow().getValue("result"));
        ThreadLocalContext.setMeContext("caller");
        // Twice sets its own me context. Restoring it must leave "caller", the value set just
        // before the call.
        TWXThingUtils.runServiceAndRestoreContext(thing, "Twice", parameters);
        assertEquals("caller", ThreadLocalContext.getMeContext());
    }

    // L5
    @Test
    void urlsComeFromTheConnectorOrTheOverrideThing() throws Exception {
        // The media name is percent-encoded: the space becomes %20 and the plus becomes %2B, while
        // the parentheses are kept. The name is joined to the base with "/MediaEntities/".
        assertEquals("http://h/Thingworx/MediaEntities/a%20b%2Bc(1)", TWXURLUtils.getMediaURL("http://h/Thingworx", "a b+c(1)"));
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("a b", "1");
        parameters.put("c", "x&y");
        // The mashup name, parameter names and values are all encoded; the "&" inside a value
        // becomes %26. Parameters keep the LinkedHashMap's order.
        assertEquals("http://h/Thingworx/Mashups/M%201?a%20b=1&c=x%26y", TWXURLUtils.getMashupURL("http://h/Thingworx", "M 1", parameters));

        // With no override thing, the base URL is built from the local canonical host name, the
        // port given to Platform.start, and "/Thingworx".
        String detected = "http://" + InetAddress.getLocalHost().getCanonicalHostName() + ":8080/Thingworx";
        assertEquals(detected, TWXURLUtils.getBaseURL());
        // An unknown media entity gives null.
        assertNull(TWXURLUtils.getMediaEntityURL("NoSuchMedia", true));
        ThingWorxUtils.createMediaEntity("Url.Media", Files.write(new File(repository, "m.txt").toPath(), new byte[] { 1 }).toFile(), "");
        assertEquals(detected + "/MediaEntities/Url.Media", TWXURLUtils.getMediaEntityURL("Url.Media", true));
        // Passing false gives the path without the base URL.
        assertEquals("/MediaEntities/Url.Media", TWXURLUtils.getMediaEntityURL("Url.Media", false));

        // The override thing is made from SampleTemplate because that template declares the
        // baseURL property the helper reads.
        Thing override = TWXThingUtils.createThing("SampleTemplate", TWXURLUtils.BASE_URL_OVERRIDE_THING_NAME, "");
        override.internalGetProperty("baseURL").setValue("https://twx.example:8443/Thingworx");
        try {
            assertEquals("https://twx.example:8443/Thingworx", TWXURLUtils.getBaseURL());
        } finally {
            // Deleting the override in finally means later calls fall back to the detected URL
            // even if the assertion fails.
            ThingManager.getInstance().deleteEntity(TWXURLUtils.BASE_URL_OVERRIDE_THING_NAME, "test", false);
        }
    }

    // L6
    @Test
    void mediaEntitiesAreMadeAndDeletedAsSuperUserForTheCaller() throws Exception {
        File file = Files.write(new File(repository, "media.bin").toPath(), new byte[] { 1, 2, 3 }).toFile();
        ThingWorxUtils.createMediaEntity("Prefix_A", file, "first");
        // Creating an existing name again replaces the entity: its description becomes "again" and
        // its content is the same three bytes.
        ThingWorxUtils.createMediaEntity("Prefix_A", file, "again");
        ThingWorxUtils.createMediaEntity("Prefix_B", file, "second");
        ThingWorxUtils.createMediaEntity("Other_C", file, "third");
        assertArrayEquals(new byte[] { 1, 2, 3 }, MediaEntityManager.getInstance().getEntity("Prefix_A").getImportedContent());
        assertEquals("again", MediaEntityManager.getInstance().getEntity("Prefix_A").getDescription());
        // The creating user is unchanged after the calls, even though the entities were created
        // with more rights.
        assertEquals("Administrator", ThingWorxUtils.getCurrentUser());

        // Deletes every media entity whose name starts with the prefix. Prefix_A and Prefix_B go,
        // and Other_C stays.
        ThingWorxUtils.deleteMediaEntities("Prefix_");
        assertNull(MediaEntityManager.getInstance().getEntity("Prefix_A"));
        assertNull(MediaEntityManager.getInstance().getEntity("Prefix_B"));
        assertFalse(MediaEntityManager.getInstance().getEntity("Other_C") == null);
        assertEquals("Administrator", ThingWorxUtils.getCurrentUser());
        // A file that does not exist makes creation throw.
        assertThrows(Exception.class, () -> ThingWorxUtils.createMediaEntity("Missing", new File(repository, "none"), ""));
        // Sets the user back to Administrator for the tests that follow, whatever the failed call
        // left set.
        Platform.runAs("Administrator");
    }

    @Test
    void valuesTokensParametersAndRepositoryPaths() throws Exception {
        // Spaces, "/" and "!" are dropped, while letters, "-", "_" and "." are kept.
        assertEquals("ab-c_d.e", ThingWorxUtils.removeIllegalCharacters("a b/-c_d.e!"));

        ValueCollection values = new ValueCollection();
        ThingWorxUtils.setFieldValue(values, "i", 1);
        ThingWorxUtils.setFieldValue(values, "d", 1.5f);
        ThingWorxUtils.setFieldValue(values, "t", new DateTime(0));
        ThingWorxUtils.setFieldValue(values, "s", (short) 7);
        ThingWorxUtils.setFieldValue(values, "n", null);
        ThingWorxUtils.setFieldValue(values, "p", "secret", BaseTypes.PASSWORD);
        assertEquals(BaseTypes.INTEGER, values.getPrimitive("i").getBaseType());
        assertEquals(BaseTypes.NUMBER, values.getPrimitive("d").getBaseType());
        assertEquals(BaseTypes.DATETIME, values.getPrimitive("t").getBaseType());
        // A short has no base type of its own, so it is stored as the text "7".
        assertEquals("7", values.getValue("s"));
        // A null value adds no entry at all.
        assertFalse(values.containsKey("n"));
        // An explicit base type overrides the one inferred from the Java value, so the string is
        // stored as PASSWORD.
        assertEquals(BaseTypes.PASSWORD, values.getPrimitive("p").getBaseType());

        com.thingworx.resources.localization.RuntimeLocalizationFunctions.addToken("greeting", "Hello");
        assertEquals("Hello", ThingWorxUtils.localizeToken("greeting"));
        // An unknown token comes back unchanged.
        assertEquals("unknown.token", ThingWorxUtils.localizeToken("unknown.token"));

        ThingWorxUtils.ensureParameterIsPresent("present", "x");
        // A null value throws IllegalArgumentException whose message names the missing parameter.
        assertEquals("Missing parameter: itemId",
                assertThrows(IllegalArgumentException.class, () -> ThingWorxUtils.ensureParameterIsPresent("itemId", null)).getMessage());

        // The surrounding spaces are trimmed, and the leading repository name maps to the
        // repository root given to Platform.start.
        assertEquals(new File(repository, "dir/file.txt").getAbsolutePath(),
                ThingWorxUtils.getAbsolutePathForRelativeFileRepositoryPath(" SystemRepository/dir/file.txt "));
        // The repository name alone, with no path under it, is rejected.
        assertThrows(IllegalArgumentException.class, () -> ThingWorxUtils.getAbsolutePathForRelativeFileRepositoryPath("SystemRepository"));
        // A path that climbs out of the repository with ".." is rejected.
        assertThrows(IllegalArgumentException.class, () -> ThingWorxUtils.getAbsolutePathForRelativeFileRepositoryPath("SystemRepository/../outside.txt"));
        // An unknown repository name throws NullPointerException rather than
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> ThingWorxUtils.getAbsolutePathForRelativeFileRepositoryPath("NoRepository/file.txt"));
    }

    // L7
    @Test
    void resourceProvidersComeFromTheResourceManager() throws Exception {
        // The resource manager must have exactly this name for the helper to find it. Its
        // GetProviderFromUrn turns the URN below into "Provider1".
        TWXThingUtils.createThing("ResourceManagerTemplate", "PTC.Resource.ResourceManager", "");
        Thing provider = TWXThingUtils.createThing("ProviderTemplate", "Provider1", "");
        ValueCollection row = new ValueCollection();
        row.SetStringValue("Connector", "Connector1");
        // The row goes straight into the configuration table declared on ProviderThing, and
        // getConnectorName reads it back.
        provider.getConfigurationData().getConfigurationTable("Resource Provider Configuration").addRow(row);

        Thing found = CPMResourceUtils.getResourceProvider("urn:resource:Provider1");
        assertSame(provider, found);
        assertEquals("Connector1", CPMResourceUtils.getConnectorName(found));
    }
}

/*
 * Prepares each test class once, in a fixed order: the platform starts on the temporary repository
 * and imports the extension's metadata, the caller becomes Administrator, the Integrity server
 * starts on a free port from the demo seed, and only then is the connector thing created and
 * configured against that port. The static helpers turn alternating name/value arguments into
 * ValueCollections and run services on that thing, and build data shapes, string lists, one-row
 * tables and column lists for the assertions.
 */
package com.lorlevik.lm.connector;

import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.lorlevik.infrastructure.TWXThingUtils;
import com.lorlevik.infrastructure.ThingWorxUtils;
import com.lorlevik.integrityserver.IntegrityServer;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.platform.Platform;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host's part for the connector tests: the platform stand-in with the extension imported, the
 * Integrity stand-in server on the demo seed (a fresh store for each test class) and a connector thing
 * named after the test class, set up as a user would.
 */
abstract class ConnectorTestSupport {
    /**
     * JUnit fills this static field with one temporary folder per class before the BeforeAll
     * method runs; it is the platform's repository and the place tests write their files.
     */
    @TempDir
    static Path repository;
    /**
     * Set in BeforeAll and shared by every test of the subclass.
     */
    static IntegrityServer server;
    static String thing;

    @BeforeAll
    static void startHostServerAndConnector(TestInfo info) throws Exception {
        Platform.start(repository.toFile(), 8080);
        // The extension is imported before createConnector, which makes things from its
        // IntegrityLMConnector template.
        try (InputStream metadata = IntegrityLMConnector.class.getResourceAsStream("/metadata.xml")) {
            Platform.importExtension(metadata);
        }
        Platform.runAs("Administrator");
        // Port 0 asks for any free port; getPort then reports the chosen one, which
        // createConnector passes on.
        server = IntegrityServer.start(0, Path.of("../stubs/integrity-server/demo.json"));
        // The thing takes the concrete class's simple name, such as AttachmentJobsTest, so each
        // test class gets a thing of its own.
        thing = info.getTestClass().get().getSimpleName();
        createConnector(thing, server.getPort(), "integration");
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Only the server is closed; the platform and its things are left as they are.
        server.close();
    }

    static void createConnector(String name, int port, String password) throws Exception {
        TWXThingUtils.createThing("IntegrityLMConnector", name, "test connector");
        // The user name is fixed to integration; only the port and password vary, which lets a
        // test build a thing with a wrong password.
        setProperties(name, "hostname", "127.0.0.1", "port", port, "username", "integration", "password", password);
        // Runs after the properties are set so the configuration is taken from them.
        TWXThingUtils.runService(name, "UpdateConnectorConfiguration");
    }

    static void setProperties(String name, Object... namesAndValues) throws Exception {
        TWXThingUtils.setPropertyValues(name, values(namesAndValues));
    }

    static ValueCollection values(Object... namesAndValues) throws Exception {
        ValueCollection values = new ValueCollection();
        // Reads pairs as name, value; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ThingWorxUtils.setFieldValue(values, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return values;
    }

    static InfoTable call(String service, Object... namesAndValues) throws Exception {
        return TWXThingUtils.runService(thing, service, values(namesAndValues));
    }

    static Object result(String service, Object... namesAndValues) throws Exception {
        // Services returning a single value are read from the result field of the first row.
        return call(service, namesAndValues).getFirstRow().getValue("result");
    }

    /** A sample table whose shape has the fields, "Name" as STRING or "Name:TYPE". */
    static InfoTable shape(String... fields) {
        InfoTable table = new InfoTable();
        for (String field : fields) {
            // "Due Date:DATETIME" splits into Due Date and DATETIME; the type must be spelled as
            // the BaseTypes constant, or valueOf throws IllegalArgumentException.
            String[] parts = field.split(":");
            table.addField(new FieldDefinition(parts[0], parts.length > 1 ? BaseTypes.valueOf(parts[1]) : BaseTypes.STRING));
        }
        return table;
    }

    static InfoTable list(String... values) {
        return TWXInfoTableUtils.createGenericStringList(values);
    }

    /** A one-row table of the values, typed by their Java types. */
    static InfoTable row(Object... namesAndValues) throws Exception {
        return values(namesAndValues).toInfoTable();
    }

    static List<Object> column(InfoTable table, String field) {
        List<Object> values = new ArrayList<>();
        // Keeps row order, so tests can compare whole lists.
        table.getRows().forEach(row -> values.add(row.getValue(field)));
        return values;
    }
}

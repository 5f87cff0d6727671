/*
 * Brings up the platform on a fresh temporary repository and imports the extension from its
 * bundled metadata. It then creates a connector thing and writes its connection properties.
 * UpdateConnectorConfiguration runs after those values are set and before the two query services
 * are called, and each service's result table is printed.
 */
package com.lorlevik.example;

import com.lorlevik.infrastructure.TWXDataShapeUtils;
import com.lorlevik.infrastructure.TWXThingUtils;
import com.lorlevik.lm.connector.IntegrityLMConnector;
import com.thingworx.platform.Platform;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.io.InputStream;
import java.nio.file.Files;

/**
 * Does the host's part: starts the platform stand-in, imports the extension, creates a connector thing
 * pointed at the Integrity server named by the arguments (host, port), and calls two of its services.
 */
public class ConnectorExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        // Host and port come from the first two arguments. A missing argument keeps the default,
        // and a non-numeric port makes parseInt throw NumberFormatException before anything
        // starts.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7001;

        // Each run gets a new repository directory, so nothing from an earlier run is reused.
        Platform.start(Files.createTempDirectory("SystemRepository").toFile(), 8080);
        // getResourceAsStream gives null if the resource is absent; try-with-resources closes the
        // stream once the import returns.
        try (InputStream metadata = IntegrityLMConnector.class.getResourceAsStream("/metadata.xml")) {
            Platform.importExtension(metadata);
        }
        Platform.runAs("Administrator");

        TWXThingUtils.createThing("IntegrityLMConnector", "IntegrityConnector", "Connector to the Integrity server");
        ValueCollection settings = new ValueCollection();
        settings.SetStringValue("hostname", host);
        settings.SetIntegerValue("port", port);
        settings.SetStringValue("username", "integration");
        settings.SetStringValue("password", "integration");
        // The settings reach the thing only as property values; the next call reads them into the
        // connector.
        TWXThingUtils.setPropertyValues("IntegrityConnector", settings);
        TWXThingUtils.runService("IntegrityConnector", "UpdateConnectorConfiguration");

        print("Queries", TWXThingUtils.runService("IntegrityConnector", "GetQueries"));
        ValueCollection parameters = new ValueCollection();
        parameters.SetStringValue("queryName", "Open Defects");
        // The data shape names the three columns wanted from each item; the info table built from
        // it has no rows.
        parameters.SetInfoTableValue("dataShape", new InfoTable(TWXDataShapeUtils.createDataShapeDefinition("ID", "Summary", "State")));
        print("Open Defects", TWXThingUtils.runService("IntegrityConnector", "GetItems", parameters));
    }

    /**
     * Prints the title, then one indented line per row using the row's own toString.
     */
    private static void print(String title, InfoTable table) {
        System.out.println(title + ":");
        table.getRows().forEach(row -> System.out.println("  " + row));
    }
}

/*
 * Checks the connector thing's life cycle against the test Integrity server. Restarting refills
 * the configuration tables from the server's field definitions, bad host or port settings are
 * refused, sessions connect, disconnect and reject a wrong password, and a Connection busy with
 * one command keeps it when another is rejected. It also checks that only configured super users
 * may act as another user, and that type and field lookups return the attributes the data shape
 * asks for. Most tests run services on the class's own thing through call and result from the base
 * class; a few create extra things so the shared one keeps its settings.
 */
package com.lorlevik.lm.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlevik.infrastructure.MisconfiguredThingException;
import com.lorlevik.infrastructure.TWXThingUtils;
import com.lorlevik.lm.connector.connection.Connection;
import com.lorlevik.lm.connector.connection.ConnectionSettings;
import com.mks.api.Command;
import com.mks.api.IntegrationPointFactory;
import com.mks.api.response.APIConnectionException;
import com.mks.api.response.APIException;
import com.thingworx.platform.Platform;
import com.thingworx.things.Thing;
import com.thingworx.types.collections.ConfigurationTableCollection;
import com.thingworx.webservices.context.ThreadLocalContext;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.Test;

/** C1 start and configuration, C2 sessions, C3 effective user, C12 queries, C13 types, C14 fields. */
class ConnectorStartTest extends ConnectorTestSupport {

    /**
     * Collects the FieldName column in row order, so list equality below also checks the order.
     */
    private static List<Object> fieldNames(ConfigurationTableCollection tables, String table) {
        return column(tables.getConfigurationTable(table), "FieldName");
    }

    @Test
    void startFillsTheConfigurationTablesFromTheServersFields() throws Exception {
        Thing connector = TWXThingUtils.getThing(thing, true);
        ConfigurationTableCollection tables = connector.getConfigurationData();
        // Emptying every table before the restart makes the assertions prove that the restart
        // filled them, not the UpdateConnectorConfiguration run when the thing was created.
        tables.values().forEach(table -> table.removeAllRows());
        TWXThingUtils.runService(thing, "RestartThing");

        // containsAll rather than equality, because the seed defines more fields than these four,
        // such as Priority and Type.
        assertTrue(fieldNames(tables, "Fields").containsAll(List.of("ID", "Summary", "Description", "Parent Description")));
        assertEquals(List.of("Due Date"), fieldNames(tables, "DateOnlyFields"));
        assertEquals(List.of("Description"), fieldNames(tables, "RichTextFields"));
        assertEquals("Attachments", tables.getValue("RichTextFields", "AssociatedAttachmentField"));
        assertEquals(List.of("Parent Description", "Parent Summary"), fieldNames(tables, "FVAFields"));
        assertEquals("Related Items", tables.getValue("FVAFields", "RelationshipField"));
        assertEquals("Description", tables.getValue("FVAFields", "ReferencedField"));
        // A negative ID is accepted; here -5 resolves to ID.
        assertEquals("ID", result("GetFieldName", "fieldID", -5));
        // An unknown ID fails with IllegalArgumentException carrying this exact message.
        assertEquals("A field with ID 9999 cannot be found",
                assertThrows(IllegalArgumentException.class, () -> call("GetFieldName", "fieldID", 9999)).getMessage());
    }

    @Test
    void settingsWithoutHostOrWithoutServerAreRefused() throws Exception {
        // A separate thing keeps these broken settings away from the class's shared connector.
        String other = "NoServerConnector";
        createConnector(other, server.getPort(), "integration");
        // An empty host name is refused with IllegalArgumentException, whereas the unreachable
        // port below fails with APIConnectionException instead.
        setProperties(other, "hostname", "");
        assertThrows(IllegalArgumentException.class, () -> TWXThingUtils.runService(other, "UpdateConnectorConfiguration"));

        // nothing listens on port 1 of this machine
        setProperties(other, "hostname", "127.0.0.1", "port", 1);
        assertThrows(APIConnectionException.class, () -> TWXThingUtils.runService(other, "UpdateConnectorConfiguration"));
        assertThrows(APIConnectionException.class, () -> TWXThingUtils.runService(other, "Connect"));
    }

    @Test
    void sessionsConnectDisconnectAndCheckThePassword() throws Exception {
        // The calls after DisconnectAll still succeed, so a service gets a new session when none
        // is left.
        call("Connect");
        call("DisconnectAll");
        assertEquals("ID", result("GetFieldName", "fieldID", -5));
        assertEquals(List.of("All Requirements", "Open Defects"), column(call("GetQueries"), "item"));

        // The thing is disconnected first so that Connect has to log in again with the wrong
        // password and is refused by the server.
        createConnector("WrongPasswordConnector", server.getPort(), "integration");
        setProperties("WrongPasswordConnector", "password", "wrong");
        TWXThingUtils.runService("WrongPasswordConnector", "DisconnectAll");
        APIException refused = assertThrows(APIException.class, () -> TWXThingUtils.runService("WrongPasswordConnector", "Connect"));
        assertTrue(refused.getMessage().contains("Invalid user name or password"));
    }

    @Test
    void aRejectedCommandLeavesTheRunningOneItsSession() throws Exception {
        // Loopback listener with a backlog of 1 that accepts the connection but never answers, so
        // the first command stays running until the accepted socket is closed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ConnectionSettings settings = new ConnectionSettings("integration", "integration", 4, 16, true, "127.0.0.1", silent.getLocalPort(), 5, false);
            Connection connection = new Connection(null, settings, IntegrationPointFactory.getInstance().createIntegrationPoint("127.0.0.1", silent.getLocalPort(), false, 4, 16));
            // The first command runs on its own thread; its expected APIConnectionException
            // arrives only once the test closes the accepted socket.
            Thread running = new Thread(() -> assertThrows(APIConnectionException.class, () -> connection.runCommand(new Command("im", "connect"))));
            running.start();
            // accept returns once the running command has connected, so from here that command is
            // known to be in flight.
            Socket answered = silent.accept();
            // Releasing the connection while a command runs must not take the session from it: a
            // second command is rejected and isRunningCommand stays true until the first one ends.
            connection.releaseConnection();
            assertThrows(APIConnectionException.class, () -> connection.runCommand(new Command("im", "connect")));
            assertTrue(connection.isRunningCommand());
            answered.close();
            running.join();
            // After join the first command has failed, and the connection no longer reports a
            // running command.
            assertFalse(connection.isRunningCommand());
        }
    }

    @Test
    void onlySuperUsersMaySetTheEffectiveUser() throws Exception {
        // With no superUsers configured, asking for an effective user is a configuration error.
        assertThrows(MisconfiguredThingException.class, () -> call("Connect", "effectiveUser", "jdoe"));

        // superUsers is a table property; row builds its single row with User set to
        // Administrator, the user the base class runs as.
        setProperties(thing, "superUsers", row("User", "Administrator"));
        call("Connect", "effectiveUser", "jdoe");
        // Once permitted, an unknown effective user is rejected by the server with this message.
        APIException unknown = assertThrows(APIException.class, () -> call("Connect", "effectiveUser", "nobody"));
        assertEquals("Unknown user: nobody", unknown.getMessage());

        // As Bob, who is not in superUsers, the same request is an IllegalArgumentException;
        // clearing the security context afterwards keeps Bob from staying on this thread for later
        // tests.
        Platform.runAs("Bob");
        try {
            assertThrows(IllegalArgumentException.class, () -> call("Connect", "effectiveUser", "jdoe"));
        } finally {
            ThreadLocalContext.clearSecurityContext();
        }
    }

    @Test
    void typesAndFieldsComeWithTheRequestedAttributes() throws Exception {
        // The data shape chooses which type attributes come back, here name and description.
        assertEquals("A fault to fix", call("GetType", "typeName", "Defect", "dataShape", shape("name", "description")).getFirstRow().getValue("description"));
        // Without typeNames every type is listed, in this order; with typeNames only the named
        // ones come back.
        assertEquals(List.of("Defect", "Requirement", "Requirement Document", "Requirement Node"),
                column(call("GetTypes", "dataShape", shape("name", "id:INTEGER")), "name"));
        assertEquals(List.of("Requirement"), column(call("GetTypes", "typeNames", list("Requirement"), "dataShape", shape("name")), "name"));

        var description = call("GetField", "fieldName", "Description",
                "dataShape", shape("name", "type", "richContent:BOOLEAN", "defaultAttachmentField")).getFirstRow();
        assertEquals("longtext", description.getValue("type"));
        assertEquals(true, description.getValue("richContent"));
        assertEquals("Attachments", description.getValue("defaultAttachmentField"));
        // IDs come back in the order the names were asked, Due Date (109) before Summary (100),
        // not sorted by ID.
        assertEquals(List.of(109, 100), column(call("GetFields", "fieldNames", list("Due Date", "Summary"), "dataShape", shape("id:INTEGER")), "id"));
        // An unknown field name is an APIException from the server, unlike the
        // IllegalArgumentException for an unknown field ID.
        assertThrows(APIException.class, () -> call("GetField", "fieldName", "No Such Field", "dataShape", shape("name")));
    }
}

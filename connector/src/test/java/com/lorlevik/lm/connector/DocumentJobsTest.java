/*
 * Checks the document services on the seed document and on one built in the test: content nodes
 * are placed by insertLocation (none, first, last, before:<id> or after:<id>), read back in
 * document order and removed one at a time or in bulk. A third test checks that documents, content
 * and parents must be of the matching kinds.
 */
package com.lorlevik.lm.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mks.api.response.APIException;
import com.thingworx.types.InfoTable;

import java.util.List;

import org.junit.jupiter.api.Test;

/** C10 documents: create a document and its content at each insert location, read it in order, remove content. */
class DocumentJobsTest extends ConnectorTestSupport {

    /**
     * Used for every content read; modelType, segment and parentId are columns the service fills
     * beside the item fields.
     */
    private static final InfoTable CONTENT = shape("ID:INTEGER", "Summary", "modelType", "segment", "parentId");

    /**
     * Creates a Requirement Node under parentId and returns its new ID as a string; parentId may
     * be a String or a number and is turned into an Integer either way, so an unparsable value
     * fails with NumberFormatException before the call.
     */
    private static String node(Object parentId, String insertLocation, String summary) throws Exception {
        return (String) result("CreateContent", "typeName", "Requirement Node", "parentId", Integer.valueOf(parentId.toString()),
                "insertLocation", insertLocation, "fieldValues", row("Summary", summary));
    }

    @Test
    void theSeedDocumentComesInDocumentOrder() throws Exception {
        InfoTable content = call("GetDocumentContent", "itemId", "6", "dataShape", CONTENT);
        assertEquals(List.of("Overview", "Scope", "Login"), column(content, "Summary"));
        // Scope sits under item 7 rather than directly under document 6, yet all three nodes
        // report segment 6.
        assertEquals(List.of("6", "7", "6"), column(content, "parentId"));
        assertEquals(List.of("6", "6", "6"), column(content, "segment"));
        assertEquals("im.Issue", content.getFirstRow().getValue("modelType"));
    }

    @Test
    void contentIsInsertedWhereAskedAndRemoved() throws Exception {
        String document = (String) result("CreateDocument", "typeName", "Requirement Document", "fieldValues", row("Summary", "Spec 2"));
        // Traced order: A with no location goes to the end, B goes first, C after B, D before A,
        // giving B C D A; C1 is the last child of C and follows it, giving B, C, C1, D, A.
        String a = node(document, null, "A");
        String b = node(document, "first", "B");
        String c = node(document, "after:" + b, "C");
        node(document, "before:" + a, "D");
        node(c, "last", "C1");
        assertEquals(List.of("B", "C", "C1", "D", "A"), column(call("GetDocumentContent", "itemId", document, "dataShape", CONTENT), "Summary"));
        // A node records its document in Document ID.
        assertEquals(Integer.valueOf(document), call("GetItem", "itemId", a, "dataShape", shape("Document ID:INTEGER")).getFirstRow().getValue("Document ID"));

        // Removing C also removes its child C1, leaving B, D, A.
        call("RemoveContent", "itemId", c);
        assertEquals(List.of("B", "D", "A"), column(call("GetDocumentContent", "itemId", document, "dataShape", CONTENT), "Summary"));
        call("RemoveContents", "itemIds", list(b, a));
        assertEquals(List.of("D"), column(call("GetDocumentContent", "itemId", document, "dataShape", CONTENT), "Summary"));
        // Removing a node that is already gone fails on the server.
        assertThrows(APIException.class, () -> call("RemoveContent", "itemId", c));
    }

    @Test
    void documentsAndContentNeedTheirKindOfTypeAndParent() throws Exception {
        assertThrows(APIException.class, () -> call("CreateDocument", "typeName", "Defect"));
        // Item 3 is not a document or a node, so nothing can be created under it.
        assertThrows(APIException.class, () -> node(3, "last", "under a defect"));
        // before: names an ID that is not in document 6.
        assertThrows(APIException.class, () -> node(6, "before:999", "nowhere"));
        // Without a parentId the call is refused as an argument error.
        assertThrows(IllegalArgumentException.class, () -> call("CreateContent", "typeName", "Requirement Node"));
        assertThrows(APIException.class, () -> call("GetDocumentContent", "itemId", "3", "dataShape", CONTENT));
    }
}

/*
 * Exercises the item services on the seed items: reading by ID, ID list or query name with columns
 * typed by the data shape, history by date or label, JSON query definitions translated into server
 * queries, related items, edits of each field kind, creation as the effective user, deletion and
 * constraints. Several tests change seed items or create new ones, so the query tests read as of
 * the Baseline 1 label to keep their expected IDs fixed.
 */
package com.lorlevik.lm.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.mks.api.response.APIException;
import com.thingworx.datashape.DataShape;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** C4 read items, C5 query translation, C7 related items, C8 edit, C9 create, C11 delete, C17 constraints. */
class ItemJobsTest extends ConnectorTestSupport {

    /**
     * Passed as both queryDataShape and dataShape by the query helper; it names each field the
     * filters refer to, typed INTEGER or DATETIME where they compare numbers or dates.
     */
    private static final String[] ITEM_FIELDS = { "ID:INTEGER", "Summary", "Type", "Priority", "Estimate:INTEGER", "Notes",
            "Due Date:DATETIME", "Reviewed On:DATETIME", "Attachments:INFOTABLE" };

    /**
     * A one-pair key/value table, the form addedFieldValues and removedFieldValues take: the key
     * is the field name and the value the entry to add or remove.
     */
    private static InfoTable pairs(String key, String value) {
        InfoTable pairs = TWXInfoTableUtils.createKeyValuePairInfoTable();
        TWXInfoTableUtils.addKeyValuePair(pairs, key, value);
        return pairs;
    }

    @Test
    void itemsComeByIdOrQueryNameWithTypedColumns() throws Exception {
        // Registering Test.Item lets later calls pass dataShapeName instead of a shape table.
        DataShapeManager.getInstance().register(new DataShape("Test.Item", shape("ID:INTEGER", "Summary", "State").getDataShape()));
        // Each column's base type decides the Java value: NUMBER yields 2.5 as a Double, and
        // INFOTABLE a table with one column named like the field.
        ValueCollection item = call("GetItem", "itemId", "1", "dataShape", shape("ID:INTEGER", "Effort:NUMBER", "Approved:BOOLEAN",
                "Due Date:DATETIME", "Tags:INFOTABLE", "Created By")).getFirstRow();
        assertEquals(1, item.getValue("ID"));
        assertEquals(2.5, item.getValue("Effort"));
        assertEquals(true, item.getValue("Approved"));
        // Due Date is a date-only field, so the value comes back at midnight.
        assertEquals(new DateTime(2025, 3, 1, 0, 0), item.getValue("Due Date"));
        assertEquals(List.of("ui"), column((InfoTable) item.getValue("Tags"), "Tags"));
        assertEquals("asmith", item.getValue("Created By"));

        ValueCollection defect = call("GetItem", "itemId", "3", "dataShape", shape("Related Items:INFOTABLE", "Parent Summary")).getFirstRow();
        // Relationship values come as a table of item IDs, as strings, in the
        // Integrity_MKS_API_Item column.
        assertEquals(List.of("1"), column((InfoTable) defect.getValue("Related Items"), "Integrity_MKS_API_Item"));
        // Parent Summary is read through the relationship to item 1 and shows that item's current
        // summary.
        assertEquals("Login page with SSO", defect.getValue("Parent Summary"));

        // Items come back in the order the IDs were given, 5 before 4.
        assertEquals(List.of("Crash on logout", "Reset mail not sent"),
                column(call("GetItems", "itemIds", list("5", "4"), "dataShapeName", "Test.Item"), "Summary"));
        assertEquals(List.of(3, 5), column(call("GetItems", "queryName", "Open Defects", "dataShapeName", "Test.Item"), "ID"));
        assertThrows(APIException.class, () -> call("GetItems", "queryName", "No Query", "dataShapeName", "Test.Item"));
        assertThrows(APIException.class, () -> call("GetItem", "itemId", "999", "dataShapeName", "Test.Item"));
        // A missing itemId is an argument error, unlike the unknown ID above, which the server
        // rejects.
        assertThrows(IllegalArgumentException.class, () -> call("GetItem", "dataShapeName", "Test.Item"));
    }

    @Test
    void historyAsOfDateAndLabelAndPlainText() throws Exception {
        // Changes item 2 now so the label read below has a newer value to differ from.
        call("EditItem", "itemId", "2", "fieldValues", row("Notes", "Reset by SMS"));
        InfoTable summary = shape("Summary", "Notes");
        // As of the given date item 1 still had its earlier summary.
        assertEquals("Login page", call("GetItem", "itemId", "1", "dataShape", summary, "asOfDate", new DateTime(2025, 3, 1, 0, 0)).getFirstRow().getValue("Summary"));
        assertEquals("Login page with SSO", call("GetItem", "itemId", "1", "dataShape", summary).getFirstRow().getValue("Summary"));
        assertEquals("Reset by mail", call("GetItem", "itemId", "2", "dataShape", summary, "asOfLabel", "Baseline 1").getFirstRow().getValue("Notes"));
        assertEquals("Reset by SMS", call("GetItem", "itemId", "2", "dataShape", summary).getFirstRow().getValue("Notes"));
        assertThrows(APIException.class, () -> call("GetItem", "itemId", "2", "dataShape", summary, "asOfLabel", "No Label"));
        assertThrows(APIException.class, () -> call("GetItem", "itemId", "5", "dataShape", summary, "asOfDate", new DateTime(2025, 3, 1, 0, 0)));

        // usePlainText strips the rich-text markup and keeps only the text.
        assertEquals("The button is off by 2px", call("GetItem", "itemId", "3", "dataShape", shape("Description"), "usePlainText", true).getFirstRow().getValue("Description"));
        assertEquals("<p>The button is off by <b>2px</b></p>", call("GetItem", "itemId", "3", "dataShape", shape("Description")).getFirstRow().getValue("Description"));
    }

    /** The seed items that match, as of the baseline label (before the other tests' changes). */
    private static List<Object> query(String filters) throws Exception {
        // Only the ID column is kept, so the result is the matching IDs as Integers in the order
        // the server returns them.
        return column(call("GetItems", "queryDefinition", new JSONObject("{\"filters\":" + filters + "}"),
                "queryDataShape", shape(ITEM_FIELDS), "dataShape", shape(ITEM_FIELDS), "asOfLabel", "Baseline 1"), "ID");
    }

    /**
     * Wraps a filter in an And with Type equal to Defect, so NE, NotIn and Missing checks look
     * only at defects 3, 4 and 5.
     */
    private static String defects(String filter) {
        return "{\"type\":\"And\",\"filters\":[{\"type\":\"EQ\",\"fieldName\":\"Type\",\"value\":\"Defect\"}," + filter + "]}";
    }

    @Test
    void queryDefinitionsAreTranslatedAndEvaluated() throws Exception {
        // No type filter is added, so EQ High matches both a requirement (1) and a defect (3).
        assertEquals(List.of(1, 3), query("{\"type\":\"EQ\",\"fieldName\":\"Priority\",\"value\":\"High\"}"));
        // Of defects 3, 4 and 5, only 3 is High, leaving 4 and 5.
        assertEquals(List.of(4, 5), query(defects("{\"type\":\"NE\",\"fieldName\":\"Priority\",\"value\":\"High\"}")));
        assertEquals(List.of(2, 4, 5), query("{\"type\":\"In\",\"fieldName\":\"Priority\",\"values\":[\"Low\",\"Medium\"]}"));
        assertEquals(List.of(4, 5), query(defects("{\"type\":\"NotIn\",\"fieldName\":\"Priority\",\"values\":[\"High\"]}")));
        // GT 2 with LE 5 matches 2 and 5, while Between 2 and 5 below also matches 4, so item 4's
        // estimate is exactly 2 and Between includes its lower bound.
        assertEquals(List.of(2, 5), query("{\"type\":\"And\",\"filters\":[{\"type\":\"GT\",\"fieldName\":\"Estimate\",\"value\":2},"
                + "{\"type\":\"LE\",\"fieldName\":\"Estimate\",\"value\":5}]}"));
        // Item 1 is High, so it matches through an estimate of at least 8; item 4 matches through
        // Low.
        assertEquals(List.of(1, 4), query("{\"type\":\"Or\",\"filters\":[{\"type\":\"EQ\",\"fieldName\":\"Priority\",\"value\":\"Low\"},"
                + "{\"type\":\"GE\",\"fieldName\":\"Estimate\",\"value\":8}]}"));
        assertEquals(List.of(2, 4, 5), query("{\"type\":\"Between\",\"fieldName\":\"Estimate\",\"from\":2,\"to\":5}"));
        // * is the wildcard; *button* matches only item 3.
        assertEquals(List.of(3), query("{\"type\":\"Like\",\"fieldName\":\"Summary\",\"value\":\"*button*\"}"));
        assertEquals(List.of(5), query("{\"type\":\"EQ\",\"fieldName\":\"Summary\",\"value\":\"Crash on logout\"}"));
        // NE on text among defects drops only the one whose summary is exactly Crash on logout.
        assertEquals(List.of(3, 4), query(defects("{\"type\":\"NE\",\"fieldName\":\"Summary\",\"value\":\"Crash on logout\"}")));

        // The new summary holds a double quote; in the JSON below \" decodes to ", so the Like
        // value is *17" wide and must still find only this item.
        String quoted = (String) result("CreateItem", "typeName", "Requirement", "fieldValues", row("Summary", "Screen 17\" wide"));
        assertEquals(List.of(Integer.valueOf(quoted)), column(call("GetItems", "queryDefinition", new JSONObject("{\"filters\":{\"type\":\"And\",\"filters\":["
                + "{\"type\":\"EQ\",\"fieldName\":\"Type\",\"value\":\"Requirement\"},{\"type\":\"Like\",\"fieldName\":\"Summary\",\"value\":\"*17\\\" wide\"}]}}"),
                "queryDataShape", shape(ITEM_FIELDS), "dataShape", shape("ID:INTEGER")), "ID"));
    }

    @Test
    void dateMissingAndRelationshipQueries() throws Exception {
        // The GT and LT checks show item 1 is due on the from day and item 2 on the to day, so
        // Between on dates includes both ends.
        assertEquals(List.of(1, 2), query("{\"type\":\"Between\",\"fieldName\":\"Due Date\",\"from\":\"2025-03-01\",\"to\":\"2025-04-15\"}"));
        assertEquals(List.of(2), query("{\"type\":\"GT\",\"fieldName\":\"Due Date\",\"value\":\"2025-03-01\"}"));
        assertEquals(List.of(1), query("{\"type\":\"LT\",\"fieldName\":\"Due Date\",\"value\":\"2025-04-15\"}"));
        // Reviewed On keeps the time of day; item 3 falls in the two-hour window, and the empty GT
        // result shows it is not after the window's middle.
        assertEquals(List.of(3), query("{\"type\":\"Between\",\"fieldName\":\"Reviewed On\",\"from\":\"2025-05-06T13:00:00\",\"to\":\"2025-05-06T15:00:00\"}"));
        assertEquals(List.of(), query("{\"type\":\"GT\",\"fieldName\":\"Reviewed On\",\"value\":\"2025-05-06T14:00:00\"}"));

        // Missing matches items with no value; among requirements only item 1 has no Notes.
        assertEquals(List.of(1), query("{\"type\":\"And\",\"filters\":[{\"type\":\"EQ\",\"fieldName\":\"Type\",\"value\":\"Requirement\"},"
                + "{\"type\":\"Missing\",\"fieldName\":\"Notes\"}]}"));
        assertEquals(List.of(2), query("{\"type\":\"NotMissing\",\"fieldName\":\"Notes\"}"));
        // An item without attachments counts as missing, which is true of defects 4 and 5.
        assertEquals(List.of(4, 5), query(defects("{\"type\":\"Missing\",\"fieldName\":\"Attachments\"}")));

        // EQ on a relationship field matches the items whose Related Items include item 1.
        assertEquals(List.of(3, 8), query("{\"type\":\"EQ\",\"fieldName\":\"Related Items\",\"value\":\"1\"}"));
        // Like with a comma-separated list matches items related to either 1 or 2, adding item 4.
        assertEquals(List.of(3, 4, 8), query("{\"type\":\"Like\",\"fieldName\":\"Related Items\",\"value\":\"1,2\"}"));
        assertEquals(List.of(5), query(defects("{\"type\":\"Missing\",\"fieldName\":\"Related Items\"}")));
    }

    @Test
    void relatedItemsComeWithTheirExpandLevel() throws Exception {
        // showExpandLevel adds an expand-level column: 0 for the starting item and 1 for each item
        // reached through the relationship.
        InfoTable related = call("GetRelatedItems", "itemIds", list("3"), "relationshipFields", list("Related Items"),
                "dataShape", shape("ID:INTEGER", "Summary"), "showExpandLevel", true);
        assertEquals(List.of(3, 1), column(related, "ID"));
        assertEquals(List.of("0", "1"), column(related, "expand-level"));
        assertEquals(List.of("1"), column((InfoTable) related.getFirstRow().getValue("Related Items"), "Integrity_MKS_API_Item"));
        // With a query, each result item is followed by its related items: 3 then 1, then 5, which
        // has none.
        assertEquals(List.of(3, 1, 5), column(call("GetRelatedItems", "queryName", "Open Defects", "relationshipFields", list("Related Items"),
                "dataShape", shape("ID:INTEGER"), "showExpandLevel", false), "ID"));
        // Leaving out relationshipFields is an argument error.
        assertThrows(IllegalArgumentException.class, () -> call("GetRelatedItems", "itemIds", list("3"), "dataShape", shape("ID")));
    }

    @Test
    void editSetsAddsAndRemovesValuesOfEveryKind() throws Exception {
        // Priority Medium is set here so the last check can show that the refused edit left it
        // unchanged.
        String id = (String) result("CreateItem", "typeName", "Requirement", "fieldValues", row("Summary", "Edit me", "Tags", list("ui"), "Priority", "Medium"));
        String other = (String) result("CreateItem", "typeName", "Requirement", "fieldValues", row("Summary", "Edit me too"));
        // One edit mixes kinds: the date-only field drops the time, the date-time keeps its
        // seconds, null clears Notes, 5.0E9 exceeds the int range and must come back as a long,
        // and the key/value pairs swap ui for docs in Tags.
        call("EditItem", "itemId", id, "fieldValues", row("Summary", "Edited", "Due Date", new DateTime(2026, 2, 3, 15, 30),
                        "Reviewed On", new DateTime(2026, 2, 3, 15, 30, 12), "Description", "<p>New</p>", "Notes", null, "Effort", 5.0E9),
                "addedFieldValues", pairs("Tags", "docs"), "removedFieldValues", pairs("Tags", "ui"));
        ValueCollection item = call("GetItem", "itemId", id, "dataShape", shape("Summary", "Due Date:DATETIME", "Reviewed On:DATETIME",
                "Description", "Tags:INFOTABLE", "Modified By", "Effort:LONG")).getFirstRow();
        assertEquals("Edited", item.getValue("Summary"));
        assertEquals(new DateTime(2026, 2, 3, 0, 0), item.getValue("Due Date"));
        assertEquals(new DateTime(2026, 2, 3, 15, 30, 12), item.getValue("Reviewed On"));
        assertEquals("<p>New</p>", item.getValue("Description"));
        assertEquals(List.of("docs"), column((InfoTable) item.getValue("Tags"), "Tags"));
        assertEquals("Administrator", item.getValue("Modified By"));
        assertEquals(5000000000L, item.getValue("Effort"));

        // fieldValues replaces the whole Tags list on both items, unlike the added and removed
        // pairs above.
        call("EditItems", "itemIds", list(id, other), "fieldValues", row("Tags", list("ui", "backend")));
        assertEquals(List.of("ui", "backend"), column((InfoTable) call("GetItem", "itemId", other, "dataShape", shape("Tags:INFOTABLE")).getFirstRow().getValue("Tags"), "Tags"));
        // One unknown ID among the items makes the multi-item edit fail with APIException.
        assertThrows(APIException.class, () -> call("EditItems", "itemIds", list(id, "999"), "fieldValues", row("Priority", "High")));
        // The server refuses the value Urgent, and Priority stays Medium.
        assertThrows(APIException.class, () -> call("EditItem", "itemId", id, "fieldValues", row("Priority", "Urgent")));
        assertEquals("Medium", call("GetItem", "itemId", id, "dataShape", shape("Priority")).getFirstRow().getValue("Priority"));
    }

    @Test
    void createdItemsAreMadeByTheEffectiveUserAndCanBeDeleted() throws Exception {
        String created = (String) result("CreateItem", "typeName", "Defect", "fieldValues", row("Summary", "New defect", "Priority", "Low"));
        ValueCollection item = call("GetItem", "itemId", created, "dataShape", shape("Summary", "State", "Created By")).getFirstRow();
        assertEquals("New defect", item.getValue("Summary"));
        // A new Defect starts in State Open.
        assertEquals("Open", item.getValue("State"));
        assertEquals("Administrator", item.getValue("Created By"));

        // Administrator has to be a super user before effectiveUser may be set; the item is then
        // created as jdoe.
        setProperties(thing, "superUsers", row("User", "Administrator"));
        String other = (String) result("CreateItem", "typeName", "Requirement", "fieldValues", row("Summary", "By jdoe"), "effectiveUser", "jdoe");
        assertEquals("jdoe", call("GetItem", "itemId", other, "dataShape", shape("Created By")).getFirstRow().getValue("Created By"));
        // typeName alone is enough, whereas leaving typeName out is an argument error.
        String third = (String) result("CreateItem", "typeName", "Requirement");
        assertThrows(APIException.class, () -> call("CreateItem", "typeName", "No Type"));
        assertThrows(IllegalArgumentException.class, () -> call("CreateItem", "fieldValues", row("Summary", "x")));

        // DeleteItems removes both items; reading either one, or deleting an item again, fails
        // afterwards.
        call("DeleteItems", "itemIds", list(created, other));
        assertThrows(APIException.class, () -> call("GetItem", "itemId", created, "dataShape", shape("Summary")));
        assertThrows(APIException.class, () -> call("GetItem", "itemId", other, "dataShape", shape("Summary")));
        call("DeleteItem", "itemId", third);
        assertThrows(APIException.class, () -> call("DeleteItem", "itemId", third));
    }

    @Test
    void constraintsComeByTypeIdsOrQuery() throws Exception {
        // By type there is one row whose shapes column holds the constraints as a nested table.
        ValueCollection byType = call("GetItemConstraints", "typeName", "Defect").getFirstRow();
        assertEquals("Defect", byType.getValue("scopeItem"));
        ValueCollection constraint = ((InfoTable) byType.getValue("shapes")).getFirstRow();
        assertEquals("Priority-Tags", constraint.getValue("Integrity_MKS_API_Item"));
        assertEquals("Tags", constraint.getValue("targetField"));
        // The context table of the Priority-Tags constraint gives its type as pick.
        assertEquals("pick", ((InfoTable) constraint.getValue("Integrity_MKS_API_Item_Context")).getFirstRow().getValue("constraintType"));

        InfoTable byIds = call("GetItemConstraints", "itemIds", list("1", "3"));
        assertEquals(List.of("1", "3"), column(byIds, "scopeItem"));
        // Item 1 has no constraints, so shapes is null rather than an empty table.
        assertNull(byIds.getFirstRow().getValue("shapes"));
        assertEquals(List.of("3", "5"), column(call("GetItemConstraints", "queryName", "Open Defects"), "scopeItem"));
        // A query definition picks the scope items; Priority Low matches only item 4 here.
        assertEquals(List.of("4"), column(call("GetItemConstraints", "queryDefinition", new JSONObject(
                "{\"filters\":{\"type\":\"EQ\",\"fieldName\":\"Priority\",\"value\":\"Low\"}}"), "queryDataShape", shape("Priority")), "scopeItem"));
    }
}

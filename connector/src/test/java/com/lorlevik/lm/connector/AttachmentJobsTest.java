/*
 * Drives the connector's attachment services end to end through the shared base class. Files are
 * written under the temporary repository, attached to seed items by a SystemRepository path, read
 * back, replaced, downloaded into media entities and removed. Rich-text fields are checked to have
 * their attachment links rewritten to media entity URLs, with the media fetched on the first read
 * and reused afterwards. Cleanup is checked to delete only media entities whose names carry this
 * thing's prefix. All tests share one server store and one connector thing, so a change made by
 * one test is visible to the tests that run after it.
 */
package com.lorlevik.lm.connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorlevik.infrastructure.TWXURLUtils;
import com.lorlevik.infrastructure.ThingWorxUtils;
import com.mks.api.response.APIException;
import com.thingworx.system.managers.MediaEntityManager;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.ux.media.MediaEntity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** C15 attachments, C6 rich text with attachment links, C16 cleaning up media entities. */
class AttachmentJobsTest extends ConnectorTestSupport {

    /**
     * Names of media entities made by this connector start with this prefix and go on with the
     * item ID, an underscore and the file name, as in 1_diagram.png below; the text before the
     * final underscore ends with this class's simple name, which the base class also uses as the
     * thing name.
     */
    private static final String MEDIA_PREFIX = "PTC_IntegrityLM_Connector_Attachment_AttachmentJobsTest_";

    /**
     * Creates the dir folder on each call (a no-op once it exists) and writes the file there; the
     * services then receive it as SystemRepository/dir/<name>.
     */
    private static void file(String name, String content) throws Exception {
        Files.createDirectories(repository.resolve("dir"));
        Files.writeString(repository.resolve("dir").resolve(name), content);
    }

    @Test
    void attachmentsAreAddedEditedListedDownloadedAndRemoved() throws Exception {
        file("new.txt", "first version");
        call("AddAttachment", "itemId", "2", "fieldName", "Attachments", "path", "SystemRepository/dir/new.txt", "fileName", "new.txt", "summary", "New file");
        ValueCollection added = call("GetAttachments", "itemIds", list("2")).getFirstRow();
        assertEquals("new.txt", added.getValue("FileName"));
        assertEquals("2", added.getValue("ItemId"));
        assertEquals("Attachments", added.getValue("FieldName"));
        assertEquals("New file", added.getValue("Summary"));
        // 13 is the UTF-8 byte length of "first version".
        assertEquals(13, added.getValue("FileSize"));
        assertEquals("Administrator", added.getValue("CreatedBy"));

        file("v2.txt", "second");
        // The attachment keeps the name new.txt but takes v2.txt's content, which is why the
        // download below yields "second".
        call("EditAttachment", "itemId", "2", "fieldName", "Attachments", "path", "SystemRepository/dir/v2.txt", "fileName", "new.txt", "summary", "Second");
        ValueCollection edited = call("GetAttachment", "itemId", "2", "fieldName", "Attachments", "fileName", "new.txt").getFirstRow();
        assertEquals("Second", edited.getValue("Summary"));
        // A file name the item does not have gives an empty table, not an exception.
        assertEquals(0, call("GetAttachment", "itemId", "2", "fieldName", "Attachments", "fileName", "other.txt").getLength());

        call("DownloadAttachment", "itemId", "2", "fieldName", "Attachments", "fileName", "new.txt", "mediaEntityName", "Download.New");
        // The bytes land in the media entity named by mediaEntityName, so they are read back
        // through the media entity manager.
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), MediaEntityManager.getInstance().getEntity("Download.New").getImportedContent());

        call("RemoveAttachment", "itemId", "2", "fieldName", "Attachments", "fileName", "new.txt");
        assertEquals(0, call("GetAttachments", "itemIds", list("2"), "fieldNames", list("Attachments")).getLength());
        // Once the attachment is gone, both removing it again and downloading it fail with the
        // server's APIException.
        assertThrows(APIException.class, () -> call("RemoveAttachment", "itemId", "2", "fieldName", "Attachments", "fileName", "new.txt"));
        assertThrows(APIException.class, () -> call("DownloadAttachment", "itemId", "2", "fieldName", "Attachments", "fileName", "new.txt", "mediaEntityName", "Gone"));
    }

    @Test
    void filesOutsideTheRepositoryAreRefused() throws Exception {
        // The file sits beside the repository folder, so the only way to name it is to climb out
        // of SystemRepository with ..
        Files.writeString(repository.getParent().resolve("outside.txt"), "secret");
        assertThrows(IllegalArgumentException.class, () -> call("AddAttachment", "itemId", "2", "fieldName", "Attachments",
                "path", "SystemRepository/../outside.txt", "fileName", "outside.txt"));
        // Leaving out the path is refused with the same IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> call("AddAttachment", "itemId", "2", "fieldName", "Attachments", "fileName", "x.txt"));
        // Neither refused call left an attachment on item 2.
        assertEquals(0, call("GetAttachments", "itemIds", list("2")).getLength());
    }

    @Test
    void richTextLinksBecomeMediaEntitiesDownloadedOnce() throws Exception {
        // Reading item 1's Description makes the connector store the linked diagram.png as a media
        // entity and point the link at that entity's URL.
        String html = (String) call("GetItem", "itemId", "1", "dataShape", shape("Description")).getFirstRow().getValue("Description");
        String name = MEDIA_PREFIX + "1_diagram.png";
        assertTrue(html.contains("\"" + TWXURLUtils.getMediaEntityURL(name, true) + "\""), html);
        MediaEntity media = MediaEntityManager.getInstance().getEntity(name);
        assertArrayEquals("PNG-DIAGRAM".getBytes(StandardCharsets.UTF_8), media.getImportedContent());

        // Overwriting the content with one byte shows whether the next read fetches the file
        // again: the byte survives only if the existing entity is reused.
        media.setImportedContent(new byte[] { 1 });
        // Parent Description on item 3 is read through its relationship to item 1, so it yields
        // the same HTML and the same media entity name.
        String fva = (String) call("GetItem", "itemId", "3", "dataShape", shape("Parent Description")).getFirstRow().getValue("Parent Description");
        assertEquals(html, fva);
        assertArrayEquals(new byte[] { 1 }, MediaEntityManager.getInstance().getEntity(name).getImportedContent());
    }

    @Test
    void cleanupRemovesOnlyThisConnectorsMediaEntities() throws Exception {
        // Reading item 1 first creates this connector's diagram media entity, so cleanup has
        // something to delete.
        call("GetItem", "itemId", "1", "dataShape", shape("Description"));
        Path file = Files.writeString(repository.resolve("media.txt"), "media");
        // Two entities cleanup must keep: one whose name continues with 2 after AttachmentJobsTest
        // and so does not start with MEDIA_PREFIX, and one with no connector prefix at all.
        ThingWorxUtils.createMediaEntity("PTC_IntegrityLM_Connector_Attachment_AttachmentJobsTest2_1_diagram.png", file.toFile(), "another connector");
        ThingWorxUtils.createMediaEntity("Unrelated.Media", file.toFile(), "not a connector's");

        call("CleanupMediaEntities");
        assertNull(MediaEntityManager.getInstance().getEntity(MEDIA_PREFIX + "1_diagram.png"));
        assertNotNull(MediaEntityManager.getInstance().getEntity("PTC_IntegrityLM_Connector_Attachment_AttachmentJobsTest2_1_diagram.png"));
        assertNotNull(MediaEntityManager.getInstance().getEntity("Unrelated.Media"));
        assertTrue(MediaEntityManager.getInstance().getEntityCollection().getNames().stream().noneMatch(entity -> entity.startsWith(MEDIA_PREFIX)));
        // Only media entities are deleted; the attachments on items 1 and 3 are still listed.
        InfoTable all = call("GetAttachments", "itemIds", list("1", "3"));
        assertEquals(List.of("diagram.png", "console.log"), column(all, "FileName"));
    }
}

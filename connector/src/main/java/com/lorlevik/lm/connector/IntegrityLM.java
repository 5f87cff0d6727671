package com.lorlevik.lm.connector;

import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.response.Response;
import com.lorlevik.infrastructure.TWXDataShapeUtils;
import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.lorlevik.infrastructure.TWXQueryUtils;
import com.lorlevik.infrastructure.ThingWorxUtils;
import com.lorlevik.lm.connector.connection.ConnectionManager;
import com.lorlevik.lm.connector.constants.SystemFields;
import com.thingworx.logging.LogUtilities;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.queries.Query;

import java.io.File;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Integrity Lifecycle Manager API Java wrapper.
 * <p>
 * Provides methods to communicate with the Integrity Lifecycle Manager instance
 * configured by {@link ConnectorConfiguration configuration}.
 */
public class IntegrityLM {

	private final ConnectionManager connectionManager;
	private final ConnectorConfiguration config;

	private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(IntegrityLM.class);

	/**
	 * Creates new Integrity API Java wrapper.
	 * 
	 * @param config ThingWorx Extension configuration containing connection
	 * settings.
	 */
	public IntegrityLM(ConnectorConfiguration config) throws Exception {
		this.config = config;
        this.connectionManager = new ConnectionManager(config);
	}
        
        /**
         * Checks the managed connection against the connection settings currently held by the
         * configuration.
         */
        public void ensureProperConnection() throws Exception {
            this.connectionManager.ensureProperConnection(this.config.getConnectionSettings());
        }

	/**
	 * Executes a query or retrieves a list of items by provided item IDs.
	 * <p>
	 * Item history can be retrieved if <code>asOfDate</code> or
	 * <code>asOfLabel</code> is specified.
	 * <p>
	 * Examples of query usage:
	 * <ul>
	 * <li>Via Integrity query by name: set <code>queryName</code>
	 * and leave <code>query</code> empty.</li>
	 * <li>Via custom query: set
	 * <code>query</code> and leave <code>queryName</code> empty.</li>
	 * <li>If no query is supplied, results are selected by item IDs supplied to
	 * <code>ids</code> parameter.</li>
	 * </ul>
	 * <p>
	 * The <code>shapeDefinition</code> parameter specifies the fields
	 * returned in {@link InfoTable InfoTable} with results.
	 * <p>
	 * The <code>additionalOptions</code> parameter can be used to pass extra
	 * MKS options to the command.
	 * Example of <code>additionalOptions</code> usage:
	 *
	 * <code>
	 * <pre>
	 * <<DataShape>>GENERIC_STRING_LIST | item:STRING
	 * -------------------------------------------------
	 * | showTimestamp=Never
	 * | relationshipDetailsLevel=Minimum
	 * </pre>
	 * </code>
	 *
	 * @param ids list of IDs identifying the items.
	 * @param queryName if specified, defines Integrity query to be executed.
	 * @param query if specified, defines custom query to be executed.
	 * @param shapeDefinition returned info table data shape definition.
	 * @param additionalOptions optional MKS options.
	 * @param asOfDate if specified, used to retrieve all accessed items current
	 * state as they were on provided date.
	 * @param asOfLabel if specified, used to retrieve all accessed items current
	 * state as they were when provided label was applied.
	 * @param usePlainText if set forces plain text output for item fields.
	 * @return retrieved query results filtered by <code>query</code>.
	 */
        public InfoTable getItems(InfoTable ids, String queryName, Query query, DataShapeDefinition shapeDefinition,
		InfoTable additionalOptions, DateTime asOfDate, String asOfLabel, Boolean usePlainText, String effectiveUser) throws Exception {
		// Exactly one source of items is used: a custom query or a query name takes precedence,
		// and the ids list is used only when neither is given.
		Command cmd = new Command("im", "issues");

		// A null usePlainText is treated as false.
		CommandUtils.setItemFields(cmd, shapeDefinition, config, usePlainText != null && usePlainText);
		// Each entry of additionalOptions is added as a raw option string. The entries are added
		// before the as-of options, so both end up on the command.
		TWXInfoTableUtils.iterateGenericStringList(additionalOptions, o -> cmd.addOption(new Option(o)));
		CommandUtils.setAsOf(cmd, asOfDate, asOfLabel);

		// An empty query name counts as absent, just like null.
		if (query != null || (queryName != null && !queryName.isEmpty())) {
			CommandUtils.setQuery(cmd, query, queryName, config);
		} else {
			CommandUtils.setSelection(cmd, ids);
		}

		// Every command in this class runs under the user name that the configuration resolves
		// from effectiveUser.
		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		InfoTable results = CommandResponseUtils.processWorkItems(response, shapeDefinition, config, this, asOfDate, asOfLabel, effectiveUser);

                // The processed rows pass through the same Query object again here, so a query
                // given as an object shapes both the command and the returned table.
                return TWXQueryUtils.filterInfoTable(results, query, shapeDefinition);
	}

	/**
	 * Edits items with provided IDs with specified field values.
	 * <p>
	 * <code>fieldValues</code>, <code>addedFieldValues</code> and
	 * <code>removedFieldValues</code> may be combined in a single edit.
	 *
	 * @param ids list of item IDs to be updated.
	 * @param fieldValues {@link InfoTable InfoTable} with field values to be set
	 * on items with provided IDs.
	 * @param addedFieldValues {@link InfoTable InfoTable} with
	 * field values to be added on items with provided IDs
	 * @param removedFieldValues {@link InfoTable InfoTable} with
	 * field values to be removed from items with provided IDs.
	 */
	public void editItems(InfoTable ids, InfoTable fieldValues, InfoTable addedFieldValues, InfoTable removedFieldValues, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "editissue");
		// Both batchEdit and batch are set, so one command applies the set, add and remove values
		// to every selected ID.
		cmd.addOption(new Option("batchEdit"));
		cmd.addOption(new Option("batch"));

		// Set, add and remove values go onto the same command, so one edit can combine them.
		CommandUtils.setFieldValues(cmd, fieldValues, config);
		CommandUtils.addFieldValues(cmd, addedFieldValues);
		CommandUtils.removeFieldValues(cmd, removedFieldValues);
		CommandUtils.setSelection(cmd, ids);

		connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
	}

	/**
	 * Create new item of a certain type and fill its fields with values.
	 *
	 * @param type type of item to be created.
	 * @param fieldValues {@link InfoTable Info Table} with
	 * field values with which the item will be filled.
	 * @return ID of created item.
	 */
	public String createItem(String type, InfoTable fieldValues, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "createissue");
		cmd.addOption(new Option("type", type));
		cmd.addOption(new Option("batch"));

		CommandUtils.setFieldValues(cmd, fieldValues, config);

		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		// The new item's ID is the ID of the primary value in the command result. The same holds
		// for createContent and createDocument.
		return response.getResult().getPrimaryValue().getId();
	}
	
        /**
	 * Create new content item of a certain type and fill its fields with
	 * values.
	 *
	 * @param type type of content item to be created.
	 * @param parentId ID of parent item.
	 * @param insertLocation location where content item is to be inserted within
	 * the child item list.
	 * @param fieldValues {@link InfoTable Info Table} with
	 * field values with which the item will be filled.
	 * @return ID of created item.
	 */
	public String createContent(String type, Integer parentId, String insertLocation, InfoTable fieldValues, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "createcontent");
		cmd.addOption(new Option("type", type));
		// parentId must not be null, because it is converted with toString.
		cmd.addOption(new Option("parentId", parentId.toString()));
		// The insertLocation option is sent only when a location is given. Otherwise the option is
		// left off.
		if (insertLocation != null) {
			cmd.addOption(new Option("insertLocation", insertLocation));
		}
		cmd.addOption(new Option("batch"));

		CommandUtils.setFieldValues(cmd, fieldValues, config);

		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		return response.getResult().getPrimaryValue().getId();
	}

	/**
	 * Create new segment item of a certain type and fill its fields with
	 * values.
	 *
	 * @param type type of segment item to be created.
	 * @param fieldValues {@link InfoTable Info Table} with
	 * field values with which the item will be filled.
	 * @return ID of created item.
	 */
	public String createDocument(String type, InfoTable fieldValues, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "createsegment");
		cmd.addOption(new Option("type", type));
		cmd.addOption(new Option("batch"));

		CommandUtils.setFieldValues(cmd, fieldValues, config);

		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		return response.getResult().getPrimaryValue().getId();
	}

	/**
	 * Remove content items.
	 * @param ids list of content item IDs to be removed
	 */
	public void removeContent(InfoTable ids, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "removecontent");
		CommandUtils.setSelection(cmd, ids);
		connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
	}

        public void deleteItems(InfoTable ids, String effectiveUser) throws Exception {
            Command cmd = new Command("im", "deleteissue");
            // Both options are passed as flags without values, before the selection is set.
            cmd.addOption(new Option("noconfirm"));
            cmd.addOption(new Option("noconfirmRQ"));
            CommandUtils.setSelection(cmd, ids);
            connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
        }

	/**
	 * Get the info table of all available query names.
	 * @return Info table with query names in the <code>item</code> field.
	 */
	public InfoTable getQueries(String effectiveUser) throws Exception {
		Command cmd = new Command("im", "queries");
		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		final String NAME_FIELD = "name";
		// The command response is read through a one-field "name" shape. The field is then renamed
		// to "item", so callers get the same item:STRING layout as a generic string list.
		DataShapeDefinition definition = TWXDataShapeUtils.createDataShapeDefinition(NAME_FIELD);
		InfoTable queries = CommandResponseUtils.processWorkItems(response, definition,
			config, this, null, null, effectiveUser);
		return TWXInfoTableUtils.renameField(queries, NAME_FIELD, "item");
	}
	
	/**
	 * Runs the Integrity connect command.
	 */
	public void connect(String effectiveUser) throws Exception {
            Command cmd = new Command("im", "connect");
            connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
	}

	/**
         * Releases all connections held by the {@link ConnectionManager}.
         */
	public void disconnectAll() {
		// No user is involved here. This releases every connection the manager holds.
		connectionManager.releaseAll();
	}

	/**
	 * Retrieve types information from Integrity.
	 * @param typeNames list of type names to retrieve.
	 * @param shapeDefinition data shape definition to be used.
	 * @return retrieved infotable.
	 */
	public InfoTable getTypes(InfoTable typeNames, DataShapeDefinition shapeDefinition, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "types");
		// Only the fields named in the shape definition are requested, and the same shape is used
		// to read the response. The same applies to getFields.
		CommandUtils.setFields(cmd, shapeDefinition);
		CommandUtils.setSelection(cmd, typeNames);
		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		return CommandResponseUtils.processWorkItems(response, shapeDefinition, config, this,
			null, null, effectiveUser);
	}

	/**
	 * Retrieve fields information from Integrity.
	 * @param fieldsNames list of field names to retrieve.
	 * @param shapeDefinition data shape definition to be used.
	 * @return retrieved infotable.
	 */
	public InfoTable getFields(InfoTable fieldsNames, DataShapeDefinition shapeDefinition, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "fields");
		CommandUtils.setFields(cmd, shapeDefinition);
		CommandUtils.setSelection(cmd, fieldsNames);
		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		return CommandResponseUtils.processWorkItems(response, shapeDefinition, config, this,
			null, null, effectiveUser);
	}

	/**
	 * Retrieves related items.
	 * @param ids ID list of items for which related items have to be retrieved.
	 * @param queryName if specified, defines Integrity query to be executed.
	 * @param relationshipFields list of relationship fields to be traversed.
	 * @param shapeDefinition data shape definition for items fields.
	 * @param additionalOptions optional MKS options; any <code>expandLevel</code>
	 * option is ignored.
	 * @param asOfDate point of time at which field values have to be returned.
	 * @param asOfLabel label based point of time at which field values have to be returned.
	 * @param showExpandLevel passed on to result processing to show the expand level.
	 * @return results of executed command in info table.
	 */
	public InfoTable getRelatedItems(InfoTable ids, String queryName, InfoTable relationshipFields, DataShapeDefinition shapeDefinition, InfoTable additionalOptions,
		DateTime asOfDate, String asOfLabel, boolean showExpandLevel, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "relationships");
		// Null entries are skipped. User-supplied expandLevel options are dropped because
		// expandLevel is always set to 1 further down, and a second value would conflict with it.
		TWXInfoTableUtils.iterateGenericStringList(additionalOptions, o -> {
			if (o != null && !o.startsWith("expandLevel=")) {
				cmd.addOption(new Option(o));
			}
		});
		CommandUtils.setRelationshipFields(cmd, relationshipFields);
		// Plain text output is never requested for related items.
		CommandUtils.setItemFields(cmd, shapeDefinition, config, false);
		CommandUtils.setAsOf(cmd, asOfDate, asOfLabel);

		// Unlike getItems, only a named query is supported here. Without one, the ids list selects
		// the items.
		if (queryName != null && !queryName.isEmpty()) {
			cmd.addOption(new Option("query", queryName));
		} else {
			CommandUtils.setSelection(cmd, ids);
		}

		// A single level of relationship traversal is returned.
		cmd.addOption(new Option("expandLevel", "1")); // hardcoded 1

		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		return CommandResponseUtils.processRelatedItems(response, shapeDefinition,
			relationshipFields, showExpandLevel, config, this, asOfDate, asOfLabel, effectiveUser);
	}

	/**
	 * Retrieves document content.
	 * @param id ID of document to be queried.
	 * @param contentShapeDefinition requested output data shape.
	 * @param additionalOptions optional MKS options.
	 * @param asOfDate point of time at which field values have to be returned.
	 * @param asOfLabel label based point of time at which field values have to be returned.
	 * @param usePlainText if set, fields are returned in plain text form.
	 * @return results of executed command in info table.
	 */
	public InfoTable getDocumentContent(String id, DataShapeDefinition contentShapeDefinition, InfoTable additionalOptions,
		DateTime asOfDate, String asOfLabel, Boolean usePlainText, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "viewsegment");

		boolean plainText = usePlainText != null && usePlainText;
		CommandUtils.setItemFields(cmd, contentShapeDefinition, config, plainText);
		TWXInfoTableUtils.iterateGenericStringList(additionalOptions, o -> cmd.addOption(new Option(o)));
		CommandUtils.setAsOf(cmd, asOfDate, asOfLabel);

		// The single document ID is the only selection, so one call returns the content of one
		// document.
		cmd.addSelection(id);

		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		return CommandResponseUtils.processSegmentContent(response, contentShapeDefinition,
		config, this, asOfDate, asOfLabel, effectiveUser);
	}

	/**
	 * Extracts an attachment into a temporary file and creates a media entity
	 * from it; the temporary file is deleted afterwards.
	 *
	 * @param id ID of item to which attachment is attached.
	 * @param attachmentName name of attachment to be extracted.
	 * @param field the name of field into which attachment is attached.
	 * @param mediaEntityName name of new media entity to be created.
	 * @param asOfDate point of time at which field values have to be returned.
	 * @param asOfLabel label based point of time at which field values have to be returned.
	 */
	public void downloadAttachment(String id, String attachmentName, String field,
		DateTime asOfDate, String asOfLabel, String mediaEntityName, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "extractattachments");
		cmd.addOption(new Option("issue", id));
		// The attachment name becomes the temp file prefix. File.createTempFile rejects prefixes
		// shorter than three characters with IllegalArgumentException. The empty suffix means no
		// ".tmp" extension is appended.
		File tempMediaFile = File.createTempFile(attachmentName, "");
		cmd.addOption(new Option("outputFile", "remote://" + tempMediaFile.getCanonicalPath()));
		cmd.addOption(new Option("field", field));
		CommandUtils.setAsOf(cmd, asOfDate, asOfLabel);
		// The attachment is selected by name, while the item is given by the issue option.
		cmd.addSelection(attachmentName);

		try {
			connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
			// The media entity is created from the file after the command has returned.
			ThingWorxUtils.createMediaEntity(mediaEntityName, tempMediaFile, "Media Entity for attachment: " + attachmentName);
		} finally {
			// Deleted whether or not the download worked. A file that cannot be deleted is only
			// logged and does not fail the call.
			if (!tempMediaFile.delete()) {
				LOGGER.warn("Could not delete temporary attachment file from the system");
			}
		}
	}

	/**
	 * Removes all media entities which were generated by the connector.
	 */
	public void cleanupMediaEntities() throws Exception {
		// Cleanup is scoped by the connector name from the configuration.
		IntegrityUtils.cleanupMediaEntities(config.getConnectorName());
	}

	/**
         * Get items with all details specified in shape definition.
         *
         * @param ids ID list of items to be queried.
         * @param shapeDefinition data shape definition for items fields.
         * @param additionalOptions additional MKS options.
         * @param asOfDate point of time at which field values have to be returned.
         * @param asOfLabel label based point of time at which field values have
         * to be returned.
         * @return item details in info table.
         */
	public InfoTable getItemsDetails(InfoTable ids, DataShapeDefinition shapeDefinition, InfoTable additionalOptions,
		DateTime asOfDate, String asOfLabel, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "viewissue");
		// Options are added before the as-of options and the selection. This is how getAttachments
		// passes showAttachmentDetails.
		TWXInfoTableUtils.iterateGenericStringList(additionalOptions, o -> cmd.addOption(new Option(o)));
		CommandUtils.setAsOf(cmd, asOfDate, asOfLabel);
		CommandUtils.setSelection(cmd, ids);

		Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
		return CommandResponseUtils.processWorkItems(response, shapeDefinition, config,
			this, asOfDate, asOfLabel, effectiveUser);
	}

	/**
	 * Add attachment.
	 *
	 * @param ItemId ID of item to which attachment is attached.
	 * @param fieldName name of the field into which attachment is attached.
	 * @param filePath path of attachment to be attached.
	 * @param fileName name of attachment's file.
	 * @param summary attachment's summary.
	 */
	public void addAttachment(String ItemId, String fieldName, String filePath, String fileName, String summary, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "editissue");
		cmd.addOption(new Option("batch"));
		// The whole attachment specification is packed into one addAttachment option value. The
		// same pattern is used for updateAttachment and removeAttachment.
		cmd.addOption(new Option("addAttachment",
			IntegrityUtils.getAttachmentParameterValue(fieldName, filePath, fileName, summary)));
		cmd.addSelection(ItemId);

		connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
	}

	/**
	 * Edit attachment.
	 *
	 * @param ItemId ID of item to which attachment is attached.
	 * @param fieldName name of the field into which attachment is attached.
	 * @param filePath new path of attachment to be attached.
	 * @param attachmentName name of attachment's file to be updated.
	 * @param summary new attachment's summary.
	 */
	public void editAttachment(String ItemId, String fieldName, String filePath, String attachmentName, String summary, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "editissue");
		cmd.addOption(new Option("batch"));
		cmd.addOption(new Option("updateAttachment",
			IntegrityUtils.getAttachmentParameterValue(fieldName, filePath, attachmentName, summary)));
		cmd.addSelection(ItemId);

		connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
	}

	/**
         * Gets attachments for specified item IDs and attachment fields names.
         * An item ID can be associated with more than one attachment field.
         *
         * @param itemIds list of IDs of items whose attachments to get.
         * @param fieldNames names of item fields containing attachments.
         * @param asOfDate point of time at which field values have to be
         * returned.
         * @param asOfLabel label based point of time at which field values have
         * to be returned.
         * @return attachments for the items with specified IDs.
         */
	public InfoTable getAttachments(InfoTable itemIds, InfoTable fieldNames,
		DateTime asOfDate, String asOfLabel, String effectiveUser) throws Exception {

		// The ID column name comes from the configuration. collectItemAttachments reads it back to
		// fill ItemId, so both must use the same key.
		String idFieldName = config.getFieldName(SystemFields.ID);
		// The shape holds the ID field plus one INFOTABLE column per requested attachment field
		// name, so each field's attachment details arrive as a nested table.
		DataShapeDefinition attachmentsDataShape = TWXDataShapeUtils.createDataShapeDefinition(idFieldName);
		TWXInfoTableUtils.iterateGenericStringList(fieldNames,
			f -> attachmentsDataShape.addFieldDefinition(new FieldDefinition(f, BaseTypes.INFOTABLE)));

		// form "showAttachmentDetails" option value
		InfoTable additionalOptions = TWXInfoTableUtils.createGenericStringList("showAttachmentDetails");
		// showAttachmentDetails makes viewissue return the attachment details that the INFOTABLE
		// columns receive.
		InfoTable attachmentsDetails = getItemsDetails(itemIds, attachmentsDataShape, additionalOptions, asOfDate, asOfLabel, effectiveUser);

		return buildAttachmentsResult(attachmentsDetails, fieldNames);
	}

	/**
	 * Gets single attachment details.
	 *
	 * @param itemId ID of item to get attachment for.
	 * @param fieldName name of item field that has attachments.
	 * @param attachmentName filename of attachment to get.
	 * @param asOfDate point of time at which details have to be
	 * returned.
	 * @param asOfLabel label based point of time at which details have to be
	 * returned.
	 * @return infotable with single row with details of the attachment or none
	 * if attachment doesn't match query parameters.
	 */
	public InfoTable getAttachment(String itemId, String fieldName, String attachmentName,
		DateTime asOfDate, String asOfLabel, String effectiveUser) throws Exception {
		InfoTable attachments = getAttachments(TWXInfoTableUtils.createGenericStringList(itemId),
			TWXInfoTableUtils.createGenericStringList(fieldName), asOfDate, asOfLabel, effectiveUser);
		// The result uses the same Attachment shape as getAttachments, so an empty table still has
		// the expected columns.
		InfoTable result = new InfoTable(TWXDataShapeUtils.getDataShapeDefinition("PTC.ALM.ILM.CONNECTOR.Attachment", null));
		for (ValueCollection attachmentRow : attachments.getRows()) {
			// attachmentName must not be null. Matching is exact and case-sensitive, and only the
			// first matching row is kept, even if several fields hold a file with that name.
			if (attachmentName.equals(attachmentRow.getValue("FileName"))) {
				result.addRow(attachmentRow);
				break;
			}
		}
		return result; // either 1 or 0 rows
	}

	/**
	 * Reforms results of "im viewissue" command by adding item ID and field
	 * name information to each attachment row.
	 *
	 * @param attachmentsDetails {@link InfoTable InfoTable} to be flattened and
	 * filled with additional details.
	 * @param fieldNames {@link InfoTable InfoTable} with field names to pick their
	 * details from <code>attachmentsDetails</code> into result table.
	 * @return attachments result table with item ID, field name and file name added
	 * to existing attachment parameters.
	 */
	private InfoTable buildAttachmentsResult(InfoTable attachmentsDetails, InfoTable fieldNames) throws Exception {		
		InfoTable result = new InfoTable(TWXDataShapeUtils.getDataShapeDefinition("PTC.ALM.ILM.CONNECTOR.Attachment", null));
		// Rows are emitted item by item, and within each item in the order of fieldNames.
		for (ValueCollection itemRow : attachmentsDetails.getRows()) {
			for (ValueCollection fieldName : fieldNames.getRows()) {
				// Each field name is read from the "item" column of the generic string list.
				result.addRowsFrom(this.collectItemAttachments(itemRow, fieldName.getStringValue("item")), true);
			}
		}
		return result;
	}

	/**
	 * Collects attachments details from the item row and assigns particular
	 * field name to them.
	 *
	 * @param itemRow item row to pick attachments details from.
	 * @param fieldName name of the field to detect source of the attachment.
	 * @return infotable with attachments assigned with the field name.
	 */
	private InfoTable collectItemAttachments(ValueCollection itemRow, String fieldName) throws Exception {
		InfoTable attachments = new InfoTable(TWXDataShapeUtils.getDataShapeDefinition("PTC.ALM.ILM.CONNECTOR.Attachment", null));
		// The requested field is read as a nested InfoTable. A field absent from the row yields
		// null and is treated as having no attachments.
		InfoTable fieldAttachments = (InfoTable) itemRow.getValue(fieldName);
		if (fieldAttachments == null) {
			// no attachments
			return attachments;
		}
		for (ValueCollection attachmentRow : fieldAttachments.getRows()) {
			// The attachment rows are updated in place and then added to the result, so the nested
			// tables in itemRow carry the added values too.
			attachmentRow.SetStringValue("ItemId", itemRow.getStringValue(config.getFieldName(SystemFields.ID)));
			attachmentRow.SetStringValue("FieldName", fieldName);
			// FileName is copied from the Integrity_MKS_API_Item column of the attachment row.
			// getAttachment matches on this value.
			attachmentRow.SetStringValue("FileName", attachmentRow.getStringValue("Integrity_MKS_API_Item"));
			attachments.addRow(attachmentRow);
		}
		return attachments;
	}

	/**
	 * Removes attachment.
	 *
	 * @param ItemId ID of item to which attachment is attached.
	 * @param fieldName name of the field into which attachment is attached.
	 * @param attachmentName name of attachment file to be removed.
	 */
	public void removeAttachment(String ItemId, String fieldName, String attachmentName, String effectiveUser) throws Exception {
		Command cmd = new Command("im", "editissue");
		cmd.addOption(new Option("batch"));
		// Removal needs only the field and attachment name, so the path and summary are passed as
		// null.
		cmd.addOption(new Option("removeAttachment",
			IntegrityUtils.getAttachmentParameterValue(fieldName, null, attachmentName, null)));
		cmd.addSelection(ItemId);

		connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
	}
	
	/**
         * Get item constraints defined by a query or by list of items IDs.
         * 
         * @param typeName an issue type for which to query constraints. 
         *  This parameter can be NULL.
         * @param ids list of item IDs.
         * @param queryName if specified, defines Integrity query to be executed.
         * @param query if specified, defines custom query to be executed.
         * @param shapeDefinition returned info table data shape definition.
         * @param additionalOptions optional MKS options.
         * @return constraints
         */
	public InfoTable getItemConstraints(String typeName, InfoTable ids, String queryName, Query query, DataShapeDefinition shapeDefinition, 
                InfoTable additionalOptions, String effectiveUser) throws Exception {
            Command cmd = new Command("im", "itemconstraints");
            // Without a type name, the newItemType option is left off.
            if (typeName != null) {
                cmd.addOption(new Option("newItemType", typeName));
            }
            
            // Source selection follows the same precedence as in getItems: a custom query or a
            // non-empty query name wins over the ids list.
            if (query != null || (queryName != null && !queryName.isEmpty())) {
                    CommandUtils.setQuery(cmd, query, queryName, config);
            } else {
                    CommandUtils.setSelection(cmd, ids);
            }
            // Additional options are added after the query or selection, unlike in getItems, where
            // they come first.
            TWXInfoTableUtils.iterateGenericStringList(additionalOptions, o -> cmd.addOption(new Option(o)));

            Response response = connectionManager.runCommand(cmd, config.getUserName(effectiveUser));
            return CommandResponseUtils.processWorkItems(response, shapeDefinition, config, this, null, null, 
                    true, effectiveUser);
	}
}

package com.lorlevik.lm.connector;

import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.impl.ItemListImpl;
import com.lorlevik.infrastructure.TWXDataShapeUtils;
import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.lorlevik.infrastructure.TWXURLUtils;
import com.lorlevik.infrastructure.ThingWorxUtils;
import com.lorlevik.lm.connector.field.FVAField;
import com.lorlevik.lm.connector.field.RichTextField;
import com.lorlevik.lm.connector.query.QueryParser;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.queries.Query;
import com.thingworx.types.primitives.InfoTablePrimitive;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Utility class for common methods used in Integrity.
 * Contains formatting methods for date and date time.
 */
public final class IntegrityUtils {

	/**
	 * Joda pattern for a 12-hour clock with an AM/PM marker, month first; formatDateTime always
	 * renders it with Locale.US.
	 */
	public static final String DATE_TIME_FORMAT = "MM/dd/yyyy h:mm:ss a";
	public static final String DATE_ONLY_FORMAT = "MM/dd/yyyy";
	private static final String MEDIA_ENTITY_PREFIX = "PTC_IntegrityLM_Connector_Attachment";
	private static final String ATTACHMENT_ID = "AttachmentID";
	private static final String ATTACHMENT_FILE_NAME = "FileName";
	
	private IntegrityUtils () {
	}
	
	/**
	 * Locale.US keeps the output fixed whatever the server's default locale is.
	 */
	public static String formatDateOnly (final DateTime date) {
		return date.toString(DATE_ONLY_FORMAT, Locale.US);
	}
	
	/**
	 * Locale.US keeps the AM/PM marker in English whatever the server's default locale is.
	 */
	public static String formatDateTime (final DateTime date) {
		return date.toString(DATE_TIME_FORMAT, Locale.US);
	}

	
	// This function parses rich text to replace all Integrity attachment links with ThingWorx media entity links.
	// Attachments not yet present as media entities are downloaded from Integrity first.
	public static String formatRichText(String text, final Item communicatedItem, final String fieldName, final ConnectorConfiguration config,
			final IntegrityLM integrityLM, final DateTime asOfDate, final String asOfLabel, final String effectiveUser) throws Exception {
	    // The reluctant .*? stops at the first closing quote, so each match is exactly one quoted
	    // link, quotes included.
	    Pattern pattern = Pattern.compile("\"mks:///item/field\\?fieldid=.*?\"");
	    // The matcher walks the original text; the replacements below build new strings, so match
	    // positions are unaffected.
	    Matcher matcher = pattern.matcher(text);
	    String itemId = communicatedItem.getId();
        Map<String, String> attachmentIDMap = null;
        String richTextFieldName = fieldName;
        int fieldID;
        
        // If this is an FVA field, we must get the correct values for the actual augmented (not local referenced values)
        // If this is a pass through field, nothing needs to be done. 
        FVAField fvaField = config.getFVAField(fieldName); /* Null if not FVA */
        if (fvaField != null) {
            // This will change the field name to be the actual correct field name of the rich text field in Integrity.
        	richTextFieldName = fvaField.getReferencedField().getName();
        	// This will be the id of the actual communicated item (augmented) and not the referenced local item to get the values
			Field relationshipField = communicatedItem.getField(fvaField.getRelationshipField().getName());
            // Only the first related item is used; the relationship field must hold at least one
            // item or get(0) throws.
            Object value = relationshipField.getList().get(0);
            itemId = ((Item) value).getId();
        }
	    RichTextField richTextField = (RichTextField) config.getField(richTextFieldName);
        // We must now grab the structure of the attachment field which holds all of the attachments from the communicated item
		String associatedAttachmentField = richTextField.getAssociatedAttachmentField().getName();

		fieldID = config.getFieldID(associatedAttachmentField);
	    // Parse all of the Integrity Links in rich text. Need to replace with ThingWorx media entity
	    while (matcher.find()) {
	    	// Gets the link to the image in Rich Text. This is the full tag, including quotations.
	        String url = matcher.group();

	        // Parse out the actual file name, so we can request the media information and download it from Integrity.
	        String attachmentLookup = "attachmentname=";
	        // Takes everything after the last "attachmentname=" up to the closing quote; a match
	        // ending in attachmentname=a.png" gives a.png, with no URL decoding.
	        String fileName = url.substring(url.lastIndexOf(attachmentLookup)+attachmentLookup.length(), url.length()-1);
	        // Query all of the attachment IDs and file name pairs once, then get the proper ID from each filename.
	        if (attachmentIDMap == null) {
	        	// Built lazily, so rich text without any links makes no attachment query.
	        	attachmentIDMap = populateAttachmentIDMap(communicatedItem, integrityLM, asOfDate, asOfLabel, itemId, fvaField, associatedAttachmentField, effectiveUser);
	        }
	        // Cleanse the file name so that it can be used in an entity name.
	        // The attachment ID is appended so that all attachments can be uniquely identified.
	        String mediaEntityName =  MEDIA_ENTITY_PREFIX + "_" + config.getConnectorName() + "_" + attachmentIDMap.get(fileName) + "_" + ThingWorxUtils.removeIllegalCharacters(fileName);
	        // Does a media entity with this name already exist? We should not download a duplicate from Integrity.
	        url = TWXURLUtils.getMediaEntityURL(mediaEntityName, true);
	        // A null URL means no media entity of this name exists yet; an existing one is reused
	        // without downloading.
	        if (url == null) {
		        // Get the attachment from Integrity and put it in Media Repository
		        integrityLM.downloadAttachment(itemId, fileName, Integer.toString(fieldID), asOfDate, asOfLabel, mediaEntityName, effectiveUser);
		        // Read the URL again now that the download has stored the media entity.
		        url = TWXURLUtils.getMediaEntityURL(mediaEntityName, true);
	        }
	        // Replace every occurrence of the entire URL (with quotation marks) in the HTML code.
	        text = text.replace(matcher.group(), "\""+url+"\"");
	    }
		return text;
	}

	/**
	 * FVA attachments are queried from Integrity for the referenced item; otherwise they are read
	 * from the communicated item already in memory.
	 */
	private static Map<String, String> populateAttachmentIDMap(final Item communicatedItem, final IntegrityLM integrityLM, final DateTime asOfDate, final String asOfLabel, final String itemId, final FVAField fvaField, final String associatedAttachmentField, final String effectiveUser)
			throws Exception {
		Map<String, String> attachmentIDMap = new HashMap<String, String>();
		if (fvaField != null) {
			populateAttachmentIDMapFromFVAField(integrityLM, asOfDate, asOfLabel, itemId, attachmentIDMap, associatedAttachmentField, effectiveUser);
		} else {
			populateAttachmentIDMapFromNonFVAField(communicatedItem, attachmentIDMap, associatedAttachmentField);
		}
		return attachmentIDMap;
	}

	/**
	 * If a file name occurs more than once, the last attachment listed wins. When an attachment
	 * lacks one of the fields, the value from the previous attachment is kept.
	 */
	private static void populateAttachmentIDMapFromNonFVAField(final Item communicatedItem, final Map<String, String> attachmentIDMap, final String associatedAttachmentField) {
		String attachmentID = null;
		String attachmentFileName = null;
		Field value = communicatedItem.getField(associatedAttachmentField);
		// A missing field, or a list of another type, leaves the map empty.
		if (value != null && value.getList() instanceof ItemListImpl) {
			ItemListImpl itemListImpl = (ItemListImpl) value.getList();
			for (Object attachmentItemObject : itemListImpl) {
				Item attachmentItem = (Item) attachmentItemObject;
				if (attachmentItem.contains(ATTACHMENT_ID)) {
					attachmentID = attachmentItem.getField(ATTACHMENT_ID).getValueAsString();
				}
				if (attachmentItem.contains(ATTACHMENT_FILE_NAME)) {
					attachmentFileName = attachmentItem.getField(ATTACHMENT_FILE_NAME).getValueAsString();
				}
				attachmentIDMap.put(attachmentFileName, attachmentID);
			}
		}
	}

	/**
	 * Queries only the attachment field of the single item itemId, typed as an infotable.
	 */
	private static void populateAttachmentIDMapFromFVAField(final IntegrityLM integrityLM, final DateTime asOfDate, final String asOfLabel, final String itemId, final Map<String, String> attachmentIDMap,
				final String associatedAttachmentField, final String effectiveUser) throws Exception {
		// Query Integrity for the attachment field of the item, to get all attachment IDs mapped to file names.
		String[] attachmentfield = { associatedAttachmentField };
		BaseTypes[] attachmentBasetype = { BaseTypes.INFOTABLE };
		DataShapeDefinition shapeDefinition = TWXDataShapeUtils.createDataShapeDefinition(attachmentfield, attachmentBasetype);
		InfoTable ids = TWXInfoTableUtils.createGenericStringList(itemId);
		InfoTable attachmentTable = integrityLM.getItems(ids, null, null, shapeDefinition, null, asOfDate, asOfLabel, false, effectiveUser);
		// Parse through each associated attachment of the tables in the query
		int length = attachmentTable.getRowCount();
		for (int x = 0; x < length; x++) {
			ValueCollection vc = attachmentTable.getRow(x);
			InfoTablePrimitive attachmentData = (InfoTablePrimitive) vc.get(associatedAttachmentField);
			// Rows without attachment data are skipped instead of failing.
			if (attachmentData == null) {
				continue;
			}
			InfoTable infoTable = attachmentData.getValue();
			int tableLength = infoTable.getLength();
			for (int y = 0; y < tableLength; y++) {
				ValueCollection vc1 = infoTable.getRow(y);
				String attachmentID = vc1.getStringValue(ATTACHMENT_ID);
				String attachmentFileName = vc1.getStringValue(ATTACHMENT_FILE_NAME);
				// Set the mapping. If we need to later lookup the ID again, we can get it locally.
				attachmentIDMap.put(attachmentFileName, attachmentID);
			}
		}
	}

	// This will delete all media entities that were downloaded from Integrity, for this specific connector.
	public static void cleanupMediaEntities(final String connectorName) throws Exception {
	    // The trailing underscore matches the names built in formatRichText, so connectors whose
	    // name starts with this one's are not matched.
	    ThingWorxUtils.deleteMediaEntities(MEDIA_ENTITY_PREFIX + "_" + connectorName+"_");
	}

	/**
	 * Builds a comma-separated list, e.g. field "Attachments" and name "a.png" give
	 * "field=Attachments,name=a.png". Null or empty parts are left out.
	 */
	public static String getAttachmentParameterValue(final String fieldName, final String filePath, final String fileName, final String summary) throws Exception {
		StringBuilder attachmentParamBuilder = new StringBuilder("field=")
				.append(fieldName);
		if (filePath != null && !filePath.isEmpty()) {
			attachmentParamBuilder.append(",path=remote://")
					.append(ThingWorxUtils.getAbsolutePathForRelativeFileRepositoryPath(filePath));
		}
		if (fileName != null && !fileName.isEmpty()) {
			attachmentParamBuilder.append(",name=")
					.append(fileName);
		}
		if (summary != null && !summary.isEmpty()) {
			attachmentParamBuilder.append(",summary=")
					.append(summary);
		}
		return attachmentParamBuilder.toString();
	}
	
	public static String parseQuery(final Query query, final ConnectorConfiguration config) throws Exception {
		QueryParser parser = new QueryParser(query, config);
		return parser.translate();
	}
	
}

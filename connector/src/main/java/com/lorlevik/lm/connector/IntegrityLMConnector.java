/*
 * Exposes an Integrity LM server to ThingWorx as a thing whose services check their required
 * parameters, resolve a data shape name or sample table into a shape definition, and wrap single
 * IDs or names into one-row string lists before handing the call to an IntegrityLM object. That
 * object and its ConnectorConfiguration are created lazily, keyed by the thing's name, and held in
 * two transient maps; DisconnectAll drops both entries, so the next service call builds fresh
 * ones. Field metadata fetched from the server is written into the thing's configuration tables
 * and persisted, and the configuration's lookup maps are then reloaded from those tables. Both
 * initializeThing and UpdateConnectorConfiguration follow the same order: ensure the connection,
 * rewrite and persist the tables, reload the maps.
 */
package com.lorlevik.lm.connector;

import com.lorlevik.infrastructure.TWXDataShapeUtils;
import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.lorlevik.infrastructure.TWXQueryUtils;
import com.lorlevik.infrastructure.ThingWorxUtils;
import com.thingworx.logging.LogUtilities;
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
import com.thingworx.things.Thing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.data.queries.Query;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Declares the connection settings as persistent, writable properties, and four multi-row
 * configuration tables that each use FieldName as primary key. The tables are filled by
 * updateConfigurationTables from server field metadata, and getConfigurationData hands them to
 * ConnectorConfiguration.updateMaps. Port must be at least 1 and defaults to 7001. The session
 * release timeout has both its minimum and its default at 5 minutes, so it can be raised but not
 * lowered below the default.
 */
@ThingworxPropertyDefinitions(properties = {
        @ThingworxPropertyDefinition(name = "superUsers", description = "The list of superusers that are allowed to specify the effective user when running a service", baseType = "INFOTABLE", aspects = {
                "isPersistent:true", "isReadOnly:false", "dataShape:PTC.IntegrityLM.User" }),
        @ThingworxPropertyDefinition(name = "username", description = "The Integrity username", baseType = "STRING", aspects = {
                "isPersistent:true", "isReadOnly:false" }),
        @ThingworxPropertyDefinition(name = "password", description = "The password", baseType = "PASSWORD", aspects = { "isPersistent:true", "isReadOnly:false" }),
        @ThingworxPropertyDefinition(name = "useSSL", description = "Controls whether to use an SSL connection", baseType = "BOOLEAN", aspects = {
                "isPersistent:true", "isReadOnly:false", "defaultValue:false" }),
        @ThingworxPropertyDefinition(name = "hostname", description = "The Integrity hostname", baseType = "STRING", aspects = {
                "isPersistent:true", "isReadOnly:false" }),
        @ThingworxPropertyDefinition(name = "port", description = "The Integrity port", baseType = "INTEGER", aspects = { "isPersistent:true",
                "isReadOnly:false", "minValue:1", "defaultValue:7001" }),
        @ThingworxPropertyDefinition(name = "sessionReleaseTimeout", description = "The session release timeout in minutes.  Every user has their own session.  If a user hasn't performed any action for this many minutes, the session will be automaticallly released shortly afterwards.  New sessions are automatically created as needed", baseType = "INTEGER", aspects = {
                "isPersistent:true", "isReadOnly:false", "minValue:5", "defaultValue:5" }) })
@ThingworxConfigurationTableDefinitions(tables = {
        @ThingworxConfigurationTableDefinition(name = "DateOnlyFields", description = "DateOnlyFields (automatically generated)", isMultiRow = true, ordinal = 1, dataShape = @ThingworxDataShapeDefinition(fields = {
                @ThingworxFieldDefinition(name = "FieldName", description = "The Integrity field name", baseType = "STRING", ordinal = 1, aspects = {
                        "isPrimaryKey:true" }) })),
        @ThingworxConfigurationTableDefinition(name = "RichTextFields", description = "RichTextFields (automatically generated)", isMultiRow = true, ordinal = 2, dataShape = @ThingworxDataShapeDefinition(fields = {
                @ThingworxFieldDefinition(name = "FieldName", description = "The Integrity field name", baseType = "STRING", ordinal = 1, aspects = {
                        "isPrimaryKey:true" }),
                @ThingworxFieldDefinition(name = "AssociatedAttachmentField", description = "The associated attachment field name", baseType = "STRING", ordinal = 2) })),
        @ThingworxConfigurationTableDefinition(name = "FVAFields", description = "FVAFields (automatically generated)", isMultiRow = true, ordinal = 3, dataShape = @ThingworxDataShapeDefinition(fields = {
                @ThingworxFieldDefinition(name = "FieldName", description = "The Integrity field name", baseType = "STRING", ordinal = 1, aspects = {
                        "isPrimaryKey:true" }),
                @ThingworxFieldDefinition(name = "RelationshipField", description = "The relationship field name", baseType = "STRING", ordinal = 2),
                @ThingworxFieldDefinition(name = "ReferencedField", description = "The field that is referenced by this FVA field", baseType = "STRING", ordinal = 3) })),
        @ThingworxConfigurationTableDefinition(name = "Fields", description = "Fields (automatically generated)", isMultiRow = true, ordinal = 4, dataShape = @ThingworxDataShapeDefinition(fields = {
                @ThingworxFieldDefinition(name = "FieldName", description = "The Integrity field name", baseType = "STRING", ordinal = 1, aspects = {
                        "isPrimaryKey:true" }),
                @ThingworxFieldDefinition(name = "FieldID", description = "The relationship field name", baseType = "INTEGER", ordinal = 2),
                @ThingworxFieldDefinition(name = "FieldType", description = "The field type", baseType = "STRING", ordinal = 3) })) })
public class IntegrityLMConnector extends Thing {
    private static final long serialVersionUID = 1L;

    // Application logger for this class; it records initialization failures at error level and
    // disposal failures at debug level. Those failures are logged here instead of being thrown.
    private static final Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(IntegrityLMConnector.class);

    // Cache of IntegrityLM objects keyed by getName(). Being transient, Java serialization skips
    // it, so a deserialized thing starts with null here. initializeThing or
    // UpdateConnectorConfiguration must create it before getIntegrityInstance runs, because that
    // method reads the map without a null check.
    private transient Map<String, IntegrityLM> integrityMap = null;
    // Configurations keyed by the same thing name. An entry can exist without a matching
    // IntegrityLM when getConnectorConfiguration creates it first. DisconnectAll removes the
    // entries from this map and from integrityMap together, so neither map keeps a stale entry
    // once the other is cleared.
    private transient Map<String, ConnectorConfiguration> configurationMap = null;

    // Startup hook. Neither step below lets an exception escape; both are logged instead. The
    // thing therefore still starts when the server can't be reached or the table rewrite fails,
    // and a later service call will build or reuse the IntegrityLM on demand.
    @Override
    public void initializeThing() throws Exception {
        // Base initialization runs before any configuration data or the thing's name is used
        // below.
        super.initializeThing();
        // The check keeps maps that already exist, so cached instances survive a repeated
        // initialization. Both maps are created together because getIntegrityInstance writes to
        // both and getConnectorConfiguration reads configurationMap.
        if (integrityMap == null) {
            integrityMap = new HashMap<String, IntegrityLM>();
            configurationMap = new HashMap<String, ConnectorConfiguration>();
        }
        try {
            // Creating or fetching the instance here also loads its maps from the stored tables on
            // first use. The connection is ensured before the tables are rewritten because the
            // rewrite queries the server for fields. If this throws, the rewrite is skipped and
            // the previously stored tables stay in place.
            getIntegrityInstance().ensureProperConnection();
            // Passes null as the effective user, because no service caller exists during startup.
            updateConfigurationTables(null);
        } catch (Exception e) {
            // Logged rather than rethrown, so control still reaches the map reload below.
            LOGGER.error("Unable to update the connector configuration for " + this.getName(), e);
        }
        try {
            // This runs after the tables are rewritten so the maps reflect them. When the first try
            // block had just created the instance, getIntegrityInstance already loaded the maps
            // from the older table contents. This call reloads them.
            getConnectorConfiguration().updateMaps(this.getConfigurationData());
        } catch (Exception e) {
            // A reload failure is also only logged; the maps then keep whatever they held before.
            LOGGER.error("Unable to update the connector configuration for " + this.getName(), e);
        }

    }

    // Teardown hook. Disconnecting goes through the DisconnectAll service method, so it also
    // clears this thing's cache entries.
    @Override
    public void dispose() throws Exception {
        try {
            // When nothing is cached yet, getIntegrityInstance first builds an instance, loading
            // its maps, and that new instance is then disconnected.
            this.DisconnectAll();
        } catch (Exception e) {
            // Logged at debug level only, so a failed disconnect neither raises an exception nor
            // stops disposal.
            LOGGER.debug("Error disconnecting while disposing " + this.getName(), e);
        } finally {
            // Runs in finally so the base class is disposed whether or not the disconnect
            // succeeded.
            super.dispose();
        }
    }

    // One-item form of GetItems. It accepts a single ID instead of a list and supports no query,
    // then uses the same list-based retrieval.
    @ThingworxServiceDefinition(name = "GetItem", description = "Retrieve the field values of an item")
    @ThingworxServiceResult(name = "result", description = "An infotable with one row utilizing the specified data shape", baseType = "INFOTABLE")
    public InfoTable GetItem(
            @ThingworxServiceParameter(name = "itemId", description = "The item ID", baseType = "STRING", aspects = { "required:true" }) String itemId,
            @ThingworxServiceParameter(name = "dataShapeName", description = "The data shape to use.  This controls which fields will be retrieved", baseType = "DATASHAPENAME") String dataShapeName,
            @ThingworxServiceParameter(name = "dataShape", description = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName", baseType = "INFOTABLE") InfoTable dataShape,
            @ThingworxServiceParameter(name = "additionalOptions", description = "A list of additional options to be added to the command (eg. showXHTML)", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable additionalOptions,
            @ThingworxServiceParameter(name = "asOfDate", description = "As-of date for getting historical field values as of this date", baseType = "DATETIME") DateTime asOfDate,
            @ThingworxServiceParameter(name = "asOfLabel", description = "As-of label for getting historical field values as of this label.  This is an alternative to asOfDate", baseType = "STRING") String asOfLabel,
            @ThingworxServiceParameter(name = "usePlainText", description = "Controls whether rich text fields should be retrieved as plain text", baseType = "BOOLEAN", aspects = {
                    "defaultValue:false" }) Boolean usePlainText,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // The ID is checked first, so the shape lookup and the server call run only after this
        // check passes.
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        // Either a data shape name or a sample InfoTable may supply the definition. The resolved
        // definition decides which item fields getItems returns.
        DataShapeDefinition shapeDefinition = TWXDataShapeUtils.getDataShapeDefinition(dataShapeName, dataShape);
        // Wraps the single ID into a one-row GenericStringList so the list-based getItems can
        // serve it. For example, itemId "42" becomes a table whose only row holds "42".
        InfoTable ids = TWXInfoTableUtils.createGenericStringList(itemId);
        // Passes null for both the query name and the query object, so the items are selected by
        // the one-row ID list alone.
        return getIntegrityInstance().getItems(ids, null, null, shapeDefinition, additionalOptions, asOfDate,
                asOfLabel, usePlainText, effectiveUser);
    }

    // Selects items by an ID list, a named Integrity query, a ThingWorx query definition, or a
    // combination. None of these selectors is checked here.
    @ThingworxServiceDefinition(name = "GetItems", description = "Retrieve the field values of a list of items")
    @ThingworxServiceResult(name = "result", description = "An infotable with a row per item utilizing the specified data shape", baseType = "INFOTABLE")
    public InfoTable GetItems(
            @ThingworxServiceParameter(name = "itemIds", description = "A list of Item IDs", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable itemIds,
            @ThingworxServiceParameter(name = "queryName", description = "The name of the Integrity query", baseType = "STRING") String queryName,
            @ThingworxServiceParameter(name = "queryDefinition", description = "Thingworx query definition as JSONObject", baseType = "QUERY") JSONObject queryDefinition,
            @ThingworxServiceParameter(name = "queryDataShape", description = "The data shape of the queryDefinition.  This parameter must be specified if queryDefinition is specified", baseType = "INFOTABLE") InfoTable queryDataShape,
            @ThingworxServiceParameter(name = "dataShapeName", description = "The data shape to use.  This controls which fields will be retrieved", baseType = "DATASHAPENAME") String dataShapeName,
            @ThingworxServiceParameter(name = "dataShape", description = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName", baseType = "INFOTABLE") InfoTable dataShape,
            @ThingworxServiceParameter(name = "additionalOptions", description = "A list of additional options to be added to the command (eg. showXHTML)", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable additionalOptions,
            @ThingworxServiceParameter(name = "asOfDate", description = "As-of date for getting historical field values as of this date", baseType = "DATETIME") DateTime asOfDate,
            @ThingworxServiceParameter(name = "asOfLabel", description = "As-of label for getting historical field values as of this label.  This is an alternative to asOfDate", baseType = "STRING") String asOfLabel,
            @ThingworxServiceParameter(name = "usePlainText", description = "Controls whether rich text fields should be retrieved as plain text", baseType = "BOOLEAN", aspects = {
                    "defaultValue:false" }) Boolean usePlainText,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // Stays null unless a query definition arrives, and getItems then receives no ThingWorx
        // query.
        Query query = null;
        if (queryDefinition != null) {
            // queryDataShape becomes required only when queryDefinition is given, because
            // createQuery needs that shape to build the query. Without a definition,
            // queryDataShape is ignored.
            ThingWorxUtils.ensureParameterIsPresent("queryDataShape", queryDataShape);
            query = TWXQueryUtils.createQuery(queryDefinition, queryDataShape.getDataShape());
        }
        DataShapeDefinition shapeDefinition = TWXDataShapeUtils.getDataShapeDefinition(dataShapeName, dataShape);
        // itemIds, queryName and the built query are all forwarded as given, and any of them may
        // be null.
        return getIntegrityInstance().getItems(itemIds, queryName, query, shapeDefinition, additionalOptions, asOfDate,
                asOfLabel, usePlainText, effectiveUser);
    }

    // Expands the given relationship fields on the selected items and returns the related items in
    // the requested shape.
    @ThingworxServiceDefinition(name = "GetRelatedItems", description = "Retrieves related items of one or more Integrity issues")
    @ThingworxServiceResult(name = "result", description = "An InfoTable of related items, utilizing the specified data shape", baseType = "INFOTABLE")
    public InfoTable GetRelatedItems(
            @ThingworxServiceParameter(name = "itemIds", description = "A list of Item IDs", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable itemIds,
            @ThingworxServiceParameter(name = "queryName", description = "The name of the Integrity query", baseType = "STRING") String queryName,
            @ThingworxServiceParameter(name = "relationshipFields", description = "A list of relationship fields to expand", baseType = "INFOTABLE", aspects = {
                    "required:true", "dataShape:GenericStringList" }) InfoTable relationshipFields,
            @ThingworxServiceParameter(name = "dataShapeName", description = "The data shape to use.  This controls which fields will be retrieved", baseType = "DATASHAPENAME") String dataShapeName,
            @ThingworxServiceParameter(name = "dataShape", description = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName", baseType = "INFOTABLE") InfoTable dataShape,
            @ThingworxServiceParameter(name = "additionalOptions", description = "A list of additional options to be added to the command (eg. showXHTML)", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable additionalOptions,
            @ThingworxServiceParameter(name = "asOfDate", description = "As-of date for getting historical field values as of this date", baseType = "DATETIME") DateTime asOfDate,
            @ThingworxServiceParameter(name = "asOfLabel", description = "As-of label for getting historical field values as of this label.  This is an alternative to asOfDate", baseType = "STRING") String asOfLabel,
            @ThingworxServiceParameter(name = "showExpandLevel", description = "Controls whether to show the expand level of items", baseType = "BOOLEAN", aspects = {
                    "required:true", "defaultValue:false" }) Boolean showExpandLevel,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // Unlike most services here, the shape is resolved before the required parameters are
        // checked, so a bad shape name is reported first.
        DataShapeDefinition shapeDefinition = TWXDataShapeUtils.getDataShapeDefinition(dataShapeName, dataShape);
        ThingWorxUtils.ensureParameterIsPresent("relationshipFields", relationshipFields);
        // Checked even though the parameter defaults to false, because a Boolean wrapper can still
        // arrive null when the service is called from code.
        ThingWorxUtils.ensureParameterIsPresent("showExpandLevel", showExpandLevel);
        // itemIds and queryName are optional here and are passed through unchanged, possibly null.
        return getIntegrityInstance().getRelatedItems(itemIds, queryName, relationshipFields, shapeDefinition,
                additionalOptions, asOfDate, asOfLabel, showExpandLevel, effectiveUser);
    }

    // Single-item form of EditItems. It wraps the ID and reuses editItems, so both services change
    // fields in the same way.
    @ThingworxServiceDefinition(name = "EditItem", description = "Modifies an item")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void EditItem(
            @ThingworxServiceParameter(name = "itemId", description = "The item ID", baseType = "STRING", aspects = { "required:true" }) String itemId,
            @ThingworxServiceParameter(name = "fieldValues", description = "The fields that will be set to specified values.  The field values should be in the first row of the InfoTable.  Multi-valued fields can either be set by providing a properly formated String or as a list of values as an InfoTable that uses the GenericStringList data shape", baseType = "INFOTABLE") InfoTable fieldValues,
            @ThingworxServiceParameter(name = "addedFieldValues", description = "Additional values to be added to multi-valued fields of type Pick, User, Group, IBPL, or Relationship", baseType = "INFOTABLE", aspects = {
                    "dataShape:KeyValuePair" }) InfoTable addedFieldValues,
            @ThingworxServiceParameter(name = "removedFieldValues", description = "Values to be removed from multi-valued fields of type Pick, User, Group, IBPL, or Relationship", baseType = "INFOTABLE", aspects = {
                    "dataShape:KeyValuePair" }) InfoTable removedFieldValues,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        // The one-row list lets editItems treat a single edit as a batch of one.
        InfoTable ids = TWXInfoTableUtils.createGenericStringList(itemId);
        // Set, added and removed values are forwarded unchecked; any of the three tables may be
        // null.
        getIntegrityInstance().editItems(ids, fieldValues, addedFieldValues, removedFieldValues, effectiveUser);
    }

    // Edits every ID in the list with the same set, added and removed values.
    @ThingworxServiceDefinition(name = "EditItems", description = "Modifies a list of items.  If one of the item edits fails then the entire batch will fail and roll back completely")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void EditItems(
            @ThingworxServiceParameter(name = "itemIds", description = "A list of Item IDs", baseType = "INFOTABLE", aspects = {
                    "required:true", "dataShape:GenericStringList" }) InfoTable itemIds,
            @ThingworxServiceParameter(name = "fieldValues", description = "The fields that will be set to specified values.  The field values should be in the first row of the InfoTable.  Multi-valued fields can either be set by providing a properly formated String or as a list of values as an InfoTable that uses the GenericStringList data shape", baseType = "INFOTABLE") InfoTable fieldValues,
            @ThingworxServiceParameter(name = "addedFieldValues", description = "Additional values to be added to multi-valued fields of type Pick, User, Group, IBPL, or Relationship", baseType = "INFOTABLE", aspects = {
                    "dataShape:KeyValuePair" }) InfoTable addedFieldValues,
            @ThingworxServiceParameter(name = "removedFieldValues", description = "Values to be removed from multi-valued fields of type Pick, User, Group, IBPL, or Relationship", baseType = "INFOTABLE", aspects = {
                    "dataShape:KeyValuePair" }) InfoTable removedFieldValues,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // Only the ID list itself is checked here; its rows and the three value tables are not
        // inspected.
        ThingWorxUtils.ensureParameterIsPresent("itemIds", itemIds);
        getIntegrityInstance().editItems(itemIds, fieldValues, addedFieldValues, removedFieldValues, effectiveUser);
    }

    // Creates one item of the named type and returns the new item's ID as produced by createItem.
    @ThingworxServiceDefinition(name = "CreateItem", description = "Creates an item")
    @ThingworxServiceResult(name = "result", description = "The ID of the newly created item", baseType = "STRING")
    public String CreateItem(
            @ThingworxServiceParameter(name = "typeName", description = "The name of the type", baseType = "STRING", aspects = {
                    "required:true" }) String typeName,
            @ThingworxServiceParameter(name = "fieldValues", description = "The fields that will be set to specified values.  The field values should be in the first row of the InfoTable.  Multi-valued fields can either be set by providing a properly formated String or as a list of values as an InfoTable that uses the GenericStringList data shape", baseType = "INFOTABLE") InfoTable fieldValues,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // Only the type name is required; a null fieldValues table is passed through unchanged.
        ThingWorxUtils.ensureParameterIsPresent("typeName", typeName);
        return getIntegrityInstance().createItem(typeName, fieldValues, effectiveUser);
    }

    // Inserts a new node of the given type under parentId in a document and returns the new node's
    // ID.
    @ThingworxServiceDefinition(name = "CreateContent", description = "Creates a node in a document")
    @ThingworxServiceResult(name = "result", description = "The ID of the newly created node", baseType = "STRING")
    public String CreateContent(
            @ThingworxServiceParameter(name = "typeName", description = "The name of the type", baseType = "STRING", aspects = {
                    "required:true" }) String typeName,
            @ThingworxServiceParameter(name = "parentId", description = "The parent of the newly created node", baseType = "INTEGER", aspects = {
                    "required:true" }) Integer parentId,
            @ThingworxServiceParameter(name = "insertLocation", description = "The insert location under the parent: first, last, before:id, after:id, default last.", baseType = "STRING", aspects = {
                    "defaultValue:last" }) String insertLocation,
            @ThingworxServiceParameter(name = "fieldValues", description = "The fields that will be set to specified values.  The field values should be in the first row of the InfoTable.  Multi-valued fields can either be set by providing a properly formated String or as a list of values as an InfoTable that uses the GenericStringList data shape", baseType = "INFOTABLE") InfoTable fieldValues,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // typeName and parentId are both required; parentId is an Integer, not a string ID.
        ThingWorxUtils.ensureParameterIsPresent("typeName", typeName);
        ThingWorxUtils.ensureParameterIsPresent("parentId", parentId);
        // insertLocation is forwarded as given. Its "last" default comes from the service aspect,
        // so a direct Java call may pass null.
        return getIntegrityInstance().createContent(typeName, parentId, insertLocation, fieldValues, effectiveUser);
    }

    // Creates a document of the named type and returns its ID. It mirrors CreateItem but calls
    // createDocument.
    @ThingworxServiceDefinition(name = "CreateDocument", description = "Creates a document")
    @ThingworxServiceResult(name = "result", description = "The ID of the newly created document", baseType = "STRING")
    public String CreateDocument(
            @ThingworxServiceParameter(name = "typeName", description = "The name of the type", baseType = "STRING", aspects = {
                    "required:true" }) String typeName,
            @ThingworxServiceParameter(name = "fieldValues", description = "The fields that will be set to specified values.  The field values should be in the first row of the InfoTable.  Multi-valued fields can either be set by providing a properly formated String or as a list of values as an InfoTable that uses the GenericStringList data shape", baseType = "INFOTABLE") InfoTable fieldValues,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // As in CreateItem, only the type name is checked before the call.
        ThingWorxUtils.ensureParameterIsPresent("typeName", typeName);
        return getIntegrityInstance().createDocument(typeName, fieldValues, effectiveUser);
    }

    // Removes a single node by wrapping its ID and reusing the list-based removeContent.
    @ThingworxServiceDefinition(name = "RemoveContent", description = "Removes a node from a document")
    public void RemoveContent(
            @ThingworxServiceParameter(name = "itemId", baseType = "STRING", aspects = {
                    "required:true" }, description = "The id of the node to be removed from its parent document") String itemId,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        // Builds the one-row list inline; for example, itemId "7" becomes a list with the single
        // row "7".
        getIntegrityInstance().removeContent(TWXInfoTableUtils.createGenericStringList(itemId),
                effectiveUser);
    }

    // Removes every listed node through one removeContent call.
    @ThingworxServiceDefinition(name = "RemoveContents", description = "Removes the specified nodes from their containing documents")
    public void RemoveContents(
            @ThingworxServiceParameter(name = "itemIds", baseType = "INFOTABLE", aspects = {
                    "required:true", "dataShape:GenericStringList" }, description = "The ids of the nodes to be removed from their parent document") InfoTable itemIds,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // Only the list is checked to be present; its rows go to removeContent unchanged.
        ThingWorxUtils.ensureParameterIsPresent("itemIds", itemIds);
        getIntegrityInstance().removeContent(itemIds, effectiveUser);
    }

    // Reads the content of one document, shaped by the resolved definition, at an optional date or
    // label.
    @ThingworxServiceDefinition(name = "GetDocumentContent", description = "Retrieve the document content")
    @ThingworxServiceResult(name = "result", description = "An infotable with a single row utilizing the specified data shape", baseType = "INFOTABLE")
    public InfoTable GetDocumentContent(
            @ThingworxServiceParameter(name = "itemId", description = "The document ID", baseType = "STRING", aspects = {
                    "required:true" }) String itemId,
            @ThingworxServiceParameter(name = "dataShapeName", description = "The data shape to use.  This controls which fields will be retrieved", baseType = "DATASHAPENAME") String dataShapeName,
            @ThingworxServiceParameter(name = "dataShape", description = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName", baseType = "INFOTABLE") InfoTable dataShape,
            @ThingworxServiceParameter(name = "additionalOptions", description = "A list of additional options to be added to the command (eg. showXHTML)", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable additionalOptions,
            @ThingworxServiceParameter(name = "asOfDate", description = "As-of date for getting historical field values as of this date", baseType = "DATETIME") DateTime asOfDate,
            @ThingworxServiceParameter(name = "asOfLabel", description = "As-of label for getting historical field values as of this label.  This is an alternative to asOfDate", baseType = "STRING") String asOfLabel,
            @ThingworxServiceParameter(name = "usePlainText", description = "Controls whether rich text fields should be retrieved as plain text", baseType = "BOOLEAN", aspects = {
                    "defaultValue:false" }) Boolean usePlainText,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // Only the document ID is required; the shape, options, date, label and plain-text flag
        // are all optional.
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        // The shape resolved here controls which fields of each content node come back.
        DataShapeDefinition contentShapeDefinition = TWXDataShapeUtils.getDataShapeDefinition(dataShapeName, dataShape);
        return getIntegrityInstance().getDocumentContent(itemId, contentShapeDefinition, additionalOptions, asOfDate,
                asOfLabel, usePlainText, effectiveUser);
    }

    // Deletes one item by wrapping its ID and calling the list-based deleteItems.
    @ThingworxServiceDefinition(name = "DeleteItem", description = "Deletes the specified item")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void DeleteItem(
            @ThingworxServiceParameter(name = "itemId", description = "The item ID", baseType = "STRING", aspects = {
                    "required:true", "dataShape:GenericStringList" }) String itemId,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        // The one-row list lets deleteItems handle a single deletion the same way as a batch.
        getIntegrityInstance().deleteItems(TWXInfoTableUtils.createGenericStringList(itemId),
                effectiveUser);
    }

    // Deletes every item in the list in one deleteItems call.
    @ThingworxServiceDefinition(name = "DeleteItems", description = "Deletes a list of items")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void DeleteItems(
            @ThingworxServiceParameter(name = "itemIds", description = "A list of Item IDs", baseType = "INFOTABLE", aspects = {
                    "required:true", "dataShape:GenericStringList" }) InfoTable itemIds,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // The list itself must be present before deleteItems runs.
        ThingWorxUtils.ensureParameterIsPresent("itemIds", itemIds);
        getIntegrityInstance().deleteItems(itemIds, effectiveUser);
    }

    // Lists the names of the queries available on the server, as seen by the effective user.
    @ThingworxServiceDefinition(name = "GetQueries", description = "Retrieve the list of query names for the available queries")
    @ThingworxServiceResult(name = "result", description = "An InfoTable with a row for each query name", baseType = "INFOTABLE", aspects = {
            "dataShape:GenericStringList" })
    public InfoTable GetQueries(
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // No shape is resolved here; the result keeps the GenericStringList shape declared on the
        // service.
        return getIntegrityInstance().getQueries(effectiveUser);
    }

    // Opens a connection for the effective user, which makes it usable as a connectivity test.
    @ThingworxServiceDefinition(name = "Connect", description = "Connect.  This can be used to test that the connection can be established.")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void Connect(
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // A failure from connect propagates to the caller instead of being logged, which is what
        // lets this service report a failed test.
        getIntegrityInstance().connect(effectiveUser);
    }

    // Closes connections and then drops this thing's cached IntegrityLM and configuration.
    @ThingworxServiceDefinition(name = "DisconnectAll", description = "Disconnects all connections.")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void DisconnectAll() throws Exception {
        // Runs before the map entries are removed, because getIntegrityInstance needs the cached
        // entry to reach the instance being disconnected.
        getIntegrityInstance().disconnectAll();
        String name = this.getName();
        // Removing both entries forces the next service call to build a new IntegrityLM and a new
        // configuration, loaded from the current configuration data.
        integrityMap.remove(name);
        configurationMap.remove(name);
    }

    // Single-type form of GetTypes. It wraps the name into a one-row list and reuses getTypes.
    @ThingworxServiceDefinition(name = "GetType", description = "Retrieves the specified type information from Integrity")
    @ThingworxServiceResult(name = "result", description = "An infotable with one row utilizing the specified data shape", baseType = "INFOTABLE")
    public InfoTable GetType(
            @ThingworxServiceParameter(name = "typeName", description = "The name of the type", baseType = "STRING") String type,
            @ThingworxServiceParameter(name = "dataShapeName", description = "The data shape to use.  This controls which fields will be retrieved", baseType = "DATASHAPENAME") String dataShapeName,
            @ThingworxServiceParameter(name = "dataShape", description = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName", baseType = "INFOTABLE") InfoTable dataShape,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        DataShapeDefinition shapeDefinition = TWXDataShapeUtils.getDataShapeDefinition(dataShapeName, dataShape);
        // The name is not checked for presence before wrapping; whatever arrives becomes the
        // list's only row.
        InfoTable types = TWXInfoTableUtils.createGenericStringList(type);
        return getIntegrityInstance().getTypes(types, shapeDefinition, effectiveUser);
    }

    // Fetches details for the listed types, and typeNames is forwarded as given, possibly null.
    @ThingworxServiceDefinition(name = "GetTypes", description = "Retrieves all the types from Integrity")
    @ThingworxServiceResult(name = "result", description = "An infotable of the specified types in Integrity with the requested details", baseType = "INFOTABLE")
    public InfoTable GetTypes(
            @ThingworxServiceParameter(name = "typeNames", description = "List of type names", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable typeNames,
            @ThingworxServiceParameter(name = "dataShapeName", description = "The data shape to use.  This controls which fields will be retrieved", baseType = "DATASHAPENAME") String dataShapeName,
            @ThingworxServiceParameter(name = "dataShape", description = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName", baseType = "INFOTABLE") InfoTable dataShape,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        DataShapeDefinition shapeDefinition = TWXDataShapeUtils.getDataShapeDefinition(dataShapeName, dataShape);
        return getIntegrityInstance().getTypes(typeNames, shapeDefinition, effectiveUser);
    }

    // Resolves a field ID to its name from the cached configuration maps instead of asking the
    // server. The answer therefore reflects the configuration tables as of their last reload.
    @ThingworxServiceDefinition(name = "GetFieldName", description = "Retrieves the name of the fieldwith the specified field ID")
    @ThingworxServiceResult(name = "result", description = "The field name", baseType = "STRING")
    public String GetFieldName(
            @ThingworxServiceParameter(name = "fieldID", description = "The Integrity field ID", baseType = "INTEGER", aspects = {
                    "required:true" }) Integer fieldID,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        ThingWorxUtils.ensureParameterIsPresent("fieldID", fieldID);
        // getConnectorConfiguration creates and loads a configuration when none is cached, so this
        // lookup works even before any IntegrityLM exists.
        String name = getConnectorConfiguration().getFieldName(fieldID);
        if (name == null) {
            // A null lookup becomes an error; for example, ID 99 with no mapping gives "A field
            // with ID 99 cannot be found".
            throw new IllegalArgumentException("A field with ID " + fieldID + " cannot be found");
        }
        return name;
    }

    // Single-field form of GetFields. It wraps the name into a one-row list and reuses getFields.
    @ThingworxServiceDefinition(name = "GetField", description = "Retrieves the specified field information from Integrity")
    @ThingworxServiceResult(name = "result", description = "An infotable with one row utilizing the specified data shape", baseType = "INFOTABLE")
    public InfoTable GetField(
            @ThingworxServiceParameter(name = "fieldName", description = "The field name", baseType = "STRING") String fieldName,
            @ThingworxServiceParameter(name = "dataShapeName", description = "The data shape to use.  This controls which fields will be retrieved", baseType = "DATASHAPENAME") String dataShapeName,
            @ThingworxServiceParameter(name = "dataShape", description = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName", baseType = "INFOTABLE") InfoTable dataShape,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        DataShapeDefinition shapeDefinition = TWXDataShapeUtils.getDataShapeDefinition(dataShapeName, dataShape);
        // As in GetType, the name is not checked before wrapping, so a null name becomes the
        // list's only row.
        InfoTable fields = TWXInfoTableUtils.createGenericStringList(fieldName);
        return getIntegrityInstance().getFields(fields, shapeDefinition, effectiveUser);
    }

    // Fetches details for the listed fields in the requested shape, and fieldNames is forwarded as
    // given, possibly null.
    @ThingworxServiceDefinition(name = "GetFields", description = "Retrieves a list of fields from Integrity")
    @ThingworxServiceResult(name = "result", description = "An infotable of fields with the requested details", baseType = "INFOTABLE")
    public InfoTable GetFields(
            @ThingworxServiceParameter(name = "fieldNames", description = "A list of field names", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable fieldNames,
            @ThingworxServiceParameter(name = "dataShapeName", description = "The data shape to use.  This controls which fields will be retrieved", baseType = "DATASHAPENAME") String dataShapeName,
            @ThingworxServiceParameter(name = "dataShape", description = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName", baseType = "INFOTABLE") InfoTable dataShape,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        DataShapeDefinition shapeDefinition = TWXDataShapeUtils.getDataShapeDefinition(dataShapeName, dataShape);
        return getIntegrityInstance().getFields(fieldNames, shapeDefinition, effectiveUser);
    }

    // Copies an attachment from an item's field into a media entity at an optional date or label.
    @ThingworxServiceDefinition(name = "DownloadAttachment", description = "Downloads an attachment into the specified media entity.  If the media entity doesn't exist then it is automatically created.")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void DownloadAttachment(
            @ThingworxServiceParameter(name = "itemId", description = "The item ID", baseType = "STRING") String itemId,
            @ThingworxServiceParameter(name = "fieldName", description = "The field name", baseType = "STRING") String fieldName,
            @ThingworxServiceParameter(name = "fileName", description = "The name of the attached file", baseType = "STRING") String attachmentName,
            @ThingworxServiceParameter(name = "mediaEntityName", description = "The name of of the media entity", baseType = "STRING") String mediaEntityName,
            @ThingworxServiceParameter(name = "asOfDate", description = "As-of date for getting historical field values as of this date", baseType = "DATETIME") DateTime asOfDate,
            @ThingworxServiceParameter(name = "asOfLabel", description = "As-of label for getting historical field values as of this label.  This is an alternative to asOfDate", baseType = "STRING") String asOfLabel,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // itemId, fieldName and fileName are required; mediaEntityName, the date and the label are
        // not checked here.
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        ThingWorxUtils.ensureParameterIsPresent("fieldName", fieldName);
        ThingWorxUtils.ensureParameterIsPresent("fileName", attachmentName);
        // Arguments reach downloadAttachment in the order item, file name, field name, date,
        // label, media entity and user, which differs from the service's own parameter order. Keep
        // this order in step with that method's parameters.
        getIntegrityInstance().downloadAttachment(itemId, attachmentName, fieldName, asOfDate, asOfLabel,
                mediaEntityName, effectiveUser);

    }

    // Returns the details of one attachment, identified by item, field and file name, in the
    // Attachment data shape.
    @ThingworxServiceDefinition(name = "GetAttachment", description = "Returns attachment details for a single attachment")
    @ThingworxServiceResult(name = "result", description = "An infotable with a single row representing the attachment details", baseType = "INFOTABLE", aspects = {
            "dataShape:PTC.ALM.ILM.CONNECTOR.Attachment" })
    public InfoTable GetAttachment(
            @ThingworxServiceParameter(name = "itemId", description = "The item ID", baseType = "STRING", aspects = {
                    "required:true" }) String itemId,
            @ThingworxServiceParameter(name = "fieldName", description = "The field name", baseType = "STRING", aspects = {
                    "required:true" }) String fieldName,
            @ThingworxServiceParameter(name = "fileName", description = "The name of the attached file", baseType = "STRING", aspects = {
                    "required:true" }) String fileName,
            @ThingworxServiceParameter(name = "asOfDate", description = "As-of date for getting historical field values as of this date", baseType = "DATETIME") DateTime asOfDate,
            @ThingworxServiceParameter(name = "asOfLabel", description = "As-of label for getting historical field values as of this label.  This is an alternative to asOfDate", baseType = "STRING") String asOfLabel,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // All three identifiers are checked before the server is contacted.
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        ThingWorxUtils.ensureParameterIsPresent("fieldName", fieldName);
        ThingWorxUtils.ensureParameterIsPresent("fileName", fileName);
        return getIntegrityInstance().getAttachment(itemId, fieldName, fileName, asOfDate, asOfLabel, effectiveUser);
    }

    // Returns attachment details for the listed items, limited to the given attachment fields.
    @ThingworxServiceDefinition(name = "GetAttachments", description = "Returns attachments details for a specified Item")
    @ThingworxServiceResult(name = "result", description = "An infotable with a row for each attachment", baseType = "INFOTABLE", aspects = {
            "dataShape:PTC.ALM.ILM.CONNECTOR.Attachment" })
    public InfoTable GetAttachments(
            @ThingworxServiceParameter(name = "itemIds", description = "A list of Item IDs", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable itemIds,
            @ThingworxServiceParameter(name = "fieldNames", description = "A list of field names to retrieve the attachments from, if the list is empty attachments are retrieved from all attachment fields", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable fieldNames,
            @ThingworxServiceParameter(name = "asOfDate", description = "As-of date for getting historical field values as of this date", baseType = "DATETIME") DateTime asOfDate,
            @ThingworxServiceParameter(name = "asOfLabel", description = "As-of label for getting historical field values as of this label.  This is an alternative to asOfDate", baseType = "STRING") String asOfLabel,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // The item list is required, while the field list may be missing or empty.
        ThingWorxUtils.ensureParameterIsPresent("itemIds", itemIds);
        // A missing or zero-row field list is replaced by every attachment field name the
        // configuration knows. For example, an empty fieldNames table and two configured
        // attachment fields make getAttachments search both fields.
        if (fieldNames == null || fieldNames.getRows().isEmpty()) {
            fieldNames = getConnectorConfiguration().getAttachmentFieldsNames();
        }
        return getIntegrityInstance().getAttachments(itemIds, fieldNames, asOfDate, asOfLabel, effectiveUser);
    }

    // Uploads a file from the ThingWorx file repository as an attachment on an item field.
    @ThingworxServiceDefinition(name = "AddAttachment", description = "Adds an attachment to the specified field on the specified item")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void AddAttachment(
            @ThingworxServiceParameter(name = "itemId", description = "The item ID", baseType = "STRING") String itemId,
            @ThingworxServiceParameter(name = "fieldName", description = "The field name", baseType = "STRING") String fieldName,
            @ThingworxServiceParameter(name = "path", description = "The relative path of the file under Thingworx file repository", baseType = "STRING") String path,
            @ThingworxServiceParameter(name = "fileName", description = "The name of the attached file", baseType = "STRING") String fileName,
            @ThingworxServiceParameter(name = "summary", description = "The summary", baseType = "STRING") String summary,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // itemId, fieldName and path are required; fileName and summary are forwarded unchecked.
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        ThingWorxUtils.ensureParameterIsPresent("fieldName", fieldName);
        ThingWorxUtils.ensureParameterIsPresent("path", path);
        getIntegrityInstance().addAttachment(itemId, fieldName, path, fileName, summary, effectiveUser);
    }

    // Replaces or updates an existing attachment from a repository file.
    @ThingworxServiceDefinition(name = "EditAttachment", description = "Edits attachment on Integrity Item")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void EditAttachment(
            @ThingworxServiceParameter(name = "itemId", description = "The item ID", baseType = "STRING") String itemId,
            @ThingworxServiceParameter(name = "fieldName", description = "The field name", baseType = "STRING") String fieldName,
            @ThingworxServiceParameter(name = "path", description = "The relative path of the file under Thingworx file repository", baseType = "STRING") String path,
            @ThingworxServiceParameter(name = "fileName", description = "The name of the attached file", baseType = "STRING") String fileName,
            @ThingworxServiceParameter(name = "summary", description = "The summary", baseType = "STRING") String summary,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // Unlike AddAttachment, fileName is required here as well, since it names the attachment
        // being edited.
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        ThingWorxUtils.ensureParameterIsPresent("fieldName", fieldName);
        ThingWorxUtils.ensureParameterIsPresent("fileName", fileName);
        ThingWorxUtils.ensureParameterIsPresent("path", path);
        getIntegrityInstance().editAttachment(itemId, fieldName, path, fileName, summary, effectiveUser);
    }

    // Removes the named attachment from an item field.
    @ThingworxServiceDefinition(name = "RemoveAttachment", description = "Removes attachment from Integrity Item")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void RemoveAttachment(
            @ThingworxServiceParameter(name = "itemId", description = "The item ID", baseType = "STRING") String itemId,
            @ThingworxServiceParameter(name = "fieldName", description = "The field name", baseType = "STRING") String fieldName,
            @ThingworxServiceParameter(name = "fileName", description = "The name of the attached file", baseType = "STRING") String fileName,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // All three identifiers must be present before removeAttachment runs.
        ThingWorxUtils.ensureParameterIsPresent("itemId", itemId);
        ThingWorxUtils.ensureParameterIsPresent("fieldName", fieldName);
        ThingWorxUtils.ensureParameterIsPresent("fileName", fileName);
        getIntegrityInstance().removeAttachment(itemId, fieldName, fileName, effectiveUser);
    }

    // Fetches constraint information for a type or a set of items chosen by IDs, a named query or
    // a query definition.
    @ThingworxServiceDefinition(name = "GetItemConstraints", description = "Get constraints from Integrity server")
    @ThingworxServiceResult(name = "result", description = "An infotable with a row for each item/type constraints", baseType = "INFOTABLE")
    public InfoTable GetItemConstraints(
            @ThingworxServiceParameter(name = "typeName", description = "The name of the type", baseType = "STRING") String typeName,
            @ThingworxServiceParameter(name = "itemIds", description = "A list of Item IDs", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable itemIds,
            @ThingworxServiceParameter(name = "queryName", description = "The name of the Integrity query", baseType = "STRING") String queryName,
            @ThingworxServiceParameter(name = "queryDefinition", description = "Thingworx query definition as JSONObject", baseType = "QUERY") JSONObject queryDefinition,
            @ThingworxServiceParameter(name = "queryDataShape", description = "The data shape of the queryDefinition.  This parameter must be specified if queryDefinition is specified", baseType = "INFOTABLE") InfoTable queryDataShape,
            @ThingworxServiceParameter(name = "additionalOptions", description = "A list of additional options to be added to the command (eg. showXHTML)", baseType = "INFOTABLE", aspects = {
                    "dataShape:GenericStringList" }) InfoTable additionalOptions,
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // Builds the query the same way as GetItems: a definition needs its data shape, and
        // without a definition the query stays null.
        Query query = null;
        if (queryDefinition != null) {
            ThingWorxUtils.ensureParameterIsPresent("queryDataShape", queryDataShape);
            query = TWXQueryUtils.createQuery(queryDefinition, queryDataShape.getDataShape());
        }
        // The result shape is fixed here instead of coming from the caller, so this service takes
        // no shape name or sample table.
        DataShapeDefinition shapeDefinition = TWXDataShapeUtils.createDataShapeDefinition();
        // The two columns describe each constraint row: a string scope item and a nested InfoTable
        // of shapes.
        shapeDefinition.addFieldDefinition(new FieldDefinition("scopeItem", BaseTypes.STRING));
        shapeDefinition.addFieldDefinition(new FieldDefinition("shapes", BaseTypes.INFOTABLE));
        // typeName, itemIds and queryName are forwarded unchecked, and any of them may be null.
        return getIntegrityInstance().getItemConstraints(typeName, itemIds, queryName, query, shapeDefinition,
                additionalOptions, effectiveUser);
    }

    // Service counterpart of the startup sequence. Unlike initializeThing, failures propagate to
    // the caller, and the caller's effective user is used for the field query.
    @ThingworxServiceDefinition(name = "UpdateConnectorConfiguration", description = "Updates theconfiguration of this connector")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void UpdateConnectorConfiguration(
            @ThingworxServiceParameter(name = "effectiveUser", description = "The effective user that is performing this operation", baseType = "STRING") String effectiveUser)
                    throws Exception {
        // Creates the maps when the thing has not been initialized, for example after
        // deserialization left them null. Without this, getIntegrityInstance could not read them.
        if (integrityMap == null) {
            integrityMap = new HashMap<String, IntegrityLM>();
            configurationMap = new HashMap<String, ConnectorConfiguration>();
        }
        // Must succeed before the tables are rewritten, because the rewrite depends on a field
        // query to the server.
        getIntegrityInstance().ensureProperConnection();
        // Rewrites and persists the configuration tables from the server's current field list.
        updateConfigurationTables(effectiveUser);
        // Reloads the maps after the rewrite so lookups such as GetFieldName and GetAttachments
        // see the new tables.
        getConnectorConfiguration().updateMaps(this.getConfigurationData());
    }

    // Removes the media entities that this connector created, for example through
    // DownloadAttachment.
    @ThingworxServiceDefinition(name = "CleanupMediaEntities", description = "Deletes Media Entities created by this connector")
    @ThingworxServiceResult(name = "result", description = "Nothing is returned", baseType = "NOTHING")
    public void CleanupMediaEntities() throws Exception {
        getIntegrityInstance().cleanupMediaEntities();
    }

    // Fetches field metadata from the server and turns it into the four configuration tables.
    // Callers reload the configuration maps afterwards.
    private void updateConfigurationTables(String effectiveUser) throws Exception {
        // The requested shape asks the server for each field's name, type, default attachment
        // field and backedBy value. The lines below add an integer id and two boolean flags.
        DataShapeDefinition shape = TWXDataShapeUtils
                .createDataShapeDefinition("name", "type", "defaultAttachmentField", "backedBy");
        shape.addFieldDefinition(new FieldDefinition("id", BaseTypes.INTEGER));
        shape.addFieldDefinition(new FieldDefinition("richContent", BaseTypes.BOOLEAN));
        shape.addFieldDefinition(new FieldDefinition("showDateTime", BaseTypes.BOOLEAN));

        // Passes null for the field-name list, unlike GetFields, which forwards the caller's list.
        InfoTable fields = getIntegrityInstance().getFields(null, shape, effectiveUser);
        // ConnectorConfiguration writes the fetched fields into this thing's configuration data,
        // which is the same data later passed to updateMaps.
        getConnectorConfiguration().updateConfigurationTables(fields, this.getConfigurationData());
        // Persists the rewritten tables so they are kept with the thing and are available the next
        // time the maps are loaded.
        this.persistConfigurationTables();
    }

    // Lazily builds the IntegrityLM for this thing's name. It requires integrityMap and
    // configurationMap to be non-null. Synchronized, so concurrent service calls share one
    // instance.
    private synchronized IntegrityLM getIntegrityInstance() throws Exception {
        String name = this.getName();
        // A hit returns the cached instance without touching the configuration data.
        IntegrityLM integrity = integrityMap.get(name);
        if (integrity == null) {
            // The same configuration object is handed to the new IntegrityLM and stored in
            // configurationMap. getConnectorConfiguration therefore returns that object for this
            // name.
            ConnectorConfiguration configuration = new ConnectorConfiguration(name);
            integrity = new IntegrityLM(configuration);
            integrityMap.put(name, integrity);
            configurationMap.put(name, configuration);
            // Maps are loaded only when the instance is first built. Later table rewrites need an
            // explicit updateMaps call, as in initializeThing and UpdateConnectorConfiguration.
            configuration.updateMaps(this.getConfigurationData());
        }
        return integrity;
    }

    // Returns the configuration for this thing's name and requires configurationMap to be
    // non-null. If none exists, a new one is created without an IntegrityLM, its maps loaded
    // from the stored configuration data.
    private synchronized ConnectorConfiguration getConnectorConfiguration() {
        // Both getters lock on this thing, so a configuration created here and an instance created
        // in getIntegrityInstance cannot race for the same name.
        String name = this.getName();
        ConnectorConfiguration configuration = configurationMap.get(name);
        if (configuration == null) {
            configuration = new ConnectorConfiguration(name);
            configurationMap.put(name, configuration);
            // Loads from the stored tables at creation; a cached configuration is returned as is
            // until some caller reloads it.
            configuration.updateMaps(this.getConfigurationData());
        }
        return configuration;
    }

}

/*
 * Holds the field catalogue and connection details of one connector Thing, which is looked up by
 * its name. updateConfigurationTables turns a listing of fields into four configuration tables:
 * all fields, plus date-only, rich-text and FVA subsets. updateMaps reads those tables back into
 * maps from name and ID to Field objects, replacing plain entries with DateOnlyField,
 * RichTextField or FVAField where a subset table lists them. Lookups return null until updateMaps
 * has run, because both maps start empty. Connection settings and the super-user check read Thing
 * properties afresh on every call.
 */
package com.lorlevik.lm.connector;

import com.lorlevik.infrastructure.MisconfiguredThingException;
import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.lorlevik.infrastructure.TWXThingUtils;
import com.lorlevik.infrastructure.ThingWorxUtils;
import com.lorlevik.lm.connector.connection.ConnectionSettings;
import com.lorlevik.lm.connector.connection.ConnectionSettingsSupplier;
import com.lorlevik.lm.connector.field.DateField;
import com.lorlevik.lm.connector.field.DateOnlyField;
import com.lorlevik.lm.connector.field.FVAField;
import com.lorlevik.lm.connector.field.Field;
import com.lorlevik.lm.connector.field.RichTextField;
import com.thingworx.things.Thing;
import com.thingworx.types.ConfigurationTable;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ConfigurationTableCollection;
import com.thingworx.types.collections.ValueCollection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConnectorConfiguration implements ConnectionSettingsSupplier {

    /**
     * Names of the four configuration tables written by updateConfigurationTables and read back by
     * updateMaps.
     */
    public static final String RICH_TEXT_FIELDS_TABLE_NAME = "RichTextFields";
    public static final String DATE_ONLY_FIELDS_TABLE_NAME = "DateOnlyFields";
    public static final String FVA_FIELDS_TABLE_NAME = "FVAFields";
    public static final String FIELDS_TABLE_NAME = "Fields";

    /**
     * Column names used in those configuration tables.
     */
    public static final String FIELD_NAME = "FieldName";
    public static final String FIELD_ID = "FieldID";
    public static final String FIELD_TYPE = "FieldType";
    public static final String ATTACHMENT_FIELD_NAME = "AssociatedAttachmentField";
    public static final String RELATIONSHIP_FIELD_NAME = "RelationshipField";
    public static final String REFERENCED_FIELD_NAME = "ReferencedField";

    /**
     * Names of properties read from the connector Thing.
     */
    public static final String SUPER_USERS = "superUsers";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String USE_SSL = "useSSL";
    public static final String HOSTNAME = "hostname";
    public static final String PORT = "port";
    public static final String SESSION_RELEASE_TIMEOUT = "sessionReleaseTimeout";

    /**
     * API version passed into every ConnectionSettings this class creates.
     */
    public static final int API_MAJOR_VERSION = 4;
    public static final int API_MINOR_VERSION = 13;
    /**
     * Field type value that processFields checks for a text field able to carry rich content.
     */
    public static final String LONG_TEXT_TYPE = "longtext";

    /**
     * Prefix of the column that holds an FVA field's relationship field name in a field listing
     * row; the backedBy value is appended to it.
     */
    public static final String FVA_RELATIONSHIP_PREFIX = "INTERNAL_RELATIONSHIP_FIELD_FOR_FVA_FIELD_";

    private final String connectorName;
    /**
     * Field ID to field name. Only the Fields table fills it, so the later subset tables never
     * change it.
     */
    private Map<Integer, String> idFieldMap = Collections.emptyMap();
    /**
     * Field name to Field. Entries built from the Fields table may be replaced by a more specific
     * subclass in the later passes of updateMaps.
     */
    private Map<String, Field> fieldMap = Collections.emptyMap();
    /**
     * Names of fields whose type is attachment; null until updateMaps first runs.
     */
    private InfoTable attachmentFieldsNames;

    public ConnectorConfiguration(String connectorName) {
        this.connectorName = connectorName;
    }

    public String getConnectorName() {
        return connectorName;
    }

    /**
     * Returns null rather than failing for a name that is not in the map.
     */
    public Integer getFieldID(String fieldName) {
        Field field = getField(fieldName);

        if (field != null) {
            return field.getId();
        } else {
            return null;
        }
    }

    public Field getField(String name) {
        return fieldMap.get(name);
    }

    /**
     * The int is boxed to match the Integer keys, and an unknown ID gives null.
     */
    public String getFieldName(int fieldID) {
         return idFieldMap.get(fieldID);
    }

    /**
     * An unknown ID gives a null name, and the name lookup then also yields null.
     */
    public Field getField(int fieldID) {
        String fieldName = getFieldName(fieldID);
        return getField(fieldName);
    }

    /**
     * Returns null both when the name is unknown and when the field is not an FVAField.
     */
    public FVAField getFVAField(String fieldName) {
        Field field = fieldMap.get(fieldName);

        if (field instanceof FVAField) {
            return (FVAField) field;
        }

        return null;
    }

    /**
     *
     * Retrives the username which should be used for updating this connector and its affected items.
     *
     * @param effectiveUser user's impersonal account
     *
     * @return effectiveUser if the current user is a super user, otherwise the current user
     *
     * @throws Exception in case of an error
     */
    public String getUserName(String effectiveUser) throws Exception {
        // Without an effective user, the caller's own name is returned and the superUsers property
        // is never read.
        String currentUser = ThingWorxUtils.getCurrentUser();

        if (effectiveUser == null) {
            return currentUser;
        }

        // Naming an effective user requires a non-empty superUsers table on the connector Thing,
        // otherwise MisconfiguredThingException is thrown.
        InfoTable superUsers = TWXThingUtils.getInfoTableProperty(TWXThingUtils.getThing(connectorName, true), SUPER_USERS);
        if ((superUsers == null) || (superUsers.getRowCount().intValue() == 0)) {
            throw new MisconfiguredThingException( "The super users must be configured when specifying the effective user" );
        }

        // The current user must match a User column value exactly, since String.equals is
        // case-sensitive. If no row matches, the loop falls through to IllegalArgumentException.
        for (ValueCollection row : superUsers.getRows()) {
            if (currentUser.equals(row.getStringValue("User"))) {
                return effectiveUser;
            }
        }
        throw new IllegalArgumentException("User " + currentUser + " is not allowed to set the effective user");
    }

    /**
     * Rebuilds all lookup state from the configuration tables. The Fields table must be read
     * first, because the later passes fetch each field's ID and name from the map it fills. A date
     * type becomes a DateField and any other type a plain Field, and attachment fields are also
     * recorded by name. Each subset table replaces the map entry under the same name, so
     * idFieldMap still points at the replaced entry.
     */
    public void updateMaps(ConfigurationTableCollection configTables) {
        idFieldMap = new HashMap<>();
        fieldMap = new HashMap<>();
        attachmentFieldsNames = TWXInfoTableUtils.createGenericStringList();
        configTables
                .getConfigurationTable(FIELDS_TABLE_NAME)
                .getRows()
                .forEach(row -> {
                    String fieldName = row.getStringValue(FIELD_NAME);
                    Integer fieldID = (Integer) row.getValue(FIELD_ID);
                    String fieldType = row.getStringValue(FIELD_TYPE);

                    Field field;

                    if ("date".equals(fieldType)) {
                        field = new DateField(fieldID, fieldName);
                    } else {
                        field = new Field(fieldID, fieldName, fieldType);
                    }

                    if( fieldType.equals("attachment") ) {
                        TWXInfoTableUtils.addGenericStringListValues(attachmentFieldsNames, fieldName);
                    }

                    fieldMap.put(fieldName, field);
                    idFieldMap.put(fieldID, fieldName);
                });

        // Date-only rows turn the entry built above (a DateField for date types) into a
        // DateOnlyField with the same ID and name.
        configTables
                .getConfigurationTable(DATE_ONLY_FIELDS_TABLE_NAME)
                .getRows()
                .forEach(row -> {
                    Field field = getField(row.getStringValue(FIELD_NAME));
                    DateOnlyField dateOnlyField = new DateOnlyField(field.getId(), field.getName());
                    fieldMap.put(field.getName(), dateOnlyField);
                });

        // Rich-text rows link the field to its associated attachment Field, which is looked up by
        // name in the map filled above.
        configTables
                .getConfigurationTable(RICH_TEXT_FIELDS_TABLE_NAME)
                .getRows()
                .forEach(row -> {
                    String fieldName = row.getStringValue(FIELD_NAME);
                    Field field = getField(fieldName);
                    Field attachmentField = getField(row.getStringValue(ATTACHMENT_FIELD_NAME));
                    RichTextField richTextField = new RichTextField(field.getId(), field.getName(), attachmentField);
                    fieldMap.put(fieldName, richTextField);
                });

        // FVA rows run last and link the field to its relationship and referenced Fields, both
        // resolved by name through the map filled above.
        configTables
                .getConfigurationTable(FVA_FIELDS_TABLE_NAME)
                .getRows()
                .forEach(row -> {
                    String fieldName = row.getStringValue(FIELD_NAME);
                    String relationshipFieldName = row.getStringValue(RELATIONSHIP_FIELD_NAME);
                    String referencedFieldName = row.getStringValue(REFERENCED_FIELD_NAME);
                    Field fvaField = fieldMap.get(fieldName);
                    Field relationshipField = getField(relationshipFieldName);
                    Field referencedField = getField(referencedFieldName);
                    fieldMap.put(fieldName, new FVAField(fvaField.getId(), fieldName, relationshipField, referencedField));
                });
    }

    /**
     * Clears all four tables before refilling them from the fields listing, so entries for fields
     * no longer listed disappear. The in-memory maps are not touched here and keep their old
     * contents until updateMaps runs.
     */
    public void updateConfigurationTables( InfoTable fields, ConfigurationTableCollection configTables ) throws Exception {
        ConfigurationTable dateOnlyFieldsTable = configTables.getConfigurationTable( DATE_ONLY_FIELDS_TABLE_NAME );
        dateOnlyFieldsTable.removeAllRows();
        ConfigurationTable fvaFieldsTable = configTables.getConfigurationTable( FVA_FIELDS_TABLE_NAME );
        fvaFieldsTable.removeAllRows();
        ConfigurationTable richTextFieldsTable = configTables.getConfigurationTable( RICH_TEXT_FIELDS_TABLE_NAME );
        richTextFieldsTable.removeAllRows();
        ConfigurationTable fieldsTable = configTables.getConfigurationTable( FIELDS_TABLE_NAME );
        fieldsTable.removeAllRows();
        processFields(fields, dateOnlyFieldsTable, fvaFieldsTable, richTextFieldsTable, fieldsTable);
    }

    /**
     * Walks the listing by index, reading name, id and type from each row. Every field gets a
     * Fields row, and its type decides whether it also lands in a subset table.
     */
    private static void processFields(
            InfoTable fields
            , ConfigurationTable dateOnlyFieldsTable, ConfigurationTable fvaFieldsTable, ConfigurationTable richTextFieldsTable, ConfigurationTable fieldsTable) throws Exception {
                int numFields = fields.getLength();
                for (int i = 0; i < numFields; i++) {
                    ValueCollection row = fields.getRow(i);
                    String fieldName = row.getStringValue("name");
                    Integer fieldID = (Integer) row.getValue("id");
                    String type = row.getStringValue("type");

                    addFieldTableRow(fieldsTable, fieldName, type, fieldID);

                    switch (type) {
                        case LONG_TEXT_TYPE:
                            // RICH TEXT FIELD
                            Boolean hasRichText = (Boolean) row.getValue("richContent");
                            // Only a longtext field whose richContent flag is true counts as rich
                            // text, and its defaultAttachmentField is stored as the associated
                            // attachment field.
                            if ((hasRichText != null) && hasRichText) {
                                String associatedAttachmentField =
                                    row.getStringValue("defaultAttachmentField");
                                addRichTextFieldTableRow(richTextFieldsTable, fieldName, associatedAttachmentField);
                            }
                            break;
                        case "date":
                            // DATE ONLY FIELD
                            Boolean hasTime = (Boolean) row.getValue("showDateTime");
                            // A date field counts as date-only unless showDateTime is true, so a
                            // missing flag is treated as false.
                            if ((hasTime == null) || !hasTime) {
                                addDateOnlyFieldTableRow(dateOnlyFieldsTable, fieldName);
                            }
                            break;
                        case "fva":
                            // FVA FIELD
                            String referencedField = row.getStringValue("backedBy");
                            // The relationship field name sits in a column named after the
                            // referenced field: for backedBy Title it is read from
                            // INTERNAL_RELATIONSHIP_FIELD_FOR_FVA_FIELD_Title.
                            String relationshipField = row.getStringValue(FVA_RELATIONSHIP_PREFIX + referencedField);
                            addFVATableRow(fvaFieldsTable, fieldName, relationshipField, referencedField);
                            break;
                        default:
                            break;
                    }
                }
    }

    /**
     * Writes one row per field with its name, ID and type, from which updateMaps later rebuilds
     * the Field objects.
     */
    private static void addFieldTableRow(ConfigurationTable fieldsTable, String fieldName, String type, Integer fieldID)
            throws Exception {
        ValueCollection entry = new ValueCollection();
        entry.SetStringValue(FIELD_NAME, fieldName);
        entry.SetIntegerValue(FIELD_ID, fieldID);
        entry.SetStringValue(FIELD_TYPE, type);
        fieldsTable.addRow( entry );
    }

    /**
     * Only the name is stored; updateMaps takes the ID from the Fields table.
     */
    private static void addDateOnlyFieldTableRow(ConfigurationTable dateOnlyFieldsTable, String fieldName) throws Exception {
        ValueCollection entry = new ValueCollection();
        entry.SetStringValue(FIELD_NAME, fieldName);
        dateOnlyFieldsTable.addRow(entry);
    }

    private static void addFVATableRow(ConfigurationTable fvaTable, String fvaFieldName, String relationshipField, String referencedField) throws Exception {
        ValueCollection row = new ValueCollection();
        row.SetStringValue(FIELD_NAME, fvaFieldName);
        row.SetStringValue(RELATIONSHIP_FIELD_NAME, relationshipField);
        row.SetStringValue(REFERENCED_FIELD_NAME, referencedField);
        fvaTable.addRow( row );
    }

    private static void addRichTextFieldTableRow(ConfigurationTable richTextTable, String fieldName, String attachmentFieldName) throws Exception {
        ValueCollection entry = new ValueCollection();
        entry.SetStringValue(FIELD_NAME, fieldName);
        entry.SetStringValue(ATTACHMENT_FIELD_NAME, attachmentFieldName);
        richTextTable.addRow( entry );
    }

    /**
     * Builds a new ConnectionSettings from the connector Thing's current properties on every call,
     * so property edits take effect on the next call. Server-side integration is always on, and
     * the API version comes from the constants above.
     */
    @Override
    public ConnectionSettings getConnectionSettings() throws Exception {
        Thing currentThing = TWXThingUtils.getThing( connectorName, true );
        String username = TWXThingUtils.getStringProperty( currentThing, USERNAME );
        String password = TWXThingUtils.getStringProperty( currentThing, PASSWORD );
        boolean useServerSideIntegration = true;
        String hostname = TWXThingUtils.getStringProperty( currentThing, HOSTNAME );
        int port = TWXThingUtils.getIntegerProperty( currentThing, PORT );
        int sessionReleaseTimeout = TWXThingUtils.getIntegerProperty( currentThing, SESSION_RELEASE_TIMEOUT );
        final boolean useSSL = TWXThingUtils.getBooleanProperty( currentThing, USE_SSL );

        return new ConnectionSettings(
                username
                , password
                , API_MAJOR_VERSION
                , API_MINOR_VERSION
                , useServerSideIntegration
                , hostname
                , port
                , sessionReleaseTimeout
                , useSSL
        );
    }

    /**
     * Returns the list filled by the latest updateMaps call, null before the first call, and
     * returns the field itself rather than a copy.
     */
    InfoTable getAttachmentFieldsNames() {
        return attachmentFieldsNames;
    }
}

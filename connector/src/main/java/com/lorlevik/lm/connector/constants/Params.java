/*
 * Describes each service parameter as a nested class of three string constants: the parameter key
 * (NAME), its help text (DESCRIPTION) and a base type name (BASETYPE). Keeping the three together
 * lets callers declare a parameter and look up its key from one place. Base types are plain
 * strings such as STRING, INTEGER, BOOLEAN, DATETIME, QUERY, DATASHAPENAME and INFOTABLE.
 * Parameters that carry lists or rows of values use INFOTABLE, and single scalar values use the
 * scalar names.
 */
package com.lorlevik.lm.connector.constants;

/**
 * 
 * Represents parameters used by the ILM Connector
 * 
 *
 */
public class Params {
    
    public static final class ItemId {
        public static final String NAME = "itemId";
        public static final String DESCRIPTION = "The item ID";
        public static final String BASETYPE = "STRING";
    }
    
    /**
     * List form of ItemId: the same IDs arrive as rows of an INFOTABLE rather than as one STRING.
     */
    public static final class ItemIds {
        public static final String NAME = "itemIds";
        public static final String DESCRIPTION = "A list of Item IDs";
        public static final String BASETYPE = "INFOTABLE";
    }
    
    public static final class QueryName {
        public static final String NAME = "queryName";
        public static final String DESCRIPTION = "The name of the Integrity query";
        public static final String BASETYPE = "STRING";
    }
    
    /**
     * Its NAME equals Options.QUERY_DEFINITION. Per its own description, QueryDataShape must also
     * be given whenever this parameter is set.
     */
    public static final class QueryDefinition {
        public static final String NAME = "queryDefinition";
        public static final String DESCRIPTION = "Thingworx query definition as JSONObject";
        public static final String BASETYPE = "QUERY";
    }
    
    public static final class QueryDataShape {
        public static final String NAME = "queryDataShape";
        public static final String DESCRIPTION = "The data shape of the queryDefinition.  This parameter must be specified if queryDefinition is specified";
        public static final String BASETYPE = "INFOTABLE";
    }
    
    /**
     * Alternative to DataShapeName: a sample table whose shape stands in for naming the shape
     * directly.
     */
    public static final class DataShape {
        public static final String NAME = "dataShape";
        public static final String DESCRIPTION = "Data shape passed on InfoTable.  Providing a sample InfoTable is an alternative to specifying the dataShapeName";
        public static final String BASETYPE = "INFOTABLE";
    }
    
    public static final class DataShapeName {
        public static final String NAME = "dataShapeName";
        public static final String DESCRIPTION = "The data shape to use.  This controls which fields will be retrieved";
        public static final String BASETYPE = "DATASHAPENAME";
    }
    
    /**
     * Rows of this table are extra command options, such as showXHTML, which is not one of the
     * fixed names in Options.
     */
    public static final class AdditionalOptions {
        public static final String NAME = "additionalOptions";
        public static final String DESCRIPTION = "A list of additional options to be added to the command (eg. showXHTML)";
        public static final String BASETYPE = "INFOTABLE";
    }
    
    /**
     * Pairs with AsOfLabel, which its description offers as the other way to choose the historical
     * point.
     */
    public static final class AsOfDate {
        public static final String NAME = "asOfDate";
        public static final String DESCRIPTION = "As-of date for getting historical field values as of this date";
        public static final String BASETYPE = "DATETIME";
    }
    
    public static final class AsOfLabel {
        public static final String NAME = "asOfLabel";
        public static final String DESCRIPTION = "As-of label for getting historical field values as of this label.  This is an alternative to asOfDate";
        public static final String BASETYPE = "STRING";
    }
    
    // Editing Parameters
    public static final class FieldValues {
        public static final String NAME = "fieldValues";
        public static final String DESCRIPTION = "The fields that will be set to specified values.  The field values should be in the first row of the InfoTable.  " + 
            "Multi-valued fields can either be set by providing a properly formated String or as a list of values as an InfoTable that uses the GenericStringList data shape";
        public static final String BASETYPE = "INFOTABLE";
    }
    
    /**
     * FieldValues sets values outright. This class and RemovedFieldValues instead add or remove
     * entries, and only on multi-valued fields of the listed kinds.
     */
    public static final class AddedFieldValues {
        public static final String NAME = "addedFieldValues";
        public static final String DESCRIPTION = "Additional values to be added to multi-valued fields of type Pick, User, Group, IBPL, or Relationship";
        public static final String BASETYPE = "INFOTABLE";        
    }
    
    public static final class RemovedFieldValues {
        public static final String NAME = "removedFieldValues";
        public static final String DESCRIPTION = "Values to be removed from multi-valued fields of type Pick, User, Group, IBPL, or Relationship";
        public static final String BASETYPE = "INFOTABLE";
    }
    
    public static final class TypeName {
        public static final String NAME = "typeName";
        public static final String DESCRIPTION = "The name of the type";
        public static final String BASETYPE = "STRING";
    }
    
    /**
     * List form of TypeName, passed as an INFOTABLE in the same way that ItemIds relates to
     * ItemId.
     */
    public static final class TypeNames {
        public static final String NAME = "typeNames";
        public static final String DESCRIPTION = "List of type names";
        public static final String BASETYPE = "INFOTABLE";
    }
    
    /**
     * Typed INTEGER, unlike the STRING ItemId. Its NAME equals Options.PARENT_ID, and
     * InsertLocation places the new node relative to this parent.
     */
    public static final class ParentId {
        public static final String NAME = "parentId";
        public static final String DESCRIPTION = "The parent of the newly created node";
        public static final String BASETYPE = "INTEGER";
    }
    
    /**
     * NAME equals Options.INSERT_LOCATION. The before and after forms embed a node id after the
     * colon, and omitting the value means last.
     */
    public static final class InsertLocation {
        public static final String NAME = "insertLocation";
        public static final String DESCRIPTION = "The insert location under the parent: first, last, before:id, after:id, default last.";
        public static final String BASETYPE = "STRING";
    }
    
    public static final class UsePlainText {
        public static final String NAME = "usePlainText";
        public static final String DESCRIPTION = "Controls whether rich text fields should be retrieved as plain text";
        public static final String BASETYPE = "BOOLEAN";
    }
    
    public static final class FieldName {
        public static final String NAME = "fieldName";
        public static final String DESCRIPTION = "The field name";
        public static final String BASETYPE = "STRING";
    }
    
    public static final class FieldNames {
        public static final String NAME = "fieldNames";
        public static final String DESCRIPTION = "A list of field names";
        public static final String BASETYPE = "INFOTABLE";
    }
    
    /**
     * Typed INTEGER, so it can also carry the negative ids that SystemFields assigns to built-in
     * fields, for example -5 for ID.
     */
    public static final class FieldID {
        public static final String NAME = "fieldID";
        public static final String DESCRIPTION = "The Integrity field ID";
        public static final String BASETYPE = "INTEGER";
    }
    
    public static final class RelationshipFields {
        public static final String NAME = "relationshipFields";
        public static final String DESCRIPTION = "A list of relationship fields to expand";
        public static final String BASETYPE = "INFOTABLE";
    }
    
    public static final class ShowExpandLevel {
        public static final String NAME = "showExpandLevel";
        public static final String DESCRIPTION = "Controls whether to show the expand level of items";
        public static final String BASETYPE = "BOOLEAN";
    }
    
    // View Attachment Content Parameters
    public static final class Path {
        public static final String NAME = "path";
        public static final String DESCRIPTION = "The relative path of the file under Thingworx file repository";
        public static final String BASETYPE = "STRING";
    }
    
    // Create Attachment Content Parameters
    public static final class FileName {
        /**
         * FileName and Summary correspond to the FILE_NAME and SUMMARY columns of the Attachment
         * data shape, but NAME here is camel-case ("fileName") where the column name is
         * capitalised ("FileName").
         */
        public static final String NAME = "fileName";
        public static final String DESCRIPTION = "The name of the attached file";
        public static final String BASETYPE = "STRING";
    }
    
    public static final class Summary {
        public static final String NAME = "summary";
        public static final String DESCRIPTION = "The summary";
        public static final String BASETYPE = "STRING";
    }
    
    public static final class MediaEntityName {
        public static final String NAME = "mediaEntityName";
        public static final String DESCRIPTION = "The name of of the media entity";
        public static final String BASETYPE = "STRING";
    }
    
    /**
     * A single STRING, so one user name is given per call rather than a list.
     */
    public static final class EffectiveUser {
    	public static final String NAME = "effectiveUser";
    	public static final String DESCRIPTION = "The effective user that is performing this operation";
    	public static final String BASETYPE = "STRING";
    }


}

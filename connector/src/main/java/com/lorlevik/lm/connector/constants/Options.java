package com.lorlevik.lm.connector.constants;

/**
 * 
 * Represents options used by the ILM Connector
 *
 */
public class Options {
    
    /**
     * Holds option name constants only and is never instantiated. Values are case-sensitive and
     * mix styles: "noconfirm" is all lowercase, while "noconfirmRQ" and "batchEdit" are camel
     * case, so copy a value exactly rather than normalising it. Some values equal parameter names
     * in Params, such as "queryDefinition", "parentId" and "insertLocation".
     */
    private Options() {
        
    }
    
    /** Batch mode */
    public static final String BATCH = "batch";
    
    /** Batch edit */
    public static final String BATCH_EDIT = "batchEdit";
    
    /** Query Definition */
    public static final String QUERY_DEFINITION = "queryDefinition";
    
    /** Query */
    public static final String QUERY = "query";
    
    /** Type */
    public static final String TYPE = "type";
    
    /** Parent ID */
    public static final String PARENT_ID = "parentId";
    
    /** Insert Location */
    public static final String INSERT_LOCATION = "insertLocation";
    
    /** noConfirm */
    public static final String NO_CONFIRM = "noconfirm";
    
    /** noconfirmRQ */
    public static final String NO_CONFIRM_RQ = "noconfirmRQ";
    
    /** Expand Level */
    public static final String EXPAND_LEVEL = "expandLevel";
    
    /** Issue */
    public static final String ISSUE = "issue";
    
    /** Output File */
    public static final String OUTPUT_FILE = "outputFile";
    
    /** Field */
    public static final String FIELD = "field";
    
    /** Fields */
    public static final String FIELDS = "fields";
    
    /** Show Attachment Details */
    public static final String SHOW_ATTACHMENT_DETAILS = "showAttachmentDetails";
    
    /** As Of */
    public static final String AS_OF = "asOf";
    
    /** Rich Content Field */
    public static final String RICH_CONTENT_FIELD = "richContentField";
    
    /** Add Field Values */
    public static final String ADD_FIELD_VALUES = "addFieldValues";
    
    /** Remove Field Values */
    public static final String REMOVE_FIELD_VALUES = "removeFieldValues";
    
    /** Add Attachment */
    public static final String ADD_ATTACHMENT = "addAttachment";
    
    /** Update Attachment */
    public static final String UPDATE_ATTACHMENT = "updateAttachment";
    
    /** Remove Attachment */
    public static final String REMOVE_ATTACHMENT = "removeAttachment";
    
    /** New Item Type */
    public static final String NEW_ITEM_TYPE = "newItemType";

}

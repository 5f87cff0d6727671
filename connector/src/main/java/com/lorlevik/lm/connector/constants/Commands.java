package com.lorlevik.lm.connector.constants;

/**
 * 
 * Represents constants and information related to Integrity Commands.
 * 
 *
 */
public class Commands {
    
    /**
     * No instances are made; the class only holds command name constants. Each value is the
     * literal lowercase command name, such as "editissue" or "viewsegment". A constant may be
     * renamed freely, but changing its value changes which command is named. The groups below
     * (editing, navigation, status, viewing) only sort the constants and carry no meaning in code.
     */
    private Commands() {
        
    }
    
    /** ********************************************************************************
     * 
     * Editing Commands
     * 
     */
    
    /** Edit Issue(s) */
    public static final String EDIT_ISSUE = "editissue";
    
    /** Issues */
    public static final String ISSUES = "issues";
    
    /** Create an Issue */
    public static final String CREATE_ISSUE = "createissue";
    /** Create a node in a document */
    public static final String CREATE_CONTENT = "createcontent";
    /** Create a document */
    public static final String CREATE_SEGMENT = "createsegment";
    /** Remove Content */
    public static final String REMOVE_CONTENT = "removecontent";
    /** Delete Item(s) */
    public static final String DELETE_ISSUE = "deleteissue";
    
    /** ********************************************************************************
     * 
     * Navigation Commands
     * 
     */
    
    /** Gets a list of queries */
    public static final String QUERIES = "queries";
    
    
    /** ********************************************************************************
     * 
     * Status and Information Commands
     * 
     */
    
    /** Gets the connection from the client to the server */
    public static final String CONNECT = "connect";
    /** Gets type information from the Integrity Project */
    public static final String TYPES = "types";
    /** Gets field information from the Integrity Project */
    public static final String FIELDS = "fields";
    /** Gets relationship information from the Integrity Project */
    public static final String RELATIONSHIPS = "relationships";
    

    /** ********************************************************************************
     * 
     * Viewing Commands
     * 
     */
    
    /** Gets the elements from the content */
    public static final String VIEW_SEGMENT = "viewsegment";
    /** Extract an attachment */
    public static final String EXTRACT_ATTACHMENTS = "extractattachments";
    /** Gets an Issue */
    public static final String VIEW_ISSUE = "viewissue";
    /** Gets a list of the constrains for the specified item */
    public static final String ITEM_CONSTRAINTS = "itemconstraints";
    
}

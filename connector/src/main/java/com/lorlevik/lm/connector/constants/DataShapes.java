/*
 * Gives the names of data shapes and of their columns as nested constant classes. Each shape class
 * pairs a NAME with a Fields class, so code that builds or reads rows of a shape uses one shared
 * spelling for the shape and for every column.
 */
package com.lorlevik.lm.connector.constants;

/**
 * 
 * Represents Data Shapes used by the ALM Connector
 * 
 *
 */
public class DataShapes {
    
    public static final class Attachment {
        public static final String NAME = "PTC.ALM.ILM.CONNECTOR.Attachment";
        
        public static final class Fields {
            public static final String CHECKSUM = "Checksum";
            public static final String CONTENT_TYPE = "ContentType";
            public static final String CREATED_BY = "CreatedBy";
            public static final String DATE_ADDED = "DateAdded";
            public static final String FIELD_NAME = "FieldName";
            public static final String FILE_NAME = "FileName";
            public static final String FILE_SIZE = "FileSize";
            public static final String ITEM_ID = "ItemId";
            public static final String SUMMARY = "Summary";
        }
    }
    
    public static final class User {
        public static final String NAME = "PTC.IntegrityLM.User";
        
        public static final class Fields {
            public static final String USER = "User";
        }
    }
    
    /**
     * Single-column list shape whose only column is item. The fieldValues parameter description in
     * Params names this shape for passing a multi-valued field as a list of values instead of one
     * formatted string.
     */
    public static final class GenericStringList {
        public static final String NAME = "GenericStringList";
        
        public static final class Fields {
            public static final String ITEM = "item";
        }
    }

}

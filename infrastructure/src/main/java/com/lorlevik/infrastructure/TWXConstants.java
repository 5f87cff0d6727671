package com.lorlevik.infrastructure;

/**
 * Common Constants
 */
public class TWXConstants {

    /**
     * Holds constants only, so it is never instantiated.
     */
    private TWXConstants() {
    }

    // Field names

    /**
     * Common field names
     */
    public static final class Fields {

        /**
         * Default "Result" field.
         */
        public static final String RESULT = "result";

        /**
         * Default "Name" field.
         */
        public static final String NAME = "name";

    }

    // base type names

    /**
     * Base type names, as enumerated in the com.thingworx.types.BaseTypes enum.
     */
    public static final class BaseTypes {

        /**
         * Each value is spelled like the enum constant name, without underscores, so a Java
         * constant name can differ from its string: DATE_TIME is "DATETIME".
         */
        public static final String BASETYPENAME = "BASETYPENAME";

        public static final String BLOB = "BLOB";

        public static final String BOOLEAN = "BOOLEAN";

        public static final String DASHBOARD_NAME = "DASHBOARDNAME";

        public static final String DATA_SHAPE_NAME = "DATASHAPENAME";

        public static final String DATE_TIME = "DATETIME";

        public static final String GUID = "GUID";

        public static final String GROUP_NAME = "GROUPNAME";

        public static final String HTML = "HTML";

        public static final String HYPERLINK = "HYPERLINK";

        public static final String IMAGE = "IMAGE";

        public static final String IMAGE_LINK = "IMAGELINK";

        public static final String INFOTABLE = "INFOTABLE";

        public static final String INTEGER = "INTEGER";

        public static final String LONG = "LONG";

        public static final String JSON = "JSON";

        public static final String LOCATION = "LOCATION";

        public static final String MASHUP_NAME = "MASHUPNAME";

        public static final String MENU_NAME = "MENUNAME";

        public static final String NUMBER = "NUMBER";

        public static final String NOTHING = "NOTHING";

        public static final String PASSWORD = "PASSWORD";

        public static final String QUERY = "QUERY";

        public static final String SCHEDULE = "SCHEDULE";

        public static final String STRING = "STRING";

        public static final String TAGS = "TAGS";

        public static final String TEXT = "TEXT";

        public static final String THING_NAME = "THINGNAME";

        public static final String THING_SHAPE_NAME = "THINGSHAPENAME";

        public static final String THING_TEMPLATE_NAME = "THINGTEMPLATENAME";

        public static final String USERNAME = "USERNAME";

        public static final String XML = "XML";

    }

    /**
     * String constants used to define specific aspects for fields in field definitions.
     */
    public static final class Aspects {
        
        /**
         * The name of the aspect that holds a data shape name.
         */
        public static final String DATA_SHAPE_NAME = "dataShape";
        
        /**
         * The name of the boolean aspect that defines whether or not this field is required to have a value.
         */
        public static final String REQUIRED = "required:";

        /**
         * The name of the boolean aspect that defines whether or not this field's value should persist.
         */
        public static final String IS_PERSISTENT = "isPersistent:";

        /**
         * The name of the boolean aspect that defines whether or not this field can be edited.
         */
        public static final String IS_READ_ONLY = "isReadOnly:";

        /**
         * The name of the aspect that defines the field's default value.
         */
        public static final String DEFAULT_VALUE = "defaultValue:";

        /**
         * The name of the property's minimum value in numeric fields.
         */
        public static final String MIN_VALUE = "minValue:";

        /**
         * The name of the boolean aspect that defines whether or not this field defines the primary key(s) for the entity.
         */
        public static final String IS_PRIMARY_KEY = "isPrimaryKey:";

        /**
         * Default common aspect names. 
         */
        public static final String DATA_SHAPE = "dataShape:";

        /**
         * Default common aspect names. 
         */
        public static final String THING_TEMPLATE = "thingTemplate:";

    }

}

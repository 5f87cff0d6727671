package com.lorlevik.lm.connector.field;

/**
 * 
 * Represents a simple field
 * 
 *
 */
public class Field {
	
	/** Integer Type */
	public static final String INTEGER_TYPE = "integer";
	
	/** Float Type */
	public static final String FLOAT_TYPE = "float";
	
	/** Relationship Type */
	public static final String RELATIONSHIP_TYPE = "relationship";
	
	/** Long Text Type */
	public static final String LONGTEXT_TYPE = "longtext";
	
	/** Short Text Type */
	public static final String SHORTTEXT_TYPE = "shorttext";
	
	/** Attachment Type */
	public static final String ATTACHMENT_TYPE = "attachment";

	/** Boolean Type */
	public static final String BOOLEAN_TYPE = "logical";
	
	/** Project type */
	public static final String PROJECT_TYPE = "project";
	
	/** FVA Type */
	public static final String FVA_TYPE = "fva";
	
	/** Date Only Type */
	public static final String DATE_ONLY_TYPE = "DateOnly";
	
	/** Date Type */
	public static final String DATE_TYPE = "date";
	
	/** Rich Text Type */
	public static final String RICH_TEXT_TYPE = "RichText";

	/** Pick Type */
	public static final String PICK_TYPE = "pick";
	
	/** State Type */
	public static final String STATE_TYPE = "state";

	/** Range Type */
	public static final String RANGE_TYPE = "range";
	
	/** Phase Type */
	public static final String PHASE_TYPE = "phase";

	/** User Type */
	public static final String USER_TYPE = "user";
	
	/** Group Type */
	public static final String GROUP_TYPE = "group";
	
	/** Type Type */
	public static final String TYPE_TYPE = "type";

	/**
	 * type is the raw type. Subclasses override getEffectiveType, and every is...Type check below
	 * reads the effective one.
	 */
	private final int id;
	private final String type;
	private final String fieldName;
	
	public Field(int id, String name, String type) {
		this.id = id;
		this.fieldName = name;
		this.type = type;
	}
	
	public int getId() {
		return id;
	}
	
	public String getType() {
		return type;
	}
	
	public String getName() {
		return fieldName;
	}
	
	public String getEffectiveName() {
		return formatFieldName(fieldName);
	}
	
	public String getEffectiveType() {
		return type;
	}
	
	/**
	 * Identity here. Taking the name as an argument lets FVAField apply another field's format to
	 * its own name.
	 */
	public String formatFieldName(String fieldName) {
		return fieldName;
	}
	
	/**
	 * 
	 * Returns true if the effective field type is a numeric type.
	 * 
	 */
	public boolean isNumericFieldType() {
		// An FVA field counts as numeric when the field it references is integer or float.
		String effectiveType = getEffectiveType();
		return INTEGER_TYPE.equals(effectiveType) || FLOAT_TYPE.equals(effectiveType);
	}
	
	public boolean isRelationshipFieldType() {
		return RELATIONSHIP_TYPE.equals(getEffectiveType());
	}

	/**
	 * A RichTextField's raw type is longtext, but it matches here through its effective type
	 * RichText.
	 */
	public boolean isTextType() {
		String effectiveType = getEffectiveType();
		return LONGTEXT_TYPE.equals(effectiveType) || SHORTTEXT_TYPE.equals(effectiveType) || RICH_TEXT_TYPE.equals(effectiveType);
	}
	
	public boolean isAttachmentType() {
		return ATTACHMENT_TYPE.equals(getEffectiveType());
	}
	
	public boolean isDateType() {
		String effectiveType = getEffectiveType();
		return DATE_TYPE.equals(effectiveType) || DATE_ONLY_TYPE.equals(effectiveType);
	}
	
	public boolean isEqualsOnlyQueryType() {
		String effectiveType = getEffectiveType();
		return PICK_TYPE.equals(effectiveType) ||
			STATE_TYPE.equals(effectiveType) ||
			RANGE_TYPE.equals(effectiveType) ||
			PHASE_TYPE.equals(effectiveType) ||
			USER_TYPE.equals(effectiveType) ||
			GROUP_TYPE.equals(effectiveType) ||
			BOOLEAN_TYPE.equals(effectiveType) ||
			TYPE_TYPE.equals(effectiveType) ||
			PROJECT_TYPE.equals(effectiveType);
				
	}

	/**
	 * 
	 * Returns true if the comma character is in the field value
	 * 
	 */
	public static boolean isFieldValueMultiValued(String fieldValue) {
		// Null gives false, and "a,b" gives true. Any comma counts, so a single value that
		// contains one also reads as multi-valued.
		return fieldValue != null && fieldValue.contains(",");
	}

}

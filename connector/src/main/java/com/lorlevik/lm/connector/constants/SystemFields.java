package com.lorlevik.lm.connector.constants;

/**
 * 
 * Defines System Fields present in the Integrity Lifecycle Manager
 *
 */
public class SystemFields {
	
	/**
	 * Never instantiated. Each constant is a fixed negative field ID, and all are distinct, so
	 * editing a value makes the constant refer to a different system field.
	 */
	private SystemFields() {}

	
	/** Category */
	public static final int CATEGORY = -32;
	
	/** Created by */
	public static final int CREATED_BY = -3;
	
	/** Created date */
	public static final int CREATED_DATE = -1;

	/** Document ID */
	public static final int DOCUMENT_ID = -24;
	
	/** ID */
	public static final int ID = -5;
	
	/** Last Significant Modification Date */
	public static final int LAST_SIGNIFICANT_MODIFICATION_DATE = -43;
	
	/** Modified by */
	public static final int MODIFIED_BY = -4;
	
	/** Modified date */
	public static final int MODIFIED_DATE = -2;
	
	/** Reference Mode */
	public static final int REFERENCE_MODE = -21;
	
	/** Root ID */
	public static final int ROOT_ID = -22;
	
	/** State */
	public static final int STATE = -9;
	
	/** Type */
	public static final int TYPE = -11;
	
}

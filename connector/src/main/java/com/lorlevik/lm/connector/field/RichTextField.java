/*
 * Long-text field that keeps its associated attachment field, reports RichText as its effective
 * type and adds ::rich to its effective name.
 */
package com.lorlevik.lm.connector.field;

/**
 * 
 * Represents a Rich Text Field.
 * 
 *
 */
public class RichTextField extends Field {
	
	private final Field associatedAttachmentField;
	
	public RichTextField(int id, String name, Field associatedAttachmentField) {
		// getType still returns longtext, while the type checks in Field use the RichText
		// effective type.
		super(id, name, Field.LONGTEXT_TYPE);
		this.associatedAttachmentField = associatedAttachmentField;
	}
	
	@Override
	public String getEffectiveType() {
		return RICH_TEXT_TYPE;
	}
	
	public Field getAssociatedAttachmentField() {
		return associatedAttachmentField;
	}
	
	@Override
	public String formatFieldName(String fieldName) {
		return fieldName + "::rich";
	}

}

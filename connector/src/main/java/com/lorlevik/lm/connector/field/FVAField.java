/*
 * Field of the fva type that holds a relationship field and a referenced field. It takes its
 * effective type and its name formatting from the referenced field.
 */
package com.lorlevik.lm.connector.field;

/**
 * 
 * Represents an FVA field.
 * 
 *
 */
public class FVAField extends Field {
	
	private final Field relationshipField;
	private final Field referencedField;

	public FVAField(int id, String fieldName, Field relationshipField, Field referencedField) {
		super(id, fieldName, FVA_TYPE);
		
		this.relationshipField = relationshipField;
		this.referencedField = referencedField;
	}
	
	public Field getRelationshipField() {
		return relationshipField;
	}
	
	public Field getReferencedField() {
		return referencedField;
	}

	/**
	 * A rich-text referenced field therefore yields this field's own name followed by ::rich.
	 */
	@Override
	public String getEffectiveName() {
		return referencedField.formatFieldName(getName());
	}

	@Override
	public String getEffectiveType() {
		return referencedField.getEffectiveType();
	}

}

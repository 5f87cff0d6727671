/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.metadata;

import com.thingworx.metadata.collections.FieldDefinitionCollection;

/** The ordered fields of an info table or data shape. */
public class DataShapeDefinition {
    private final FieldDefinitionCollection fields = new FieldDefinitionCollection();

    public void addFieldDefinition(FieldDefinition field) {
        fields.put(field.getName(), field);
    }

    public FieldDefinitionCollection getFields() {
        return fields;
    }

    public boolean hasField(String name) {
        return fields.containsKey(name);
    }

    public FieldDefinition getFieldDefinition(String name) {
        return fields.get(name);
    }

    /** A deep copy: changing the clone's fields leaves this definition as it is. */
    @Override
    public DataShapeDefinition clone() {
        DataShapeDefinition copy = new DataShapeDefinition();
        fields.values().forEach(field -> copy.addFieldDefinition(field.copy()));
        return copy;
    }
}

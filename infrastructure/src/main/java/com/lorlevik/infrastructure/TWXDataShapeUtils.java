package com.lorlevik.infrastructure;

import com.thingworx.datashape.DataShape;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.collections.FieldDefinitionCollection;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;

import java.util.Map;

public class TWXDataShapeUtils {

    private TWXDataShapeUtils () {}

    /**
     * A non-null defaultDataShape takes precedence and dataShapeName is then ignored. Otherwise
     * the named shape must exist, or an IllegalArgumentException is thrown. The result is a clone,
     * so callers change the clone and not the stored definition.
     */
    public static DataShapeDefinition getDataShapeDefinition(String dataShapeName, InfoTable defaultDataShape) throws Exception {
        
        if (defaultDataShape != null) {
            return defaultDataShape.getDataShape().clone();
        }

        DataShape dataShape = DataShapeManager.getInstance().getEntity(dataShapeName);
        if (dataShape == null) {
            throw new IllegalArgumentException("Data shape " + dataShapeName + " does not exist!");
        }

        return dataShape.getDataShape().clone();

    }

    /**
     * Builds a data shape definition from a list of String fields.
     * @param stringFields String values, one for each field to include in the data shape
     * @return a data shape definition with one STRING field per given name
     */
    public static DataShapeDefinition createDataShapeDefinition(String... stringFields) {
        // Each name becomes a STRING field, in argument order; with no arguments the definition
        // has no fields.
        DataShapeDefinition definition = new DataShapeDefinition();

        for (String field : stringFields) {
            definition.addFieldDefinition(new FieldDefinition(field, BaseTypes.STRING));
        }

        return definition;
    }

    /**
     * Builds a data shape definition from a list of columnNames and arrays of columnTypes.
     * @param columnNames names of the fields to create
     * @param columnTypes a matching list of column types. Lengths must match.
     */
    public static DataShapeDefinition createDataShapeDefinition(String[] columnNames, BaseTypes[] columnTypes) {
        DataShapeDefinition definition = new DataShapeDefinition();
        // The loop is driven by columnNames, so a shorter columnTypes array throws
        // ArrayIndexOutOfBoundsException and extra types are ignored.
        for (int index = 0; index < columnNames.length; index++) {
            definition.addFieldDefinition(new FieldDefinition(columnNames[index], columnTypes[index]));
        }
        return definition;
    }

    /**
     * Adds fields to a data shape definition. The fields must not already exist
     * and must be defined in the given map.
     * 
     * @param shapeDefinition Data shape definition.
     * @param fieldsMap Map of field names to their types. Fields that are
     *            already included in the data shape, and null or empty names, are ignored.
     */
    public static void addFieldsToDataShape(DataShapeDefinition shapeDefinition, Map<String, BaseTypes> fieldsMap) {
        // A field that already exists keeps its current type even if the map gives a different
        // one.
        fieldsMap.keySet().forEach((fieldName) -> {
            if (fieldName != null && !fieldName.isEmpty() && !shapeDefinition.hasField(fieldName)) {
                shapeDefinition.addFieldDefinition(new FieldDefinition(fieldName, fieldsMap.get(fieldName)));
            }
        });
    }

    /**
     * Gets an existing data shape by name.
     * @param dataShapeName
     * @return an instance of the given data shape, or null if the data shape could not be found.
     */
    public static DataShape getDataShape(String dataShapeName, boolean skipPermissionChecks) {
        // getEntityDirect bypasses the current user's permission checks; getEntity applies them.
        return skipPermissionChecks ? DataShapeManager.getInstance().getEntityDirect(dataShapeName) :
            DataShapeManager.getInstance().getEntity(dataShapeName);
    }
    
    /**
     * Removes fields from the given data shape.
     * 
     * @param shapeDefinition Includes the fields. 
     * @param fieldsNames We want removed.
     */
    public static void removeFieldsFromDataShape(DataShapeDefinition shapeDefinition, String... fieldsNames) {
        FieldDefinitionCollection fieldsMap = shapeDefinition.getFields();
        for (String fieldName : fieldsNames) {
            // Names that are not in the definition are passed to remove like any other name.
            fieldsMap.remove(fieldName);
        }
    }
    
    
    /**
     * Get a data shape defined by a field definition aspect. Return null if the field has no dataShape aspect.
     * 
     * @param fieldDefinition
     *            field definition that contains a dataShape aspect that points to an existing data shape.
     * @return A fetched data shape definition, or null if no dataShape aspect is defined.
     */
    public static DataShapeDefinition getDataShapeAspect(FieldDefinition fieldDefinition) throws Exception {
        
        // This reads the "dataShape" aspect, without a trailing colon, which is a different key
        // from Aspects.DATA_SHAPE. If the named shape does not exist, getDataShapeDefinition
        // throws.
        if (fieldDefinition != null && fieldDefinition.getAspects().has(TWXConstants.Aspects.DATA_SHAPE_NAME)) {
            return getDataShapeDefinition(fieldDefinition.getAspects().getAspect(TWXConstants.Aspects.DATA_SHAPE_NAME).getStringValue(), null);
        }
        return null;
    }
    
    /**
     * Get a named field definition from a data shape definition. The name parameter can optionally be case sensitive.
     * When doing case insensitive searches the data shape fields will be iterated.
     * 
     * @param dataShape
     *            definition containing the fieldName.
     * @param fieldName
     *            name of the field to get out of the data shape definition.
     * @param caseMatters
     *            flag to indicate whether or not the fieldName should be processed case sensitive or case
     *            insensitively.
     * @return the {@link FieldDefinition} metadata specified by fieldName, or null if it cant
     *         be found.
     */
    public static FieldDefinition getFieldDefinition(DataShapeDefinition dataShape, String fieldName, boolean caseMatters) {
        
        if (caseMatters) {
            return dataShape.getFieldDefinition(fieldName);
        }
        
        // Returns the first case-insensitive match in the order of the field collection. A null
        // fieldName matches nothing and gives null.
        for (FieldDefinition currentFieldDefinition : dataShape.getFields().values()) {
            if (currentFieldDefinition.getName().equalsIgnoreCase(fieldName)) {
                return currentFieldDefinition;
            }
        }
        
        return null;
    }
    
}

/*
 * Static helpers that copy ThingWorx inputs onto an mks API Command as options and selections, and
 * they keep no state of their own. Field names and values are resolved through a
 * ConnectorConfiguration. setItemFields rewrites data shape names to effective names and adds
 * companion fields, then hands the result to setFields. setFieldValues reads the first row of a
 * value table and sends each value, by its configured type, to a formatter that ends in a field or
 * richContentField option. Each public method only appends to the Command it is given.
 */
package com.lorlevik.lm.connector;

import com.mks.api.Command;
import com.mks.api.Option;
import com.lorlevik.infrastructure.TWXInfoTableUtils;
import com.lorlevik.lm.connector.field.FVAField;
import com.lorlevik.lm.connector.field.Field;
import com.lorlevik.lm.connector.field.RichTextField;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.collections.FieldDefinitionCollection;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.data.queries.Query;
import com.thingworx.types.primitives.DatetimePrimitive;
import com.thingworx.types.primitives.IPrimitiveType;
import com.thingworx.types.primitives.InfoTablePrimitive;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public final class CommandUtils {

    /**
     * Private constructor, since the class only holds static helpers.
     */
    private CommandUtils() {
    }

    /**
     * Each string in the selection list is added to the command as one selection entry.
     */
    public static void setSelection(Command cmd, InfoTable selection) {
        TWXInfoTableUtils.iterateGenericStringList(selection, id -> cmd.addSelection(id));
    }

    /**
     * All field names of the definition go into a single fields option. An empty definition is
     * rejected with IllegalArgumentException, so setItemFields also fails when every input field
     * is filtered out.
     */
    public static void setFields(Command cmd, DataShapeDefinition definition) {
        FieldDefinitionCollection definitions = definition.getFields();

        if (definitions.isEmpty()) {
            throw new IllegalArgumentException("The data shape definition doesn't have any fields!");
        }

        Option fields = new Option("fields");
        definitions.forEach((name, fieldDefinition) -> fields.add(name));
        cmd.addOption(fields);
    }


    /**
     * Builds a new definition and leaves the given one unchanged. Each configured field is renamed
     * to its effective name, except a RichText field when usePlainText is true, which keeps its
     * data shape name. A RichText field also pulls in a companion column when the input definition
     * lacks it: the relationship field (STRING) for an FVAField, otherwise the associated
     * attachment field (INFOTABLE), which relies on the field being a RichTextField. Names not
     * found in the configuration pass through unchanged.
     */
    public static void setItemFields( final Command cmd,
                               final DataShapeDefinition definition,
                               final ConnectorConfiguration config,
                               final boolean usePlainText ) {
        final DataShapeDefinition effectiveDefinition = new DataShapeDefinition();
        definition.getFields()
                .forEach( ( name, fieldDefinition ) -> {
                    Field field = config.getField( name );
                    String effectiveName = name;
                    if( field != null ) {
                        boolean isRichTextField = "RichText".equals( field.getEffectiveType() );
                        if (!isRichTextField || !usePlainText) {
                            effectiveName = field.getEffectiveName();
                        }
                        if (isRichTextField) {
                            if (field instanceof FVAField) {
                                FVAField fvaField = (FVAField) field;
                                String relationshipField = fvaField.getRelationshipField().getName();
                                if (!definition.hasField(relationshipField)) {
                                    effectiveDefinition.addFieldDefinition(new FieldDefinition( relationshipField, BaseTypes.STRING));
                                }
                            }
                            else {
                                RichTextField richTextField = (RichTextField) field;
                                String associatedAttachmentField = richTextField.getAssociatedAttachmentField().getName();
                                if (!definition.hasField(associatedAttachmentField)) {
                                    effectiveDefinition.addFieldDefinition(new FieldDefinition( associatedAttachmentField, BaseTypes.INFOTABLE));
                                }
                            }
                        }
                    }
                    // modelType, segment and parentId are never requested as fields, but any
                    // companion field added above for them still stays in the definition.
                    if (!name.equals("modelType") && !name.equals("segment") && !name.equals("parentId")) {
                        effectiveDefinition.addFieldDefinition(new FieldDefinition( effectiveName, fieldDefinition.getBaseType()));
                    }
                });
        setFields( cmd, effectiveDefinition );
    }

    /**
     * An explicit asOf time takes precedence over the label. A label is sent as label:<name>, so
     * label Baseline1 gives label:Baseline1. With neither set, the command gets no asOf option.
     */
    public static void setAsOf(Command cmd, DateTime asOf, String asOfLabel) {
        if (asOf != null) {
            String date = IntegrityUtils.formatDateTime(asOf);
            cmd.addOption(new Option("asOf", date));
        } else if ((asOfLabel != null) && (!asOfLabel.isEmpty())) {
            cmd.addOption(new Option("asOf", "label:" + asOfLabel));
        }
    }

    /**
     * Only the first row of fieldValues is used, and a null or empty table adds nothing. Each data
     * shape column becomes one option, and a column with no value in that row is sent as name= to
     * clear it. Every column that has a value must be present in config, because its effective
     * type is read from the returned Field. That type sends RichText and DateOnly values to
     * special handling and all others to setRegularFieldValue.
     */
    public static void setFieldValues(Command cmd, InfoTable fieldValues, ConnectorConfiguration config) throws Exception {
        if ((fieldValues == null) || fieldValues.RowCount().doubleValue() == 0.0) {
            return;
        }

        FieldDefinitionCollection fields = fieldValues.getDataShape().getFields();
        ValueCollection values = fieldValues.getFirstRow();

        fields.forEach((fieldName, definition) -> {
            IPrimitiveType<?, ?> value = values.get(fieldName);

            if( value == null ) {
                setFieldValue( cmd, fieldName, "" );
                return;
            }

            Field field = config.getField(fieldName);
            String effectiveType = field.getEffectiveType();

            if ("RichText".equals(effectiveType) || "DateOnly".equals(effectiveType)) {
                setSpecialFieldValue(cmd, fieldName, effectiveType, value);
            } else {
                setRegularFieldValue(cmd, fieldName, value);
            }
        });
    }

    /**
     * Collects the non-empty item column values into one expandRelationshipFields option. A table
     * with no rows is rejected with IllegalArgumentException. A table whose item values are all
     * null or empty is also rejected; the check below detects this case by the option still having
     * no value after the loop.
     */
    public static void setRelationshipFields( Command cmd, InfoTable relationshipFields ) throws Exception {
        if( relationshipFields.RowCount().doubleValue() == 0.0 ) {
            throw new IllegalArgumentException( "Relationship Fields table is empty." );
        }

        Option relationshipFieldsOption = new Option( "expandRelationshipFields" );

        relationshipFields
                .getRows()
                .forEach( row -> {
                    String relationshipFieldName = row.getStringValue( "item" );
                    if ((relationshipFieldName != null) && (!relationshipFieldName.isEmpty())) {
                        relationshipFieldsOption.add( relationshipFieldName );
                    }
                } );

        if( relationshipFieldsOption.getValue() == null ) {
            throw new IllegalArgumentException( "All Relationship Field names are empty." );
        }

        cmd.addOption( relationshipFieldsOption );
    }

    /**
     * RichText content is sent through a richContentField option as name=text instead of a field
     * option. A DateOnly value must be a DatetimePrimitive and is formatted without a time part.
     * Any other type throws, though setFieldValues only passes these two.
     */
    private static void setSpecialFieldValue(Command cmd, String fieldName, String fieldType, IPrimitiveType<?, ?> value) throws IllegalArgumentException {
        switch (fieldType) {
            case "RichText":
                String text = value.getStringValue();
                cmd.addOption(new Option( "richContentField", fieldName + "=" + text ));
                break;
            case "DateOnly":
                String date = IntegrityUtils.formatDateOnly(((DatetimePrimitive) value).getValue());
                setFieldValue(cmd, fieldName, date);
                break;
            default:
                throw new IllegalArgumentException("Unsupported field type: " + fieldType);
        }
    }

    /**
     * Picks the text form by the value's base type. An info table list is joined with commas, so a
     * list of a and b gives name=a,b, and the length check keeps a comma off the front. A DATETIME
     * goes through formatDateTime, and anything else uses its plain string value.
     */
    private static void setRegularFieldValue(Command cmd, String fieldName, IPrimitiveType<?, ?> value) {
        switch (value.getBaseType()) {
            case INFOTABLE:
                StringBuilder result = new StringBuilder();
                InfoTable values = ((InfoTablePrimitive) value).getValue();
                TWXInfoTableUtils.iterateGenericStringList(values,
                        val -> {if (result.length() > 0) result.append(','); result.append(val);});
                setFieldValue(cmd, fieldName, result.toString());
                break;
            case DATETIME:
                String date = IntegrityUtils.formatDateTime(((DatetimePrimitive) value).getValue());
                setFieldValue(cmd, fieldName, date);
                break;
            default:
                setFieldValue(cmd, fieldName, value.getStringValue());
                break;
        }
    }

    /**
     * Every ordinary value ends up here as a field option of the form name=value, for example
     * State=Active.
     */
    private static void setFieldValue(Command cmd, String fieldName, String fieldValue) {
        cmd.addOption(new Option( "field", fieldName + "=" + fieldValue ));
    }

    /**
     * Adds one addFieldValues option per field named in the table; the grouping is done in
     * operateOnMultipleFieldValues.
     */
    public static void addFieldValues(Command cmd, InfoTable addedFieldValues) {
        operateOnMultipleFieldValues(cmd, "addFieldValues", addedFieldValues);
    }

    /**
     * Same as addFieldValues, but under the removeFieldValues option name.
     */
    public static void removeFieldValues(Command cmd, InfoTable removedFieldValues) {
        operateOnMultipleFieldValues(cmd, "removeFieldValues", removedFieldValues);
    }

    /**
     * The table is grouped into a map from field name to its values. A name occurs at most once as
     * a map key, so each field yields a single option holding all of its values, built by
     * concatenateMultipleValues.
     */
    private static void operateOnMultipleFieldValues(Command cmd, String operation, InfoTable values) {
        Map<String, List<String>> fieldListMap = TWXInfoTableUtils.createKeyListMap(values);
        fieldListMap.forEach(
                (fieldName, list) -> {
                    String optionValue = concatenateMultipleValues(fieldName, list);
                    cmd.addOption(new Option(operation, optionValue));
                });
    }

    /**
     * initialSize marks the end of the name= prefix so commas go only between values: Tags with
     * [a, b] gives Tags=a,b, and an empty list gives Tags=.
     */
    private static String concatenateMultipleValues(String fieldName, List<String> values) {
        StringBuilder result = new StringBuilder();
        result.append(fieldName).append('=');
        int initialSize = result.length();
        values.forEach(value -> {
            if (result.length() > initialSize) result.append(',');
            result.append(value);
        });
        return result.toString();
    }

    /**
     * A parsed query definition wins over a saved query name. If the query is null or parses to an
     * empty string, the name is used instead, and with neither available no query option is added.
     */
    public static void setQuery(Command cmd, Query query, String queryName, ConnectorConfiguration config) throws Exception {
        String queryDefinition = null;
        if ( query != null ) {
            queryDefinition = IntegrityUtils.parseQuery(query, config);
        }
        if ((queryDefinition != null) && (!queryDefinition.isEmpty())) {
            cmd.addOption(new Option( "queryDefinition", queryDefinition ));
        } else if ((queryName != null) && (!queryName.isEmpty())) {
            cmd.addOption(new Option( "query", queryName));
        }
    }

}

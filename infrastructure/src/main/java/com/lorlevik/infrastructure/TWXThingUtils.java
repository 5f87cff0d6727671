package com.lorlevik.infrastructure;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.entities.utils.ThingTemplateUtilities;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.system.managers.ThingManager;
import com.thingworx.system.managers.ThingTemplateManager;
import com.thingworx.things.Thing;
import com.thingworx.things.properties.ThingProperty;
import com.thingworx.thingtemplates.ThingTemplate;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.BooleanPrimitive;
import com.thingworx.types.primitives.IPrimitiveType;
import com.thingworx.types.primitives.InfoTablePrimitive;
import com.thingworx.types.primitives.IntegerPrimitive;
import com.thingworx.webservices.context.ThreadLocalContext;

/**
 * Reusable methods for working with things.
 */
public class TWXThingUtils {

    private TWXThingUtils() {
    }

    /**
     * @return property string value. Will throw an exception if the property does not exist.
     */
    public static String getStringProperty(Thing thing, String property) throws Exception {
        // Throws IllegalArgumentException when the property is missing or its value is null.
        return getProperty(thing, property).getStringValue();
    }

    /**
     * @return property integer value. Will throw an exception if the property does not exist.
     */
    public static Integer getIntegerProperty(Thing thing, String property) throws Exception {
        // The cast throws ClassCastException when the property holds a different primitive type;
        // the same applies to the boolean and infotable getters.
        return ((IntegerPrimitive) getProperty(thing, property)).getValue();
    }

    /**
     * @return property boolean value. Will throw an exception if the property does not exist.
     */
    public static Boolean getBooleanProperty(Thing thing, String property) throws Exception {
        return ((BooleanPrimitive) getProperty(thing, property)).getValue();
    }

    /**
     * @return property value. Will throw an exception if the property does not exist.
     */
    public static InfoTable getInfoTableProperty(Thing thing, String property) throws Exception {
        return ((InfoTablePrimitive) getProperty(thing, property)).getValue();
    }

    /**
     * Gets a property on a thing of the primitive type
     * @param thing Thing instance on which to find the property
     * @param property Name of the target property on the thing
     * @return primitive stored in the target property
     * @throws Exception property doesn't exist or has no value
     */
    private static IPrimitiveType<?, ?> getProperty(Thing thing, String property) throws Exception {
        ThingProperty thingProperty = thing.internalGetProperty(property);
        // A property that exists but has a null value is reported the same way as a missing one.
        if (thingProperty == null || thingProperty.getValue() == null) {
            throw new IllegalArgumentException("Property " + property + " does not exist");
        }
        return thingProperty.getValue();
    }

    /**
     * Creates a thing given its thing name, template, and description, then enables and restarts it.
     * @param templateName Name of the thing template to use
     * @param thingName Name of the thing to create.
     * @param description Description for the thing
     * @return The newly created thing
     */
    public static Thing createThing(String templateName, String thingName, String description) throws Exception {

        // The thing is created first; EnableThing and then RestartThing run on it by name, in that
        // order.
        Thing thing = ThingTemplateUtilities.createThingFromTemplate(templateName, thingName, description, true);

        // start the new thing
        runService(thingName, "EnableThing", new ValueCollection());
        runService(thingName, "RestartThing", new ValueCollection());

        // This is the instance returned by creation, obtained before the enable and restart calls.
        return thing;
    }

    /**
     * Get a reference back to the thing by name.
     * @param thingName The name of the thing to fetch
     * @param skipPermissionChecks Whether or not to bypass the permission checks for the current user
     * @return Thing instance
     */
    public static Thing getThing(String thingName, boolean skipPermissionChecks) {
        // getEntityDirect bypasses the current user's permission checks; getEntity applies them.
        return skipPermissionChecks ? ThingManager.getInstance().getEntityDirect(thingName)
                : ThingManager.getInstance().getEntity(thingName);
    }

    /**
     * Run the GetImplementingThings service on an existing template.
     * 
     * @param thingTemplate Name of the ThingTemplate to look through.
     * @return InfoTable of thing names, empty if the template doesn't exist.
     */
    public static InfoTable getImplementingThings(String thingTemplate) throws Exception {
        // The template lookup applies permission checks. A missing template gives an empty
        // RootEntityList infotable, not null.
        ThingTemplate template = ThingTemplateManager.getInstance().getEntity(thingTemplate);
        if(template != null) {
            return template.GetImplementingThings();
        } else {
            return InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList"); 
        }
    }

    //
    // PUBLIC FUNCTIONS
    //

    /**
     * This method runs the service defined by `serviceName` on the passed-in `thingName`.
     * @param serviceName Defines the service method in the `thingName` to submit
     * @param thingName Defines the target thing on which to call the service
     * @return result table from the service
     */
    public static InfoTable runService(String thingName, String serviceName) throws Exception {
        return runService(thingName, serviceName, new ValueCollection());
    }

    /**
     * This method runs the service defined by `serviceName` on the passed-in `thingName`.
     * @param serviceName Defines the service method in the `thingName` to submit
     * @param thingName Defines the target thing on which to call the service
     * @param parameters Input parameters for the service
     * @return result table from the service
     */
    public static InfoTable runService(String thingName, String serviceName, ValueCollection parameters) throws Exception {
        // The lookup always skips permission checks. If no thing is found, the null result causes
        // a NullPointerException.
        return getThing(thingName, true).processAPIServiceRequest(serviceName, parameters);
    }

    /**
     * Sets property values in a given thing.
     * 
     * @param thingName Name of the thing.
     * @param modifiedProperties ValueCollection containing key/value pairs of properties to update for the given thing.
     * @throws Exception
     */
    public static void setPropertyValues(String thingName, ValueCollection modifiedProperties) throws Exception {

        // create dynamic data shape to accommodate the modifiedProperties that should be set
        InfoTable table = new InfoTable();
        // Builds a one-row infotable whose fields take each value's key and base type, so the
        // shape always matches modifiedProperties.
        modifiedProperties.forEach((fieldName, definition) -> {
            table.addField(new FieldDefinition(fieldName, definition.getBaseType()));
        });
        table.addRow(modifiedProperties);

        // pass the infotable struct into the service call to update service
        ValueCollection params = new ValueCollection();
        // "values" is the parameter name that the SetPropertyValues service reads.
        params.SetInfoTableValue("values", table);
        runService(thingName, "SetPropertyValues", params);
    }
    
    /**
     * Helper method for calling a thing's service code and resetting the MeContext immediately afterwards.
     * Starts the thing first if it isn't running.
     * @param thing
     * @param methodName
     * @param params
     * @return result table from the service
     * @throws Exception
     */
    public static InfoTable runServiceAndRestoreContext(Thing thing, String methodName, ValueCollection params) throws Exception {
        // The caller's Me context is captured before the thing is started or the service runs.
        Object me = ThreadLocalContext.getMeContext();
        if (!thing.isRunning()) {
            thing.start();
        }
        InfoTable response = null;
        try {
            response = thing.processServiceRequest(methodName, params);
        } finally {
            // Restored even when the service throws, so the caller continues with its own context.
            ThreadLocalContext.setMeContext(me);
        }
        return response;
    }
}

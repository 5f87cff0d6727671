/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.things;

import com.thingworx.data.util.InfoTableInstanceFactory;
import com.thingworx.entities.RootEntity;
import com.thingworx.metadata.DataShapeDefinition;
import com.thingworx.metadata.FieldDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinition;
import com.thingworx.metadata.annotations.ThingworxConfigurationTableDefinitions;
import com.thingworx.metadata.annotations.ThingworxFieldDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.metadata.annotations.ThingworxServiceDefinition;
import com.thingworx.metadata.annotations.ThingworxServiceParameter;
import com.thingworx.metadata.annotations.ThingworxServiceResult;
import com.thingworx.metadata.collections.AspectCollection;
import com.thingworx.system.managers.DataShapeManager;
import com.thingworx.things.properties.ThingProperty;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.ConfigurationTable;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ConfigurationTableCollection;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.types.primitives.IPrimitiveType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * A thing. Its properties and configuration tables are made from its class's annotations when it is
 * created; services are its annotated methods, called by name.
 */
public class Thing extends RootEntity {
    private static final String DEFAULT_VALUE = "defaultValue";
    private final Map<String, ThingProperty> properties = new LinkedHashMap<>();
    private final ConfigurationTableCollection configurationTables = new ConfigurationTableCollection();
    private String thingTemplateName;
    private boolean enabled;
    private boolean running;

    public Thing() {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            ThingworxPropertyDefinitions propertyDefinitions = type.getAnnotation(ThingworxPropertyDefinitions.class);
            if (propertyDefinitions != null) {
                for (ThingworxPropertyDefinition definition : propertyDefinitions.properties()) {
                    BaseTypes baseType = BaseTypes.valueOf(definition.baseType());
                    properties.put(definition.name(), new ThingProperty(baseType, defaultValue(baseType, AspectCollection.fromStrings(definition.aspects()))));
                }
            }
            ThingworxConfigurationTableDefinitions tableDefinitions = type.getAnnotation(ThingworxConfigurationTableDefinitions.class);
            if (tableDefinitions != null) {
                for (ThingworxConfigurationTableDefinition table : tableDefinitions.tables()) {
                    DataShapeDefinition shape = new DataShapeDefinition();
                    for (ThingworxFieldDefinition field : table.dataShape().fields()) {
                        shape.addFieldDefinition(new FieldDefinition(field.name(), BaseTypes.valueOf(field.baseType())));
                    }
                    configurationTables.put(table.name(), new ConfigurationTable(shape));
                }
            }
        }
    }

    /** The defaultValue aspect; else empty text, or an empty table of the dataShape aspect; else null. */
    private static IPrimitiveType<?, ?> defaultValue(BaseTypes baseType, AspectCollection aspects) {
        if (aspects.has(DEFAULT_VALUE)) {
            return baseType.toPrimitive(aspects.getAspect(DEFAULT_VALUE).getValue());
        }
        if (baseType == BaseTypes.STRING || baseType == BaseTypes.PASSWORD) {
            return baseType.toPrimitive("");
        }
        if (baseType == BaseTypes.INFOTABLE && aspects.has("dataShape")
                && DataShapeManager.getInstance().getEntity(aspects.getAspect("dataShape").getStringValue()) != null) {
            return baseType.toPrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(aspects.getAspect("dataShape").getStringValue()));
        }
        return null;
    }

    public String getThingTemplateName() {
        return thingTemplateName;
    }

    public void setThingTemplateName(String thingTemplateName) {
        this.thingTemplateName = thingTemplateName;
    }

    public ThingProperty internalGetProperty(String name) {
        return properties.get(name);
    }

    public ConfigurationTableCollection getConfigurationData() {
        return configurationTables;
    }

    /** The stand-in keeps configuration tables in memory only. */
    public void persistConfigurationTables() throws Exception {
    }

    public void initializeThing() throws Exception {
    }

    public void dispose() throws Exception {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() throws Exception {
        initializeThing();
        running = true;
    }

    public InfoTable processAPIServiceRequest(String serviceName, ValueCollection parameters) throws Exception {
        // processAPIServiceRequest only forwards here, so an API call runs with no permission
        // check in this stub, while the ThingWorx platform checks that the calling user may run
        // the service before it runs.
        return processServiceRequest(serviceName, parameters);
    }

    /** Runs a built-in service, or the annotated method of that name with its parameters matched by name. */
    public InfoTable processServiceRequest(String serviceName, ValueCollection parameters) throws Exception {
        switch (serviceName) {
            case "EnableThing":
                enabled = true;
                return null;
            case "RestartThing":
                if (running) {
                    dispose();
                }
                if (enabled) {
                    start();
                }
                return null;
            case "SetPropertyValues":
                ValueCollection row = ((InfoTable) parameters.getValue("values")).getFirstRow();
                if (row != null) {
                    row.forEach((name, value) -> {
                        if (!properties.containsKey(name)) {
                            throw new IllegalArgumentException("Property " + name + " does not exist on " + getName());
                        }
                        properties.get(name).setValue(value);
                    });
                }
                return null;
            default:
                return invokeService(serviceName, parameters == null ? new ValueCollection() : parameters);
        }
    }

    private InfoTable invokeService(String serviceName, ValueCollection parameters) throws Exception {
        for (Method method : getClass().getMethods()) {
            ThingworxServiceDefinition definition = method.getAnnotation(ThingworxServiceDefinition.class);
            if (definition == null || !definition.name().equals(serviceName)) {
                continue;
            }
            Object[] arguments = new Object[method.getParameterCount()];
            for (int i = 0; i < arguments.length; i++) {
                ThingworxServiceParameter parameter = method.getParameters()[i].getAnnotation(ThingworxServiceParameter.class);
                Object value = parameters.getValue(parameter.name());
                AspectCollection aspects = AspectCollection.fromStrings(parameter.aspects());
                if (value == null && aspects.has(DEFAULT_VALUE)) {
                    value = aspects.getAspect(DEFAULT_VALUE).getValue();
                }
                BaseTypes javaType = javaBaseType(method.getParameterTypes()[i]);
                arguments[i] = value == null ? null : javaType.toPrimitive(value).getValue();
            }
            Object result;
            try {
                result = method.invoke(this, arguments);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            if (result == null || result instanceof InfoTable) {
                return (InfoTable) result;
            }
            ThingworxServiceResult resultDefinition = method.getAnnotation(ThingworxServiceResult.class);
            ValueCollection row = new ValueCollection();
            row.SetValue("result", result, resultDefinition == null ? javaBaseType(result.getClass()) : BaseTypes.valueOf(resultDefinition.baseType()));
            return row.toInfoTable();
        }
        throw new IllegalArgumentException("Service " + serviceName + " does not exist on " + getName());
    }

    private static BaseTypes javaBaseType(Class<?> type) {
        if (type == Integer.class) {
            return BaseTypes.INTEGER;
        } else if (type == Long.class) {
            return BaseTypes.LONG;
        } else if (type == Double.class) {
            return BaseTypes.NUMBER;
        } else if (type == Boolean.class) {
            return BaseTypes.BOOLEAN;
        } else if (type == DateTime.class) {
            return BaseTypes.DATETIME;
        } else if (type == InfoTable.class) {
            return BaseTypes.INFOTABLE;
        } else if (type == JSONObject.class) {
            return BaseTypes.JSON;
        }
        return BaseTypes.STRING;
    }
}

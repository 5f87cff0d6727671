/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api.response;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Enumeration;

/** An item: an id, a model type, ordered fields and context attributes. Its string form is its id. */
public class Item implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String modelType;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, String> context = new LinkedHashMap<>();

    public Item(String id, String modelType) {
        this.id = id;
        this.modelType = modelType;
    }

    public String getId() {
        return id;
    }

    public String getModelType() {
        return modelType;
    }

    public void addField(String name, Object value) {
        fields.put(name, new Field(name, value));
    }

    public void setContext(String key, String value) {
        context.put(key, value);
    }

    @SuppressWarnings("rawtypes")
    public Iterator getFields() {
        return fields.values().iterator();
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    public boolean contains(String name) {
        return fields.containsKey(name);
    }

    @SuppressWarnings("rawtypes")
    public Enumeration getContextKeys() {
        return Collections.enumeration(context.keySet());
    }

    public String getContext(String key) {
        return context.get(key);
    }

    @Override
    public String toString() {
        return id;
    }
}

/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.metadata.collections;

import com.thingworx.metadata.FieldDefinition;

import java.util.LinkedHashMap;

/** Field definitions by name, in the order they were added. */
public class FieldDefinitionCollection extends LinkedHashMap<String, FieldDefinition> {
    private static final long serialVersionUID = 1L;
}

/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.system.managers;

import com.thingworx.entities.RootEntity;
import com.thingworx.entities.collections.RootEntityCollection;

import java.util.LinkedHashMap;
import java.util.Map;

/** A name-keyed registry of entities of one kind. The stand-in has no permissions, so getEntity and getEntityDirect agree. */
public class EntityManager<T extends RootEntity> {
    private final Map<String, T> entities = new LinkedHashMap<>();

    public synchronized T getEntity(String name) {
        return entities.get(name);
    }

    public T getEntityDirect(String name) {
        return getEntity(name);
    }

    public synchronized void createEntity(T entity, String reason, boolean persist) {
        if (entities.containsKey(entity.getName())) {
            throw new IllegalArgumentException("Entity " + entity.getName() + " already exists");
        }
        entities.put(entity.getName(), entity);
    }

    public synchronized void updateEntity(T entity, String reason, boolean persist) {
        if (!entities.containsKey(entity.getName())) {
            throw new IllegalArgumentException("Entity " + entity.getName() + " does not exist");
        }
        entities.put(entity.getName(), entity);
    }

    public synchronized void deleteEntity(String name, String reason, boolean persist) {
        if (entities.remove(name) == null) {
            throw new IllegalArgumentException("Entity " + name + " does not exist");
        }
    }

    /** Adds or replaces an entity: the host's part. */
    public synchronized void register(T entity) {
        entities.put(entity.getName(), entity);
    }

    public synchronized RootEntityCollection getEntityCollection() {
        RootEntityCollection collection = new RootEntityCollection();
        collection.putAll(entities);
        return collection;
    }
}

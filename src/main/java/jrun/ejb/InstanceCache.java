/*
 * Maps each entity key to the instance loaded for it, without locking.
 */
package jrun.ejb;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entity instances that stand for keys, by key.
 */
public class InstanceCache {
    /**
     * ConcurrentHashMap allows no null keys, so a null key throws NullPointerException.
     */
    private final Map<Object, Instance> instances = new ConcurrentHashMap<>();

    public Instance get(Object id) {
        return instances.get(id);
    }

    public void insert(Object id, Instance instance) {
        instances.put(id, instance);
    }

    /**
     * Removing a key that has no instance throws NoSuchElementException with the key as its
     * message.
     */
    public void remove(Object id) {
        if (instances.remove(id) == null)
            throw new NoSuchElementException(String.valueOf(id));
    }
}

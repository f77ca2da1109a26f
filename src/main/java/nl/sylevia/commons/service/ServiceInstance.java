/*
 * Holds one service slot: its name, declared type, priority and the object currently assigned,
 * which stays null until setService is called.
 */
package nl.sylevia.commons.service;

import java.lang.reflect.Field;

import nl.sylevia.commons.service.annotation.Produces;

public class ServiceInstance {
    private final int priority;
    private final String name;
    private Object instance;
    private final Class<?> clazz;

    public ServiceInstance(final Field field) {
        name = field.getName();
        clazz = field.getType();
        final Produces produces = field.getAnnotation(Produces.class);
        priority = produces.priority();
    }

    ServiceInstance(final String name, final Class<?> clazz, final int priority) {
        this.name = name;
        this.clazz = clazz;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public Object getService() {
        return instance;
    }

    public void setService(final Object service) {
        instance = service;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Types are compared by identity, so a subclass or an implementation of the slot type does not
     * match.
     */
    public boolean isMatching(final Class<?> clazz) {
        return this.clazz == clazz;
    }

    /**
     * Matches only when this slot's priority is strictly higher: with priority 5, a query with 3
     * matches but a query with 5 does not.
     */
    public boolean isMatching(final Class<?> clazz, final int priority) {
        return this.clazz == clazz && this.priority > priority;
    }
}

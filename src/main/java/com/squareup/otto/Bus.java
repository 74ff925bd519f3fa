/*
 * An event bus that keeps handler and producer registries keyed by event class, plus a per-thread
 * queue and dispatching flag. The constructors all chain into the three-argument one, which by
 * default uses ThreadEnforcer.ANY, the name "default" and HandlerFinder.ANNOTATED.
 */
package com.squareup.otto;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public final class Bus
{
    private final ConcurrentMap<Class<?>, Set<Object>> handlersByType = new ConcurrentHashMap();
    private final ConcurrentMap<Class<?>, Object> producersByType = new ConcurrentHashMap();
    private final ThreadEnforcer enforcer;
    private final String identifier;
    /**
     * Each thread lazily gets its own queue on first access, so events queued on one thread stay
     * out of another thread's queue.
     */
    private final ThreadLocal<ConcurrentLinkedQueue<Object>> eventQueue = new ThreadLocal()
    {
        @Override
        protected final Object initialValue()
        {
            return new ConcurrentLinkedQueue();
        }
    };
    /**
     * Every thread's flag starts false.
     */
    private final ThreadLocal<Boolean> isDispatching = new ThreadLocal()
    {
        @Override
        protected final Object initialValue()
        {
            return Boolean.valueOf(false);
        }
    };
    private final HandlerFinder handlerFinder;
    private final ConcurrentMap<Class<?>, Set<Class<?>>> flattenedHierarchyCache = new ConcurrentHashMap();

    public Bus()
    {
        this("default");
    }

    /**
     * Both name-taking constructors are private, so outside callers can choose only the enforcer.
     */
    private Bus(String identifier)
    {
        this(ThreadEnforcer.ANY, identifier);
    }

    public Bus(ThreadEnforcer enforcer)
    {
        this(enforcer, "default");
    }

    private Bus(ThreadEnforcer enforcer, String identifier)
    {
        this(enforcer, identifier, HandlerFinder.ANNOTATED);
    }

    private Bus(ThreadEnforcer enforcer, String identifier, HandlerFinder handlerFinder)
    {
        this.enforcer = enforcer;
        this.identifier = identifier;
        this.handlerFinder = handlerFinder;
    }

    @Override
    public final String toString()
    {
        // For example, new Bus() prints as [Bus "default"].
        return "[Bus \"" + this.identifier + "\"]";
    }
}

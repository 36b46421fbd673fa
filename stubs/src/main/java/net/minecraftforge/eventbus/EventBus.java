// Stand-in for the host's net.minecraftforge.eventbus.EventBus.
package net.minecraftforge.eventbus;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.*;

/**
 * Listeners run by priority, then in the order they were added. A listener whose event type cannot be read
 * from its class (a lambda made by the JVM) learns it at post time: the lambda's own cast refuses other events.
 */
public class EventBus implements IEventBus {
    private volatile List<Listener> listeners = List.of();
    private final Set<Object> registered = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private long counter;

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> eventType; // null: learned per event class at post time
        final Type genericFilter; // null: any
        final Object owner;
        final Consumer<Event> invoker;
        final long order;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> eventType, Type genericFilter, Object owner, Consumer<Event> invoker, long order) {
            this.priority = priority; this.receiveCanceled = receiveCanceled; this.eventType = eventType;
            this.genericFilter = genericFilter; this.owner = owner; this.invoker = invoker; this.order = order;
        }
    }

    private synchronized void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Type generic, Object owner, Consumer<Event> invoker) {
        Listener l = new Listener(priority, receiveCanceled, type, generic, owner, invoker, counter++);
        List<Listener> all = new ArrayList<>(listeners);
        all.add(l);
        all.sort(Comparator.<Listener>comparingInt(x -> x.priority.ordinal()).thenComparingLong(x -> x.order));
        listeners = List.copyOf(all);
    }

    @Override
    public void register(Object target) {
        if (!registered.add(target)) return;
        Set<String> seen = new HashSet<>();
        if (target instanceof Class<?> cls) {
            for (Method m : methods(cls)) if (Modifier.isStatic(m.getModifiers()) && seen.add(sig(m))) addMethod(target, null, m);
            Object instance = kotlinObjectInstance(cls);
            if (instance != null)
                for (Method m : methods(cls)) if (!Modifier.isStatic(m.getModifiers()) && seen.add(sig(m))) addMethod(target, instance, m);
        } else {
            for (Method m : methods(target.getClass())) if (!Modifier.isStatic(m.getModifiers()) && seen.add(sig(m))) addMethod(target, target, m);
        }
    }

    private static String sig(Method m) { return m.getName() + Arrays.toString(m.getParameterTypes()); }

    private static List<Method> methods(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) if (m.isAnnotationPresent(SubscribeEvent.class) && !m.isBridge()) out.add(m);
        return out;
    }

    private static Object kotlinObjectInstance(Class<?> cls) {
        try {
            Field f = cls.getDeclaredField("INSTANCE");
            if (Modifier.isStatic(f.getModifiers()) && cls.isAssignableFrom(f.getType())) { f.setAccessible(true); return f.get(null); }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {}
        return null;
    }

    private void addMethod(Object owner, Object instance, Method m) {
        Class<?>[] params = m.getParameterTypes();
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
            throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event argument");
        SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
        m.setAccessible(true);
        Type generic = null;
        if (IGenericEvent.class.isAssignableFrom(params[0]) && m.getGenericParameterTypes()[0] instanceof ParameterizedType pt) {
            Type arg = pt.getActualTypeArguments()[0];
            if (!(arg instanceof WildcardType)) generic = arg instanceof ParameterizedType p ? p.getRawType() : arg;
        }
        add(ann.priority(), ann.receiveCanceled(), params[0], generic, owner, event -> {
            try {
                m.invoke(instance, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) { addListener(EventPriority.NORMAL, false, consumer); }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) { addListener(priority, false, consumer); }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        // Forge resolves a lambda's event type when it is added, throwing if it cannot, and
        // refuses generic events here; this stub accepts both and settles an unknown type during
        // post.
        add(priority, receiveCanceled, typeOf(consumer), null, consumer, e -> ((Consumer) consumer).accept(e));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(priority, receiveCanceled, eventType, null, consumer, e -> ((Consumer) consumer).accept(e));
    }

    /** The event type from the consumer's class when it is written there, else null. */
    private static Class<?> typeOf(Consumer<?> consumer) {
        for (Class<?> c = consumer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces())
                if (t instanceof ParameterizedType pt && pt.getRawType() == Consumer.class) {
                    Type arg = pt.getActualTypeArguments()[0];
                    if (arg instanceof ParameterizedType p) arg = p.getRawType();
                    if (arg instanceof Class<?> k && Event.class.isAssignableFrom(k)) return k;
                }
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals("accept") && !m.isBridge() && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])
                        && m.getParameterTypes()[0] != Event.class)
                    return m.getParameterTypes()[0];
        }
        return null;
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.genericFilter != null && !(event instanceof IGenericEvent<?> g && l.genericFilter.equals(g.getGenericType()))) continue;
            if (l.eventType != null) {
                if (!l.eventType.isInstance(event)) continue;
                event.setPhase(l.priority);
                l.invoker.accept(event);
                continue;
            }
            Boolean ok = l.accepts.get(event.getClass());
            if (ok == Boolean.FALSE) continue;
            event.setPhase(l.priority);
            try {
                l.invoker.accept(event);
                if (ok == null) l.accepts.put(event.getClass(), true);
            } catch (ClassCastException e) {
                if (ok != null || !refusedByLambda(e, event)) throw e;
                l.accepts.put(event.getClass(), false);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /** True when the cast that failed is the lambda's own cast of this event (its frame is hidden, so ours is on top). */
    private static boolean refusedByLambda(ClassCastException e, Event event) {
        StackTraceElement[] st = e.getStackTrace();
        String msg = String.valueOf(e.getMessage());
        return msg.startsWith("class " + event.getClass().getName() + " cannot be cast")
                && st.length > 0 && (st[0].getClassName().startsWith(EventBus.class.getName()) || st[0].getClassName().contains("$$Lambda"));
    }

    /**
     * Does nothing: this bus has no shut-down state, so posts are dispatched from the start, while
     * a Forge bus built with startShutdown ignores posts until start is called.
     */
    @Override
    public void start() {}
}

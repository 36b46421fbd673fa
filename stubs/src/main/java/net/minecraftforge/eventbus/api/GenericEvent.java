// Stand-in for the host's net.minecraftforge.eventbus.api.GenericEvent.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public class GenericEvent<T> extends Event implements IGenericEvent<T> {
    private final Class<T> type;

    public GenericEvent() { this(null); }

    public GenericEvent(Class<T> type) { this.type = type; }

    @Override
    public Type getGenericType() { return type; }
}

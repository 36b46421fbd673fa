// Stand-in for the host's net.minecraft.world.level.block.state.properties.Property.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Properties are equal only by identity here; the game's are equal by name and value class.
 */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) { this.name = name; this.clazz = clazz; this.values = List.copyOf(values); }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public Collection<T> getPossibleValues() { return values; }
    public String getName(T value) { return String.valueOf(value).toLowerCase(java.util.Locale.ROOT); }
    public Optional<T> getValue(String s) {
        for (T v : values) if (getName(v).equals(s)) return Optional.of(v);
        return Optional.empty();
    }
    @Override public String toString() { return "Property{name=" + name + ", clazz=" + clazz.getSimpleName() + "}"; }
}

// Stand-in for the host's net.minecraft.world.entity.ai.attributes.AttributeInstance.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new java.util.HashSet<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }

    public Attribute getAttribute() { return attribute; }
    public double m_22115_() { return baseValue; }
    public double getBaseValue() { return m_22115_(); }
    public void m_22100_(double value) { baseValue = value; }
    public void setBaseValue(double value) { m_22100_(value); }

    public Collection<AttributeModifier> getModifiers() { return modifiers.values(); }
    public Set<AttributeModifier> getModifiers(AttributeModifier.Operation op) {
        return modifiers.values().stream().filter(m -> m.getOperation() == op).collect(Collectors.toSet());
    }
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public boolean hasModifier(AttributeModifier modifier) { return modifiers.containsKey(modifier.getId()); }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.getId(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    public void m_22125_(AttributeModifier modifier) { addTransientModifier(modifier); }
    public void m_22118_(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanent.add(modifier.getId());
    }
    public void m_22120_(UUID id) { modifiers.remove(id); permanent.remove(id); }
    public void m_22130_(AttributeModifier modifier) { m_22120_(modifier.getId()); }

    /**
     * The host's instance caches this value and recomputes it only after a change marks it dirty,
     * and each change also runs a callback given to its constructor; here the value is recomputed
     * on every call and nothing is signalled.
     */
    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : getModifiers(AttributeModifier.Operation.ADDITION)) base += m.getAmount();
        double value = base;
        for (AttributeModifier m : getModifiers(AttributeModifier.Operation.MULTIPLY_BASE)) value += base * m.getAmount();
        for (AttributeModifier m : getModifiers(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0 + m.getAmount();
        return attribute.sanitizeValue(value);
    }
}

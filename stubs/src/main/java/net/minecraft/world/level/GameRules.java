// Stand-in for the host's net.minecraft.world.level.GameRules.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = f_46132_;
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Any key is filled on first read with a BooleanValue of its default; the game registers
        // every rule up front, integer rules included.
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(((Key<?>) k).defaultBoolean));
    }
    public boolean m_46207_(Key<BooleanValue> key) { return getRule(key).get(); }
    public boolean getBoolean(Key<BooleanValue> key) { return m_46207_(key); }

    public static class Key<T extends Value<T>> {
        private final String id;
        private final boolean defaultBoolean;

        public Key(String id, boolean defaultBoolean) { this.id = id; this.defaultBoolean = defaultBoolean; }

        public String getId() { return id; }
        @Override public String toString() { return id; }
    }

    public static class Value<T extends Value<T>> { }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        public void set(boolean value) { this.value = value; }
    }
}

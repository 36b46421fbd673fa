// Stand-in for the host's net.minecraft.client.KeyMapping.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** A press of the given key: every mapping bound to it gets a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.clickCount++;
    }

    /** Holds or releases the given key on every mapping bound to it. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL) if (m.key.equals(key)) m.isDown = down;
    }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }

    public boolean isUnbound() { return key.getValue() == -1; }

    public boolean m_90862_() { return isUnbound(); }

    public boolean isDown() { return isDown; }

    public boolean m_90857_() { return isDown(); }

    public void setDown(boolean down) { isDown = down; }

    /** Presses the key once: marks it down and queues one click. */
    public void click() {
        isDown = true;
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90859_() { return consumeClick(); }
}

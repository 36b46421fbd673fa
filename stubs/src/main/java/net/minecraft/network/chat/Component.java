// Stand-in for the host's net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();
    default Style m_7383_() { return getStyle(); }

    /** The text of this component alone, without its siblings. */
    String getContentText();
    List<Component> getSiblings();

    default String getString() {
        StringBuilder sb = new StringBuilder(getContentText());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent c = plainCopy();
        c.setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContentText()); }

    static MutableComponent m_237113_(String text) { return literal(text); }
    static MutableComponent literal(String text) { return MutableComponent.create(text); }
    static MutableComponent empty() { return MutableComponent.create(""); }
    static MutableComponent m_237115_(String key) { return translatable(key); }
    static MutableComponent translatable(String key) { return MutableComponent.translated(key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.translated(key, args); }
}

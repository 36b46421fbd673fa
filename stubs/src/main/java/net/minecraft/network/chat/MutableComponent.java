// Stand-in for the host's net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String translationKey;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    protected MutableComponent(String text, String translationKey, Object[] args) {
        this.text = text;
        this.translationKey = translationKey;
        this.args = args;
    }

    public static MutableComponent create(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** No language files here: a translatable component shows its key, then its arguments. */
    static MutableComponent translated(String key, Object[] args) {
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args) sb.append(' ').append(a instanceof Component c ? c.getString() : String.valueOf(a));
        return new MutableComponent(sb.toString(), key, args);
    }

    @Override
    public String getContentText() { return text; }
    @Override
    public List<Component> getSiblings() { return siblings; }
    @Override
    public Style getStyle() { return style; }
    @Override
    public MutableComponent plainCopy() { return new MutableComponent(text, translationKey, args); }

    public MutableComponent m_6270_(Style style) { return setStyle(style); }
    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent m_7220_(Component sibling) { return append(sibling); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(Style style) { return setStyle(style.applyTo(this.style)); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent m_130940_(ChatFormatting format) { return withStyle(format); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }
    public MutableComponent m_130944_(ChatFormatting... formats) { return withStyle(formats); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    @Override
    public String toString() { return "literal{" + getString() + "}"; }
    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.text.equals(text) && c.style.equals(style) && c.siblings.equals(siblings);
    }
    @Override
    public int hashCode() { return text.hashCode() * 31 + siblings.hashCode(); }
}

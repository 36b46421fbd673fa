// Stand-in for the host's net.minecraft.network.chat.TextColor.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }
    public static TextColor fromLegacyFormat(ChatFormatting format) { return format.isColor() ? new TextColor(format.getColor()) : null; }

    public int getValue() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override
    public int hashCode() { return value; }
    /**
     * This always prints hex here, even for a colour made from a legacy format, where the host's
     * TextColor prints the format's name.
     */
    @Override
    public String toString() { return String.format("#%06X", value); }
}

// Stand-in for the host's net.minecraft.nbt.ShortTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    public ShortTag(short data) { this.data = data; }

    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    public byte getId() { return Tag.TAG_SHORT; }
    public ShortTag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeShort(data); }
    /**
     * toString shows 5 here; the game shows 5s.
     */
    public Number getAsNumber() { return Short.valueOf(data); }
}

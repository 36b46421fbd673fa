// Stand-in for the host's net.minecraft.nbt.LongTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    public LongTag(long data) { this.data = data; }

    public static LongTag valueOf(long data) { return new LongTag(data); }

    public byte getId() { return Tag.TAG_LONG; }
    public LongTag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeLong(data); }
    /**
     * toString shows 5 here; the game shows 5L.
     */
    public Number getAsNumber() { return Long.valueOf(data); }
}

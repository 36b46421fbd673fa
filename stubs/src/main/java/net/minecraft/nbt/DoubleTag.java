// Stand-in for the host's net.minecraft.nbt.DoubleTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    public DoubleTag(double data) { this.data = data; }

    /**
     * Always a new tag; the game shares one instance for zero.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    public byte getId() { return Tag.TAG_DOUBLE; }
    public DoubleTag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    public Number getAsNumber() { return Double.valueOf(data); }
}

// Stand-in for the host's net.minecraft.nbt.FloatTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    public FloatTag(float data) { this.data = data; }

    /**
     * Always a new tag; the game shares one instance for zero.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    public byte getId() { return Tag.TAG_FLOAT; }
    public FloatTag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    public Number getAsNumber() { return Float.valueOf(data); }
}

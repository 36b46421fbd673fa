// Stand-in for the host's net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    public IntTag(int data) { this.data = data; }

    /**
     * Always allocates a new tag, while the game hands out cached instances for small values.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    public byte getId() { return Tag.TAG_INT; }
    public IntTag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeInt(data); }
    public Number getAsNumber() { return Integer.valueOf(data); }
}

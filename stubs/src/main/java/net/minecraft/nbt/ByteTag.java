// Stand-in for the host's net.minecraft.nbt.ByteTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    public ByteTag(byte data) { this.data = data; }

    /**
     * Always a new tag, where the game hands out cached instances.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    public byte getId() { return Tag.TAG_BYTE; }
    public ByteTag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeByte(data); }
    public Number getAsNumber() { return Byte.valueOf(data); }
}

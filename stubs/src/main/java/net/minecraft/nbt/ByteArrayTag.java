// Stand-in for the host's net.minecraft.nbt.ByteArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }
    public byte getId() { return TAG_BYTE_ARRAY; }
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    public void write(DataOutput out) throws IOException { out.writeInt(data.length); out.write(data); }

    /**
     * Prints the Arrays.toString form, such as [1, 2], not the game's [B;1B,2B] form.
     */
    @Override
    public String toString() { return Arrays.toString(data); }
    @Override
    public boolean equals(Object o) { return o instanceof ByteArrayTag && Arrays.equals(((ByteArrayTag) o).data, data); }
    @Override
    public int hashCode() { return Arrays.hashCode(data); }
}

// Stand-in for the host's net.minecraft.nbt.LongArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }
    public byte getId() { return TAG_LONG_ARRAY; }
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (long v : data) out.writeLong(v); }

    /**
     * Prints [1, 2] here; the game's tag prints SNBT such as [L;1L,2L].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
    @Override
    public boolean equals(Object o) { return o instanceof LongArrayTag && Arrays.equals(((LongArrayTag) o).data, data); }
    @Override
    public int hashCode() { return Arrays.hashCode(data); }
}

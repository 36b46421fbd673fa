// Stand-in for the host's net.minecraft.nbt.IntArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }
    public byte getId() { return TAG_INT_ARRAY; }
    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (int v : data) out.writeInt(v); }

    /**
     * Prints [1, 2] here; the game's tag prints SNBT such as [I;1,2].
     */
    @Override
    public String toString() { return Arrays.toString(data); }
    @Override
    public boolean equals(Object o) { return o instanceof IntArrayTag && Arrays.equals(((IntArrayTag) o).data, data); }
    @Override
    public int hashCode() { return Arrays.hashCode(data); }
}

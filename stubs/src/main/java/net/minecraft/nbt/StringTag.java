// Stand-in for the host's net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    public StringTag(String data) { this.data = data; }

    public static StringTag m_129297_(String data) { return valueOf(data); }
    public static StringTag valueOf(String data) { return new StringTag(data); }

    public byte getId() { return TAG_STRING; }
    public StringTag copy() { return this; }
    public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override
    public String getAsString() { return data; }

    /**
     * Always double-quotes here; the game may single-quote text that contains double quotes.
     */
    @Override
    public String toString() { return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
    @Override
    public boolean equals(Object o) { return o instanceof StringTag && ((StringTag) o).data.equals(data); }
    @Override
    public int hashCode() { return data.hashCode(); }
}

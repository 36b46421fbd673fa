// Stand-in for the host's net.minecraft.nbt.ListTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() { }

    public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }

    public ListTag copy() {
        ListTag copy = new ListTag();
        copy.type = type;
        for (Tag t : list) copy.list.add(t.copy());
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    private void checkType(Tag tag) {
        if (tag.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (list.isEmpty()) type = tag.getId();
        else if (type != tag.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    @Override
    public Tag get(int index) { return list.get(index); }
    @Override
    public int size() { return list.size(); }
    @Override
    public Tag set(int index, Tag tag) { checkType(tag); return list.set(index, tag); }
    @Override
    public void add(int index, Tag tag) { checkType(tag); list.add(index, tag); }
    @Override
    public Tag remove(int index) { return list.remove(index); }

    public CompoundTag m_128728_(int index) { return getCompound(index); }
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }
    public String m_128778_(int index) { return getString(index); }
    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag t = list.get(index);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }
    public int getInt(int index) { return index >= 0 && index < list.size() && list.get(index) instanceof IntTag t ? t.getAsInt() : 0; }
    public double getDouble(int index) { return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag t ? t.getAsDouble() : 0.0; }
    public float getFloat(int index) { return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag t ? t.getAsFloat() : 0.0F; }
    public ListTag getList(int index) { return index >= 0 && index < list.size() && list.get(index) instanceof ListTag t ? t : new ListTag(); }

    /**
     * Joins elements with ", " through List.toString; the game's SNBT output joins them with a
     * bare comma.
     */
    @Override
    public String toString() { return list.toString(); }
}

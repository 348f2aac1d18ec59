// Stand-in for Minecraft: the NBT number, string and array tags (one class keyed by type id).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

final class ValueTag implements Tag {
    private final byte id;
    private final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    Object value() { return value; }

    @Override public byte getId() { return id; }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(((Number) value).byteValue());
            case TAG_SHORT -> out.writeShort(((Number) value).shortValue());
            case TAG_INT -> out.writeInt(((Number) value).intValue());
            case TAG_LONG -> out.writeLong(((Number) value).longValue());
            case TAG_FLOAT -> out.writeFloat(((Number) value).floatValue());
            case TAG_DOUBLE -> out.writeDouble(((Number) value).doubleValue());
            case TAG_STRING -> out.writeUTF((String) value);
            case TAG_BYTE_ARRAY -> {
                byte[] a = (byte[]) value;
                out.writeInt(a.length);
                out.write(a);
            }
            case TAG_INT_ARRAY -> {
                int[] a = (int[]) value;
                out.writeInt(a.length);
                for (int v : a) out.writeInt(v);
            }
            case TAG_LONG_ARRAY -> {
                long[] a = (long[]) value;
                out.writeInt(a.length);
                for (long v : a) out.writeLong(v);
            }
            default -> throw new IOException("Not a value tag: " + id);
        }
    }

    @Override
    public Tag copy() {
        Object v = value;
        if (v instanceof byte[] a) v = a.clone();
        else if (v instanceof int[] a) v = a.clone();
        else if (v instanceof long[] a) v = a.clone();
        return new ValueTag(id, v);
    }

    @Override
    public String getAsString() {
        // Arrays print as Java lists, as [1, 2, 3], without the B;, I; or L; prefix and element
        // suffixes that Minecraft's SNBT text gives array tags.
        if (value instanceof byte[] a) return Arrays.toString(a);
        if (value instanceof int[] a) return Arrays.toString(a);
        if (value instanceof long[] a) return Arrays.toString(a);
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValueTag t) || t.id != id) return false;
        return Objects.deepEquals(value, t.value);
    }

    @Override
    public int hashCode() { return Objects.hash(id, Arrays.deepHashCode(new Object[] {value})); }

    @Override
    public String toString() { return getAsString(); }
}

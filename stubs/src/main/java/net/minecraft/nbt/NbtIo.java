// Stand-in for Minecraft: reads and writes NBT (a root compound, plain or gzip-compressed).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    /** Reads a root compound tag (type byte, name, payload). */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter, 0);
    }

    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) { return readCompressed(in, accounter); }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) { writeCompressed(tag, out); }
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) { write(tag, out); }
    }

    public static CompoundTag read(Path path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) { return read(in); }
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter acc, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tag too deep");
        switch (type) {
            case Tag.TAG_BYTE: acc.accountBytes(9); return new ValueTag(type, in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return new ValueTag(type, in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return new ValueTag(type, in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return new ValueTag(type, in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return new ValueTag(type, in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return new ValueTag(type, in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return new ValueTag(type, s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + (long) n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ValueTag(type, a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new ValueTag(type, a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new ValueTag(type, a);
            }
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = in.readInt();
                acc.accountBytes(37 + 4L * n);
                ListTag list = new ListTag();
                // A list typed TAG_END comes back empty here whatever its count says, and no
                // elements are read; Minecraft's reader rejects such a list with a count above
                // zero as missing its type.
                if (elem == Tag.TAG_END) return list;
                for (int i = 0; i < n; i++) list.add(readPayload(in, elem, acc, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                acc.accountBytes(48);
                CompoundTag c = new CompoundTag();
                while (true) {
                    byte t = in.readByte();
                    if (t == Tag.TAG_END) break;
                    String name = in.readUTF();
                    acc.accountBytes(28 + 2L * name.length());
                    c.put(name, readPayload(in, t, acc, depth + 1));
                }
                return c;
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }
}

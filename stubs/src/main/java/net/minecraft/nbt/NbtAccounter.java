// Stand-in for Minecraft: a byte budget for reading NBT, so a corrupt or hostile file can't exhaust memory.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long used;

    public NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }

    public long getUsage() { return used; }
}

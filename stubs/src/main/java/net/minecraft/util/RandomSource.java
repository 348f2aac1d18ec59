// Stand-in for Minecraft: a source of random numbers.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new java.util.Random()); }

    static RandomSource create(long seed) { return new JavaRandom(new java.util.Random(seed)); }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();
    double nextGaussian();

    /** A random source backed by java.util.Random. */
    record JavaRandom(java.util.Random random) implements RandomSource {
        @Override public int nextInt() { return random.nextInt(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}

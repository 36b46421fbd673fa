// Stand-in for the host's net.minecraft.util.RandomSource.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    protected RandomSource(long seed) { this.random = new Random(seed); }
    protected RandomSource() { this.random = new Random(); }

    public static RandomSource m_216327_() { return new RandomSource(); }
    public static RandomSource m_216335_(long seed) { return new RandomSource(seed); }
    public static RandomSource create() { return m_216327_(); }
    public static RandomSource create(long seed) { return m_216335_(seed); }

    public void setSeed(long seed) { random.setSeed(seed); }
    public boolean m_188499_() { return random.nextBoolean(); }
    public double m_188500_() { return random.nextDouble(); }
    public float m_188501_() { return random.nextFloat(); }
    public int m_188503_(int bound) { return random.nextInt(bound); }
    public boolean nextBoolean() { return m_188499_(); }
    public double nextDouble() { return m_188500_(); }
    public float nextFloat() { return m_188501_(); }
    public int nextInt(int bound) { return m_188503_(bound); }
    public int nextInt() { return random.nextInt(); }
    /**
     * Returns min when min >= max; the game's RandomSource throws IllegalArgumentException
     * instead.
     */
    public int nextInt(int min, int max) { return min >= max ? min : min + random.nextInt(max - min); }
    public long nextLong() { return random.nextLong(); }
    public double nextGaussian() { return random.nextGaussian(); }
    public double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }
}

// Stand-in for Minecraft: a dimension of the world: time, weather, biomes, chunks, entities and scoreboard.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    /** A particle spawned in the level (kept so the host can show it). */
    public record SpawnedParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {}

    /** A sound played in the level (kept so the host can show it). */
    public record PlayedSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final BiomeSource biomeSource;
    private final Scoreboard scoreboard;
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<SpawnedParticle> particles = new CopyOnWriteArrayList<>();
    private final List<PlayedSound> sounds = new CopyOnWriteArrayList<>();
    private volatile long gameTime;
    private volatile long dayTime;
    private volatile boolean raining;
    private volatile boolean thundering;
    private volatile int surfaceHeight = 64;

    public Level() { this(OVERWORLD, new RegistryAccess(), true); }

    public Level(ResourceKey<Level> dimension) { this(dimension, new RegistryAccess(), true); }

    /** Levels of one world share its registry access (biomes, structures) and scoreboard. */
    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this(dimension, registryAccess, isClientSide, new Scoreboard());
    }

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide, Scoreboard scoreboard) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.scoreboard = scoreboard;
        this.biomeSource = new BiomeSource(biome(ResourceLocation.withDefaultNamespace("plains")));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public RandomSource getRandom() { return random; }

    public Scoreboard getScoreboard() { return scoreboard; }

    // --- time and weather ---

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public void setGameTime(long t) { this.gameTime = t; }

    public void setDayTime(long t) { this.dayTime = t; }

    /**
     * Day here is just day time modulo 24000 below 12542, whatever the dimension or weather. In
     * Minecraft isDay comes from the sky darkness, so fixed-time dimensions such as the Nether are
     * never day.
     */
    public boolean isDay() { return Math.floorMod(dayTime, 24000L) < 12542L; }

    public boolean isNight() { return !isDay(); }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return raining && thundering; }

    /**
     * Gives exactly 0 or 1 and ignores partialTick, unlike Minecraft, which interpolates a rain
     * level that fades in and out.
     */
    public float getRainLevel(float partialTick) { return raining ? 1f : 0f; }

    public float getThunderLevel(float partialTick) { return isThundering() ? 1f : 0f; }

    /** clear, rain or thunder (thunder implies rain). */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    // --- biomes ---

    /** The holder of a biome id in this world's biome registry (made on first use). */
    public Holder<Biome> biome(ResourceLocation id) {
        Registry<Biome> reg = registryAccess.getOrCreate(Registries.BIOME);
        return reg.getHolder(id).map(h -> (Holder<Biome>) h).orElseGet(() -> reg.register(id, new Biome()));
    }

    public BiomeSource getBiomeSource() { return biomeSource; }

    /** Sets the biome of a whole chunk column. */
    public void setBiome(ChunkPos pos, Holder<Biome> biome) { biomeSource.setBiome(pos, biome); }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return biomeSource.getNoiseBiome(quartX, quartY, quartZ, null);
    }

    /**
     * Shifts block coordinates straight down to quart cells, unlike Minecraft, whose biome manager
     * jitters the lookup with a seeded offset so biome borders are not grid-aligned.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    // --- chunks and blocks ---

    public int getMinBuildHeight() { return -64; }

    public int getHeight() { return 384; }

    /**
     * Every dimension gets the same limits, -64 up to 320, unlike Minecraft, which takes them from
     * the dimension type; the Nether and End span 0 to 256 there.
     */
    public int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    /**
     * Fixed at 63 for every dimension, unlike Minecraft, where the Nether's sea level is 32.
     */
    public int getSeaLevel() { return 63; }

    public boolean hasChunk(int chunkX, int chunkZ) { return chunks.containsKey(new ChunkPos(chunkX, chunkZ)); }

    /** The loaded chunk, or a new empty one (not kept) where none is loaded. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        LevelChunk c = chunks.get(new ChunkPos(chunkX, chunkZ));
        // Minecraft loads or generates a missing chunk here on the server. Here the returned chunk
        // is not kept, so blocks set in it are lost.
        return c != null ? c : new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Loads (creates and keeps) the chunk at pos, or returns the loaded one. */
    public LevelChunk loadChunk(ChunkPos pos) { return chunks.computeIfAbsent(pos, p -> new LevelChunk(this, p)); }

    public List<LevelChunk> getLoadedChunks() { return new ArrayList<>(chunks.values()); }

    public BlockState getBlockState(BlockPos pos) { return getChunkAt(pos).getBlockState(pos); }

    /** The surface height of a column: above its top block, else the level's default surface. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored. A missing chunk or an all-air column gives the default
        // surface, unlike Minecraft, which returns the minimum build height there.
        LevelChunk c = chunks.get(new ChunkPos(x >> 4, z >> 4));
        Integer top = c == null ? null : c.getTopFilledY(x & 15, z & 15);
        return top != null ? top : surfaceHeight;
    }

    public void setDefaultSurfaceHeight(int y) { this.surfaceHeight = y; }

    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    // --- entities ---

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        entity.setLevel(this);
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<Entity> getAllEntities() { return List.copyOf(entities); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && box.intersects(e.getBoundingBox())) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && !e.isRemoved() && box.intersects(e.getBoundingBox())) out.add(e);
        return out;
    }

    // --- effects ---

    public void addParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(new SpawnedParticle(options, x, y, z, vx, vy, vz));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // The distanceDelay argument is ignored, unlike Minecraft's client level, which delays
        // distant sounds by their distance.
        sounds.add(new PlayedSound(x, y, z, sound, source, volume, pitch));
    }

    /** The particles spawned since the last call (and forgets them). */
    public List<SpawnedParticle> drainParticles() {
        List<SpawnedParticle> out = new ArrayList<>(particles);
        particles.removeAll(out);
        return out;
    }

    /** The sounds played since the last call (and forgets them). */
    public List<PlayedSound> drainSounds() {
        List<PlayedSound> out = new ArrayList<>(sounds);
        sounds.removeAll(out);
        return out;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}

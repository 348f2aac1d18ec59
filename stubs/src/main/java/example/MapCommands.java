// Example host: the commands that play the part of JourneyMap.
package example;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import fr.milabex.cobblemon_jei.journeymap.CobblemonJourneyMapPlugin;
import fr.milabex.cobblemon_jei.journeymap.SpawnOverlayManager;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.client.api.ClientAPI;
import journeymap.client.ui.fullscreen.Fullscreen;
import journeymap.client.ui.fullscreen.ThemeButton;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * JourneyMap's side: at `start` it builds the client API (data under the game folder) and initialises the
 * mod's plugin with it; `map` lists what the mod shows on the map, `map fullscreen` opens the fullscreen map
 * (which fires the add-on button event), `map button` presses the mod's toolbar button. After each `biome`
 * command {@link #markExplored} writes JourneyMap's chunk cache files for those chunks, as JourneyMap does for
 * the chunks the player has explored. `nearby` shows the in-world side of the radar: the entities around the
 * player (shiny, glowing), the particles and the sounds.
 */
final class MapCommands {
    private MapCommands() {}

    /** Size of a chunk cache file's header and chunk table: the table of 1024 ints starts at 0x1010. */
    private static final int CHUNK_TABLE_OFFSET = 0x1010;
    private static final int CHUNK_CACHE_MIN_SIZE = CHUNK_TABLE_OFFSET + 1024 * 4;

    /** How far around the player `nearby` lists entities, in blocks. */
    private static final int NEARBY_RADIUS = 64;

    /** The client API the plugin was given at `start`. */
    private ClientAPI api;

    static void register(ExampleHost host) {
        MapCommands m = new MapCommands();
        host.register("map", m::map);
        host.register("nearby", a -> nearby());
        host.onStart(m::start);
        host.onBiomeSet((chunks, biome) -> {
            try {
                markExplored(chunks);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private void start() {
        api = new ClientAPI(Minecraft.getInstance().gameDirectory);
        try {
            api.loadPlugin(CobblemonJourneyMapPlugin.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("JourneyMap plugin could not be loaded: " + e, e);
        }
    }

    // ---- explored chunks ----

    /**
     * Marks the chunks from (cx1, cz1) to (cx2, cz2) of the current dimension explored, the way JourneyMap
     * records them: per region, its chunk cache file dataRoot/sp/World/dimension/chunk_cache/c.RX.RZ.jmc
     * gets a positive length at index localX + 32 * localZ of the chunk table at 0x1010 (big-endian ints).
     */
    public static void markExplored(int cx1, int cz1, int cx2, int cz2) throws IOException {
        List<ChunkPos> chunks = new ArrayList<>();
        for (int cx = Math.min(cx1, cx2); cx <= Math.max(cx1, cx2); cx++) {
            for (int cz = Math.min(cz1, cz2); cz <= Math.max(cz1, cz2); cz++) chunks.add(new ChunkPos(cx, cz));
        }
        markExplored(chunks);
    }

    /** Marks the given chunks of the current dimension explored (see {@link #markExplored(int, int, int, int)}). */
    public static void markExplored(Collection<ChunkPos> chunks) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        ResourceKey<Level> dim = mc.level != null ? mc.level.dimension() : Level.OVERWORLD;
        File dataRoot = new File(mc.gameDirectory, "journeymap/data"); // as the client API's
        File chunkCache = new File(new File(new File(new File(dataRoot, "sp"), worldName(mc)), dim.location().getPath()), "chunk_cache");
        if (!chunkCache.isDirectory() && !chunkCache.mkdirs()) throw new IOException("cannot create " + chunkCache);
        for (ChunkPos chunk : chunks) {
            File file = new File(chunkCache, "c." + (chunk.x >> 5) + "." + (chunk.z >> 5) + ".jmc");
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                if (raf.length() < CHUNK_CACHE_MIN_SIZE) raf.setLength(CHUNK_CACHE_MIN_SIZE);
                raf.seek(CHUNK_TABLE_OFFSET + 4L * ((chunk.x & 31) + 32 * (chunk.z & 31)));
                raf.writeInt(1);
            }
        }
    }

    private static String worldName(Minecraft mc) {
        MinecraftServer server = mc.getSingleplayerServer();
        String name = server != null && server.getWorldData() != null ? server.getWorldData().getLevelName() : null;
        return name == null || name.isBlank() ? "World" : name;
    }

    // ---- map ----

    private String map(String[] args) throws Exception {
        if (api == null) return "error: not started";
        String sub = args.length == 0 ? "" : args[0];
        switch (sub) {
            case "":
                return listOverlays();
            case "fullscreen":
                return openFullscreen();
            case "button":
                return pressButton();
            default:
                return "error: usage: map [fullscreen|button]";
        }
    }

    /** Lets a spawn scan in flight finish and its results reach the map (they are posted to the game thread). */
    private static void settle() throws InterruptedException {
        Minecraft mc = Minecraft.getInstance();
        long deadline = System.currentTimeMillis() + 10_000;
        boolean waited = false;
        while (SpawnOverlayManager.INSTANCE.getScanProgress().isScanning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            waited = true;
        }
        if (waited) Thread.sleep(200);
        mc.runTasks();
    }

    private String listOverlays() throws InterruptedException {
        settle();
        StringBuilder out = new StringBuilder();
        List<Overlay> overlays = api.getOverlays();
        if (overlays.isEmpty()) {
            out.append("no overlay");
        } else {
            out.append(overlays.size()).append(overlays.size() == 1 ? " overlay" : " overlays");
            for (Overlay o : overlays) out.append('\n').append(describe(o));
        }
        for (Map.Entry<String, List<Waypoint>> e : api.getAllWaypoints().entrySet()) {
            for (Waypoint w : e.getValue()) {
                BlockPos p = w.getBlockPos();
                out.append(String.format("%nwaypoint \"%s\" group \"%s\" %s at %d,%d,%d colour #%06X%s", w.getName(), w.getGroupName(),
                        w.getPrimaryDimension(), p.getX(), p.getY(), p.getZ(), w.getColor() & 0xFFFFFF,
                        w.getIconResourceLocation() != null ? " icon " + w.getIconResourceLocation() : ""));
            }
        }
        return out.toString();
    }

    private static String describe(Overlay o) {
        StringBuilder s = new StringBuilder();
        if (o instanceof PolygonOverlay poly) {
            ShapeProperties shape = poly.getShapeProperties();
            List<MapPolygon> holes = poly.getOuterArea().getHoles();
            s.append(String.format("polygon [%s] %s fill #%06X@%.2f stroke #%06X@%.2f: %s", o.getOverlayGroupName(),
                    o.getDimension().location(), shape.getFillColor() & 0xFFFFFF, shape.getFillOpacity(),
                    shape.getStrokeColor() & 0xFFFFFF, shape.getStrokeOpacity(), corners(poly.getOuterArea().getHull())));
            for (MapPolygon hole : holes) s.append(" hole ").append(corners(hole));
        } else if (o instanceof MarkerOverlay marker) {
            BlockPos p = marker.getPoint();
            MapImage icon = marker.getIcon();
            s.append(String.format("marker [%s] %s at %d,%d,%d icon %s tint #%06X@%.2f", o.getOverlayGroupName(),
                    o.getDimension().location(), p.getX(), p.getY(), p.getZ(), icon.getImageLocation(),
                    icon.getColor() & 0xFFFFFF, icon.getOpacity()));
        } else {
            s.append(o);
        }
        if (o.getLabel() != null) {
            s.append(String.format(" label \"%s\" (#%06X)", plain(o.getLabel()), o.getTextProperties().getColor() & 0xFFFFFF));
        }
        if (o.getTitle() != null) {
            for (String line : o.getTitle().split("\n")) s.append("\n    ").append(plain(line));
        }
        return s.toString();
    }

    /** Corners as (x,z), each polygon's points in order. */
    private static String corners(MapPolygon polygon) {
        return polygon.getPoints().stream().map(p -> "(" + p.getX() + "," + p.getZ() + ")").collect(Collectors.joining(" "));
    }

    /** Text without its formatting codes (§ and the character after it). */
    private static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    // ---- what the player sees and hears around them ----

    /** Entities near the player (Pokémon: species, shiny, glowing), then the particles and sounds of the level since last asked. */
    private static String nearby() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return "error: not in a world";
        StringBuilder out = new StringBuilder();
        for (Entity e : mc.level.getAllEntities()) {
            if (e == mc.player) continue;
            double distance = Math.sqrt(e.distanceToSqr(mc.player));
            if (distance > NEARBY_RADIUS) continue;
            BlockPos p = e.blockPosition();
            String what = e instanceof PokemonEntity pe
                    ? pe.getPokemon().getSpecies().getName() + (pe.getPokemon().getShiny() ? " shiny" : "") + (pe.getPokemon().isWild() ? " wild" : "")
                    : e.getClass().getSimpleName();
            if (out.length() > 0) out.append('\n');
            out.append(String.format("entity %d: %s at %d,%d,%d (%d m)%s", e.getId(), what, p.getX(), p.getY(), p.getZ(),
                    (int) distance, e.hasGlowingTag() ? " glowing" : ""));
        }
        if (out.length() == 0) out.append("no entity within ").append(NEARBY_RADIUS).append(" blocks");
        Map<String, Integer> particles = new TreeMap<>();
        for (Level.SpawnedParticle sp : mc.level.drainParticles()) {
            particles.merge(String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(sp.options().getType())), 1, Integer::sum);
        }
        out.append("\nparticles: ").append(particles.isEmpty() ? "none" : particles.entrySet().stream()
                .map(en -> en.getValue() + " " + en.getKey()).collect(Collectors.joining(", ")));
        List<String> sounds = mc.level.drainSounds().stream().map(s -> s.sound().getLocation().toString()).toList();
        out.append("\nsounds: ").append(sounds.isEmpty() ? "none" : String.join(", ", sounds));
        return out.toString();
    }

    // ---- fullscreen ----

    private static String openFullscreen() throws InterruptedException {
        settle();
        Fullscreen fullscreen = new Fullscreen();
        Minecraft.getInstance().setScreen(fullscreen);
        return "fullscreen map opened\n" + describeButtons(fullscreen);
    }

    private static String describeButtons(Fullscreen fullscreen) {
        List<ThemeButton> buttons = fullscreen.getAddonButtons().getButtons();
        if (buttons.isEmpty()) return "no add-on button";
        StringBuilder s = new StringBuilder();
        for (ThemeButton b : buttons) {
            if (s.length() > 0) s.append('\n');
            s.append(String.format("add-on button \"%s\" %s at %d,%d %dx%d icon %s (labels on \"%s\", off \"%s\")",
                    plain(b.getButton().getMessage().getString()), b.isToggled() ? "on" : "off", b.getButton().getX(),
                    b.getButton().getY(), b.getButton().getWidth(), b.getButton().getHeight(), b.getIcon(),
                    plain(b.getLabelOn()), plain(b.getLabelOff())));
            for (String line : b.getTooltip()) s.append("\n    ").append(plain(line));
        }
        return s.toString();
    }

    private static String pressButton() throws InterruptedException {
        Minecraft mc = Minecraft.getInstance();
        StringBuilder out = new StringBuilder();
        if (!(mc.screen instanceof Fullscreen)) out.append(openFullscreen()).append('\n');
        Fullscreen fullscreen = (Fullscreen) mc.screen;
        List<ThemeButton> buttons = fullscreen.getAddonButtons().getButtons();
        if (buttons.isEmpty()) return out.append("error: the fullscreen map has no add-on button").toString();
        ThemeButton button = buttons.get(0);
        out.append("pressed \"").append(plain(button.getButton().getMessage().getString())).append("\"");
        button.getButton().onPress();
        mc.runTasks();
        out.append("\nscreen: ").append(mc.screen == null ? "none" : mc.screen.getClass().getName());
        return out.toString();
    }
}

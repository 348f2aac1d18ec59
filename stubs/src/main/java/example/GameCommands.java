// Example host: the commands that play the part of the game, NeoForge and Cobblemon.
package example;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokedex.PokedexDataChangedEvent;
import com.cobblemon.mod.common.api.events.pokemon.EvolutionCompleteEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonScannedEvent;
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.authlib.GameProfile;
import fr.milabex.cobblemon_jei.neoforge.CobblemonJeiNeoForge;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.lwjgl.glfw.GLFW;

final class GameCommands {
    private static final String PLAYER_NAME = "Milo";

    private final ExampleHost host;
    private Minecraft mc;
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private final Map<ResourceKey<Level>, ClientLevel> clientLevels = new LinkedHashMap<>();
    private RegistryAccess registryAccess;
    private Scoreboard scoreboard;

    private GameCommands(ExampleHost host) { this.host = host; }

    static void register(ExampleHost host) {
        GameCommands g = new GameCommands(host);
        host.register("mod", g::mod);
        host.register("start", a -> g.start());
        host.register("tp", g::tp);
        host.register("biome", g::biome);
        host.register("time", g::time);
        host.register("weather", g::weather);
        host.register("entity", g::entity);
        host.register("party", a -> g.own(a, true));
        host.register("pc", a -> g.own(a, false));
        host.register("dex", g::dex);
        host.register("score", g::score);
        host.register("chunk", g::chunk);
        host.register("event", g::event);
        host.register("key", g::key);
        host.register("tick", g::tick);
        host.register("click", a -> { g.need(a, 2); g.frameAt(a); return "clicked: " + g.mc.click(num(a[0]), num(a[1]), a.length > 2 ? (int) num(a[2]) : 0); });
        host.register("scroll", a -> { g.need(a, 3); g.frameAt(a); return "scrolled: " + g.mc.scroll(num(a[0]), num(a[1]), num(a[2])); });
        host.register("type", a -> { g.mc().render(); g.mc.typeText(String.join(" ", a)); return "typed \"" + String.join(" ", a) + "\""; });
        host.register("render", g::render);
        host.register("screen", a -> g.mc().screen == null ? "screen: none" : "screen: " + g.mc().screen.getClass().getSimpleName());
        host.register("chat", a -> g.chat());
        host.register("file", g::file);
    }

    // --- helpers ---

    private Minecraft mc() {
        if (mc == null) throw new IllegalStateException("the game is not started (use start)");
        return mc;
    }

    private void need(String[] args, int n) {
        if (args.length < n) throw new IllegalArgumentException("needs " + n + " arguments");
    }

    /** The frame the player sees with the pointer at (x, y), drawn before the input it precedes. */
    private void frameAt(String[] a) {
        mc().moveMouse(num(a[0]), num(a[1]));
        mc.render();
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static int integer(String s) { return Integer.parseInt(s); }

    private static ResourceLocation id(String s, String namespace) {
        return s.contains(":") ? ResourceLocation.parse(s) : ResourceLocation.fromNamespaceAndPath(namespace, s);
    }

    /** A species by name, optionally with a form after a slash (drizzlet/frost). */
    private static Pokemon pokemon(String spec, int level) {
        String[] parts = spec.split("/", 2);
        Species species = PokemonSpecies.INSTANCE.getByName(parts[0]);
        if (species == null) throw new IllegalArgumentException("unknown species " + parts[0]);
        Pokemon p = species.create(level);
        if (parts.length > 1) {
            FormData form = species.getForms().stream().filter(f -> f.getName().equalsIgnoreCase(parts[1])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("unknown form " + parts[1]));
            p.setForm(form);
        }
        for (var move : p.getForm().getMoves().getLevelUpMovesUpTo(level)) p.getMoveSet().add(move);
        return p;
    }

    private static String describe(Pokemon p) {
        String form = p.getForm().isStandard() ? "" : " (" + p.getForm().getName() + ")";
        return p.getSpecies().getName() + form + " lv" + p.getLevel() + (p.getShiny() ? " shiny" : "");
    }

    private LocalPlayer player() {
        LocalPlayer p = mc().player;
        if (p == null) throw new IllegalStateException("no player");
        return p;
    }

    private ServerLevel serverLevel(ResourceKey<Level> dim) { return server.createLevel(dim); }

    private List<Level> levels() {
        return List.of(mc().level, serverLevel(mc().level.dimension()));
    }

    // --- boot ---

    private String mod(String[] a) {
        need(a, 1);
        if (host.isStarted()) throw new IllegalStateException("mods are marked before start");
        ModList.get().markLoaded(a[0]);
        return "mod " + a[0] + " loaded";
    }

    private String start() throws Exception {
        if (host.isStarted()) throw new IllegalStateException("already started");
        File dir = host.gameDirectory();
        Files.createDirectories(dir.toPath());
        for (String m : List.of("minecraft", "neoforge", "cobblemon", "jei", "jade", "journeymap", "cobblemon_jei")) ModList.get().markLoaded(m);

        mc = new Minecraft(dir);
        Minecraft.setInstance(mc);
        Cobblemon.initialize();

        // The world: one registry access and scoreboard shared by client and server levels.
        registryAccess = new RegistryAccess();
        scoreboard = new Scoreboard();
        ClientPacketListener connection = new ClientPacketListener(scoreboard);
        mc.setConnection(connection);
        server = new MinecraftServer(new File(dir, "saves/Example").toPath(), new WorldData("Example"), registryAccess);
        mc.setSingleplayerServer(server);
        ClientLevel level = clientLevel(Level.OVERWORLD);
        mc.level = level;
        LocalPlayer player = new LocalPlayer(level, connection, PLAYER_NAME);
        player.setPos(0.5, 64, 0.5);
        level.addEntity(player);
        mc.player = player;
        connection.addPlayer(new GameProfile(player.getUUID(), PLAYER_NAME));
        serverPlayer = new ServerPlayer(serverLevel(Level.OVERWORLD), PLAYER_NAME);
        serverPlayer.setUUID(player.getUUID());
        serverPlayer.setPos(0.5, 64, 0.5);
        server.getPlayerList().addPlayer(serverPlayer);

        // Cobblemon's species from the data packs.
        Map<ResourceLocation, Species> species = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : server.getResourceManager().listResources("species", r -> r.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            ResourceLocation speciesId = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), path.substring(path.lastIndexOf('/') + 1, path.length() - 5));
            try (Reader r = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                species.put(speciesId, PokemonSpecies.INSTANCE.parse(r, speciesId));
            }
        }
        PokemonSpecies.INSTANCE.reload(species);

        // The mod entry, with its mod bus.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        new CobblemonJeiNeoForge(modBus);
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        host.markStarted();
        return "started: game directory " + dir.getPath() + ", player " + PLAYER_NAME + " in " + level.dimension().location()
                + ", " + species.size() + " species, " + mc.options.keyMappings.size() + " key mappings";
    }

    private ClientLevel clientLevel(ResourceKey<Level> dim) {
        return clientLevels.computeIfAbsent(dim, d -> {
            mc.getConnection().addLevel(d);
            return new ClientLevel(d, registryAccess, scoreboard);
        });
    }

    // --- world input ---

    private String tp(String[] a) {
        need(a, 3);
        LocalPlayer p = player();
        if (a.length > 3) {
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, id(a[3], "minecraft"));
            ClientLevel next = clientLevel(dim);
            if (next != mc.level) {
                mc.level.removeEntity(p);
                next.addEntity(p);
                mc.level = next;
            }
        }
        // Coordinates must be plain numbers, unlike the game's /tp, which also takes relative ~
        // values; the game's /tp has no dimension argument, while here a fourth word first moves
        // the player to that dimension's client level.
        p.setPos(num(a[0]), num(a[1]), num(a[2]));
        serverPlayer.setPos(num(a[0]), num(a[1]), num(a[2]));
        return "player at " + p.blockPosition().toShortString() + " in " + mc.level.dimension().location()
                + " (biome " + mc.level.getBiome(p.blockPosition()).unwrapKey().map(k -> k.location().toString()).orElse("?") + ")";
    }

    private String biome(String[] a) {
        need(a, 5);
        int x1 = integer(a[0]), z1 = integer(a[1]), x2 = integer(a[2]), z2 = integer(a[3]);
        ResourceLocation biomeId = id(a[4], "minecraft");
        Holder<Biome> holder = mc().level.biome(biomeId);
        Registry<Biome> reg = registryAccess.getOrCreate(Registries.BIOME);
        for (int i = 5; i < a.length; i++) {
            if (!a[i].startsWith("#")) throw new IllegalArgumentException("a tag starts with #: " + a[i]);
            reg.bindTag(TagKey.create(Registries.BIOME, id(a[i].substring(1), "minecraft")), biomeId);
        }
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                ChunkPos pos = new ChunkPos(x, z);
                for (Level l : levels()) l.setBiome(pos, holder);
                chunks.add(pos);
            }
        }
        for (ExampleHost.BiomeHook hook : host.biomeHooks()) hook.run(chunks, biomeId);
        return chunks.size() + " chunks are " + biomeId + (a.length > 5 ? " " + String.join(" ", List.of(a).subList(5, a.length)) : "");
    }

    private String time(String[] a) {
        need(a, 1);
        // Only a raw tick count is read, by Long.parseLong; the game's /time set also accepts day,
        // noon, night, midnight and units such as 1d, which throw here.
        for (Level l : levels()) l.setDayTime(Long.parseLong(a[0]));
        return "time " + a[0] + " (" + (mc.level.isDay() ? "day" : "night") + ")";
    }

    private String weather(String[] a) {
        need(a, 1);
        boolean rain = a[0].equals("rain"), thunder = a[0].equals("thunder");
        if (!rain && !thunder && !a[0].equals("clear")) throw new IllegalArgumentException("weather clear|rain|thunder");
        // thunder passes rain as false, whereas the game's /weather thunder turns rain on as well.
        for (Level l : levels()) l.setWeather(rain, thunder);
        return "weather " + a[0];
    }

    private String entity(String[] a) {
        need(a, 4);
        Pokemon p = pokemon(a[0], 10);
        List<String> flags = List.of(a).subList(4, a.length);
        p.setShiny(flags.contains("shiny"));
        PokemonEntity e = new PokemonEntity(mc().level, p);
        e.setPos(num(a[1]), num(a[2]), num(a[3]));
        if (flags.contains("pastured")) {
            p.setOwner(player());
            p.setCurrentFullness(40);
            e.tether(e.blockPosition().below());
        }
        mc.level.addEntity(e);
        return "entity " + e.getId() + ": " + describe(p) + " at " + e.blockPosition().toShortString() + (flags.contains("pastured") ? " pastured" : "");
    }

    private String own(String[] a, boolean party) {
        need(a, 1);
        Pokemon p = pokemon(a[0], a.length > 1 ? integer(a[1]) : 5);
        p.setOwner(player());
        if (party) {
            if (!CobblemonClient.INSTANCE.getStorage().getParty().add(p)) throw new IllegalStateException("the party is full");
        } else {
            CobblemonClient.INSTANCE.getStorage().getOrCreatePC(player().getUUID()).add(p);
        }
        return (party ? "party: " : "pc: ") + describe(p);
    }

    private String dex(String[] a) {
        need(a, 2);
        Pokemon p = pokemon(a[0], 1);
        PokedexEntryProgress k = switch (a[1]) {
            case "seen" -> PokedexEntryProgress.ENCOUNTERED;
            case "caught" -> PokedexEntryProgress.CAUGHT;
            default -> throw new IllegalArgumentException("dex <species> seen|caught");
        };
        CobblemonClient.INSTANCE.getClientPokedexData().setKnowledge(p.getSpecies().getResourceIdentifier(), k, p.getForm().getName().toLowerCase(), false);
        return "dex: " + p.getSpecies().getName() + " " + a[1];
    }

    private String score(String[] a) {
        need(a, 3);
        mc();
        Objective o = scoreboard.addObjective(a[0], Component.literal(a[0]));
        scoreboard.setScore(ScoreHolder.forNameOnly(a[1]), o, integer(a[2]));
        boolean sidebar = a.length > 3 && a[3].equals("sidebar");
        if (sidebar) scoreboard.setDisplayObjective(DisplaySlot.SIDEBAR, o);
        ClientPacketListener c = mc.getConnection();
        if (c.getPlayerInfo(a[1]) == null) {
            c.addPlayer(new GameProfile(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes(StandardCharsets.UTF_8)), a[1]));
        }
        return "score " + a[0] + " " + a[1] + " = " + a[2] + (sidebar ? " (objective on the sidebar)" : "");
    }

    private String chunk(String[] a) {
        need(a, 2);
        ClientLevel level = mc().level;
        LevelChunk chunk = level.loadChunk(new ChunkPos(integer(a[0]), integer(a[1])));
        StringBuilder out = new StringBuilder("chunk " + chunk.getPos() + " loaded");
        for (int i = 2; i < a.length; i++) {
            if (a[i].equals("structure") && i + 1 < a.length) {
                ResourceLocation sid = id(a[++i], "minecraft");
                Registry<Structure> reg = registryAccess.getOrCreate(Registries.STRUCTURE);
                Structure s = reg.getOptional(sid).orElseGet(() -> reg.register(sid, new Structure()).value());
                BlockPos min = chunk.getPos().getWorldPosition();
                // The start spans only this chunk's 16 by 16 columns from y 60 to 80, while a
                // generated structure's box comes from its pieces.
                chunk.setStartForStructure(s, new StructureStart(s, chunk.getPos(), new BoundingBox(min.getX(), 60, min.getZ(), min.getX() + 15, 80, min.getZ() + 15)));
                out.append(", structure ").append(sid);
            } else if (a[i].equals("block") && i + 4 < a.length) {
                BlockPos pos = new BlockPos(integer(a[i + 1]), integer(a[i + 2]), integer(a[i + 3]));
                Block block = BuiltInRegistries.BLOCK.get(id(a[i + 4], "minecraft"));
                chunk.setBlockState(pos, block.defaultBlockState());
                out.append(", block ").append(a[i + 4]).append(" at ").append(pos.toShortString());
                i += 4;
            } else {
                throw new IllegalArgumentException("chunk <cx> <cz> [structure <id>] [block <x> <y> <z> <blockId>]");
            }
        }
        // Every chunk is reported as newly generated (true), even one loaded again, whereas
        // NeoForge marks only a chunk's first load that way.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, true));
        return out.toString();
    }

    // --- game events ---

    private String event(String[] a) {
        need(a, 2);
        LocalPlayer player = player();
        switch (a[0]) {
            case "capture" -> {
                Pokemon p = pokemon(a[1], 10);
                p.setShiny(a.length > 2 && a[2].equals("shiny"));
                p.setOwner(player);
                if (!CobblemonClient.INSTANCE.getStorage().getParty().add(p)) CobblemonClient.INSTANCE.getStorage().getOrCreatePC(player.getUUID()).add(p);
                learn(p, PokedexEntryProgress.CAUGHT);
                CobblemonEvents.POKEMON_CAPTURED.post(new PokemonCapturedEvent(p, player));
                return "captured " + describe(p);
            }
            case "scan" -> {
                Pokemon p = pokemon(a[1], 10);
                learn(p, PokedexEntryProgress.ENCOUNTERED);
                CobblemonEvents.POKEMON_SCANNED.post(new PokemonScannedEvent(player, p));
                return "scanned " + describe(p);
            }
            case "evolve" -> {
                need(a, 3);
                Species from = pokemon(a[1], 1).getSpecies();
                Species to = pokemon(a[2], 1).getSpecies();
                Pokemon p = null;
                for (Pokemon q : CobblemonClient.INSTANCE.getStorage().getParty()) if (q.getSpecies() == from) { p = q; break; }
                if (p == null) throw new IllegalArgumentException("no " + from.getName() + " in the party");
                p.setSpecies(to);
                learn(p, PokedexEntryProgress.CAUGHT);
                CobblemonEvents.EVOLUTION_COMPLETE.post(new EvolutionCompleteEvent(p));
                return from.getName() + " evolved into " + describe(p);
            }
            default -> throw new IllegalArgumentException("event capture|scan|evolve");
        }
    }

    /** The Pokédex learns of the Pokémon (knowledge only rises) and tells its listeners. */
    private void learn(Pokemon p, PokedexEntryProgress k) {
        var dex = CobblemonClient.INSTANCE.getClientPokedexData();
        var record = dex.getOrCreateSpeciesRecord(p.getSpecies().getResourceIdentifier());
        record.addInformation(p.getForm().getName().toLowerCase(), k, p.getShiny());
        CobblemonEvents.POKEDEX_DATA_CHANGED_POST.post(new PokedexDataChangedEvent.Post(p, k, player().getUUID()));
    }

    // --- input ---

    /** GLFW key codes by name (the constants are compiled in; the GLFW class itself needs the native library). */
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE), Map.entry("ENTER", GLFW.GLFW_KEY_ENTER), Map.entry("TAB", GLFW.GLFW_KEY_TAB),
            Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE), Map.entry("DELETE", GLFW.GLFW_KEY_DELETE), Map.entry("SPACE", GLFW.GLFW_KEY_SPACE),
            Map.entry("LEFT", GLFW.GLFW_KEY_LEFT), Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("UP", GLFW.GLFW_KEY_UP),
            Map.entry("DOWN", GLFW.GLFW_KEY_DOWN), Map.entry("HOME", GLFW.GLFW_KEY_HOME), Map.entry("END", GLFW.GLFW_KEY_END),
            Map.entry("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP), Map.entry("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN));

    private String key(String[] a) {
        need(a, 1);
        String name = a[0].toUpperCase();
        Integer code = KEYS.get(name);
        if (code == null && name.matches("[A-Z0-9]")) code = (int) name.charAt(0); // GLFW_KEY_A.. and GLFW_KEY_0.. are the ASCII codes
        // Only F1 to F12 are accepted, although GLFW numbers F1 to F25 consecutively; F5 gives
        // GLFW_KEY_F1 + 4.
        if (code == null && name.matches("F([1-9]|1[0-2])")) code = GLFW.GLFW_KEY_F1 + integer(name.substring(1)) - 1;
        if (code == null) throw new IllegalArgumentException("unknown key " + a[0]);
        int times = a.length > 1 ? integer(a[1]) : 1;
        for (int i = 0; i < times; i++) {
            mc().render();
            mc.pressKey(code);
        }
        return "key " + name + (times > 1 ? " x" + times : "");
    }

    /**
     * Client ticks at the game's pace (20 a second). Then the background work they started on the common pool
     * is let finish and its results handed to the game thread, so what follows sees them.
     */
    private String tick(String[] a) throws InterruptedException {
        int n = a.length > 0 ? integer(a[0]) : 1;
        long next = System.nanoTime();
        for (int i = 0; i < n; i++) {
            // Each tick is scheduled 50 ms after the previous tick's slot, not after it ends, so
            // after a slow tick the next ones run without sleeping until the schedule is met, with
            // no limit; the game runs at most ten catch-up ticks per frame.
            mc().tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        mc.runTasks();
        return n + (n == 1 ? " tick" : " ticks");
    }

    // --- output ---

    /**
     * render [all] [at <x> <y>] [in <x1> <y1> <x2> <y2>]: what one frame draws (text, items, tooltips, HUD layers;
     * all: fills and textures too), with the pointer moved to (x, y) first, limited to what starts inside the area
     * and lies above the last full-screen backdrop.
     */
    private String render(String[] a) {
        boolean all = false;
        int[] area = null;
        for (int i = 0; i < a.length; i++) {
            switch (a[i]) {
                case "all" -> all = true;
                case "at" -> { mc().moveMouse(num(a[i + 1]), num(a[i + 2])); i += 2; }
                case "in" -> { area = new int[] {integer(a[i + 1]), integer(a[i + 2]), integer(a[i + 3]), integer(a[i + 4])}; i += 4; }
                default -> throw new IllegalArgumentException("render [all] [at <x> <y>] [in <x1> <y1> <x2> <y2>]");
            }
        }
        GuiGraphics g = mc().render();
        List<GuiGraphics.Drawn> drawn = g.getDrawn();
        if (area != null) {
            // An area shows the top layer: what is drawn after the last full-screen backdrop (a modal's shade).
            for (int i = drawn.size() - 1; i >= 0; i--) {
                GuiGraphics.Drawn d = drawn.get(i);
                if (d.kind().equals("fill") && d.x() <= 0 && d.y() <= 0 && d.width() >= g.guiWidth() && d.height() >= g.guiHeight()) {
                    drawn = drawn.subList(i, drawn.size());
                    break;
                }
            }
        }
        StringBuilder out = new StringBuilder();
        for (GuiGraphics.Drawn d : drawn) {
            if (!all && !List.of("text", "item", "decoration", "tooltip", "layer").contains(d.kind())) continue;
            boolean inside = area == null || d.kind().equals("tooltip")
                    || (d.x() >= area[0] && d.y() >= area[1] && d.x() <= area[2] && d.y() <= area[3]);
            if (!inside) continue;
            if (out.length() > 0) out.append('\n');
            out.append("  ").append(d);
        }
        return out.length() == 0 ? "(nothing drawn)" : out.toString();
    }

    private String chat() {
        List<String> lines = new ArrayList<>();
        for (String line : mc().gui.drainLines()) lines.add(Font.strip(line));
        // Sounds in the order first played, a repeated one counted once with its number.
        Map<String, Integer> sounds = new LinkedHashMap<>();
        for (SoundInstance s : mc.getSoundManager().drainPlayed()) sounds.merge(String.valueOf(s.getLocation()), 1, Integer::sum);
        sounds.forEach((id, n) -> lines.add("[sound] " + id + (n > 1 ? " x" + n : "")));
        return lines.isEmpty() ? "(no new chat)" : String.join("\n", lines);
    }

    private String file(String[] a) throws Exception {
        need(a, 1);
        File f = new File(host.gameDirectory(), a[0]);
        if (!f.isFile()) return "file " + a[0] + ": none";
        byte[] bytes = Files.readAllBytes(f.toPath());
        try {
            return "file " + a[0] + ":\n" + StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes));
        } catch (java.nio.charset.CharacterCodingException e) {
            return "file " + a[0] + ": " + bytes.length + " bytes, binary";
        }
    }
}

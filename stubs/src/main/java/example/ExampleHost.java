// Example host: plays the part of Minecraft with NeoForge, JEI, Jade and JourneyMap loaded, for running the mod by hand.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

/**
 * Reads commands, one a line, and prints what a player would see. {@link #exec} runs one command and returns
 * its output, so tests drive the mod the same way. Commands are registered by GameCommands (the game, NeoForge
 * and Cobblemon), JeiJadeCommands (JEI and Jade) and MapCommands (JourneyMap).
 */
public class ExampleHost {

    /** One command: its arguments (the words after its name) in, the printed text out. */
    public interface Command {
        String run(String[] args) throws Exception;
    }

    /** Told which chunks a `biome` command gave which biome (after the levels have it). */
    public interface BiomeHook {
        void run(List<ChunkPos> chunks, ResourceLocation biome);
    }

    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final List<Runnable> startHooks = new ArrayList<>();
    private final List<BiomeHook> biomeHooks = new ArrayList<>();
    private final File gameDirectory;
    private boolean started;

    /** A host whose game directory is run/. */
    public ExampleHost() {
        this(new File("run"));
    }

    public ExampleHost(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        GameCommands.register(this);
        JeiJadeCommands.register(this);
        MapCommands.register(this);
    }

    public void register(String name, Command command) {
        commands.put(name, command);
    }

    /** Runs at `start`, after the game and the mod entry are up, in the order added. */
    public void onStart(Runnable hook) {
        startHooks.add(hook);
    }

    /** Runs after each `biome` command, in the order added. */
    public void onBiomeSet(BiomeHook hook) {
        biomeHooks.add(hook);
    }

    List<BiomeHook> biomeHooks() {
        return biomeHooks;
    }

    public File gameDirectory() {
        return gameDirectory;
    }

    public boolean isStarted() {
        return started;
    }

    void markStarted() {
        started = true;
        for (Runnable hook : startHooks) hook.run();
    }

    /** Runs one command line and returns what it prints (an error line when it fails). */
    public String exec(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return "";
        String[] words = trimmed.split("\\s+");
        Command command = commands.get(words[0]);
        if (command == null) return "error: unknown command '" + words[0] + "'";
        try {
            String out = command.run(Arrays.copyOfRange(words, 1, words.length));
            return out == null ? "" : out;
        } catch (Throwable t) {
            return "error: " + t;
        }
    }

    public static void main(String[] args) throws Exception {
        // The game's log stays quiet below warnings unless asked otherwise (-Dorg.slf4j.simpleLogger.defaultLogLevel=info).
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        // The event bus logs through Log4j's API; its plain logger needs no configuration.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        ExampleHost host = new ExampleHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String out = host.exec(line);
            if (!out.isEmpty()) System.out.println(out);
        }
        System.exit(0);
    }
}

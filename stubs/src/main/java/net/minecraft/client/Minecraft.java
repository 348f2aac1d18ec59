// Stand-in for Minecraft: the client singleton (screen, player, level, font, options, HUD, sounds, connection, game folder) and the input and frame steps the host drives.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui;
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final ResourceManager resourceManager = new ResourceManager("assets");
    private final MinecraftSessionService sessionService = this::findProfile;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private MinecraftServer singleplayerServer;
    private double mouseX;
    private double mouseY;

    /** A client whose game folder is the given one; the thread that makes it is the game thread. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(this);
    }

    /** The client; made with the game folder run/ on first use unless one was set. */
    public static Minecraft getInstance() {
        Minecraft mc = instance;
        if (mc == null) {
            synchronized (Minecraft.class) {
                if (instance == null) instance = new Minecraft(new File("run"));
                mc = instance;
            }
        }
        return mc;
    }

    public static void setInstance(Minecraft minecraft) { instance = minecraft; }

    // --- parts ---

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public SkinManager getSkinManager() { return skinManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public MinecraftSessionService getMinecraftSessionService() { return sessionService; }

    /** Profiles are known for the players in the tab list (nothing is asked of any outside service). */
    private ProfileResult findProfile(java.util.UUID id, boolean requireSecure) {
        ClientPacketListener c = connection;
        if (c == null) return null;
        for (PlayerInfo p : c.getOnlinePlayers()) if (p.getProfile().getId().equals(id)) return new ProfileResult(p.getProfile());
        return null;
    }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public void setCurrentServer(ServerData server) { this.currentServer = server; }

    /** The integrated server of a single-player world, or null when playing on a remote server. */
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(MinecraftServer server) { this.singleplayerServer = server; }

    // --- screens and tasks ---

    /** Closes the current screen and opens the given one (laid out at the window's GUI size), or none. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs the task now on the game thread, else queues it for the next tick or frame. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else tasks.add(task);
    }

    /** Runs the tasks queued from other threads. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    // --- what the host drives ---

    /** One client tick: queued tasks, ClientTickEvent.Pre, the level's clock, ClientTickEvent.Post. */
    public void tick() {
        runTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null) {
            level.setGameTime(level.getGameTime() + 1);
            level.setDayTime(level.getDayTime() + 1);
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** A key going down: to the open screen, else a press of every key mapping bound to it. */
    public void pressKey(int keyCode) {
        if (screen != null) {
            screen.keyPressed(keyCode, 0, 0);
            return;
        }
        for (KeyMapping k : options.keyMappings) if (k.matches(keyCode, 0)) k.click();
    }

    /** Typed characters, one by one, to the open screen. */
    public void typeText(String text) {
        for (char c : text.toCharArray()) if (screen != null) screen.charTyped(c, 0);
    }

    /** Moves the mouse pointer to GUI coordinates (what the next frame sees hovered). */
    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /** A click at GUI coordinates: ScreenEvent.MouseButtonPressed.Pre, then (unless cancelled) the screen's press; then its release. */
    public boolean click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        Screen s = screen;
        if (s == null) return false;
        boolean handled = NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(s, x, y, button)).isCanceled()
                || s.mouseClicked(x, y, button);
        if (screen != null) screen.mouseReleased(x, y, button);
        return handled;
    }

    /** A wheel turn at GUI coordinates (positive is away from the player, up). */
    public boolean scroll(double x, double y, double amount) {
        mouseX = x;
        mouseY = y;
        return screen != null && screen.mouseScrolled(x, y, 0, amount);
    }

    /** One frame: the HUD (when in a world) then the open screen with ScreenEvent.Render.Post; returns what was drawn. */
    public GuiGraphics render() {
        runTasks();
        GuiGraphics g = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (level != null) gui.render(g, DeltaTracker.ZERO);
        Screen s = screen;
        if (s != null) {
            s.render(g, (int) mouseX, (int) mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, (int) mouseX, (int) mouseY, 0f));
        }
        return g;
    }
}

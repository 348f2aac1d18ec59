// Stand-in for Minecraft: the HUD: chat, the action-bar message, the debug overlay, and the HUD draw pass with its NeoForge events.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent(this::newLine);
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final List<String> newLines = new ArrayList<>();
    private Component overlayMessage;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public ChatComponent getChat() { return chat; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    /** Shows a message on the action bar above the hotbar. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        synchronized (newLines) { newLines.add("[action bar] " + message.getString()); }
    }

    private void newLine(Component message) {
        synchronized (newLines) { newLines.add("[chat] " + message.getString()); }
    }

    public Component getOverlayMessage() { return overlayMessage; }

    /** The chat and action-bar lines shown since the last call, each marked with where it went. */
    public List<String> drainLines() {
        synchronized (newLines) {
            List<String> out = new ArrayList<>(newLines);
            newLines.clear();
            return out;
        }
    }

    /**
     * Draws the HUD: the vanilla scoreboard sidebar layer (when an objective is on the sidebar and no listener
     * cancels the layer), then RenderGuiEvent.Post for the mods.
     */
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        if (!minecraft.options.hideGui && minecraft.level != null) {
            Objective sidebar = minecraft.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
            if (sidebar != null) {
                RenderGuiLayerEvent.Pre pre = NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, deltaTracker, VanillaGuiLayers.SCOREBOARD_SIDEBAR));
                if (!pre.isCanceled()) g.recordLayer(VanillaGuiLayers.SCOREBOARD_SIDEBAR, sidebar.getDisplayName().getString());
            }
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, deltaTracker));
    }
}

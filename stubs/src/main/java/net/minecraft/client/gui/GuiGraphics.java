// Stand-in for Minecraft: records what is drawn (text, fills, items, textures, tooltips) in screen coordinates; no renderer.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Records each draw call as a Drawn entry in screen coordinates and renders nothing, unlike
 * Minecraft's GuiGraphics, which draws through its buffers.
 */
public class GuiGraphics {
    /** One drawn thing: kind is text, fill, outline, item, decoration, texture, tooltip or layer. */
    public record Drawn(String kind, int x, int y, int width, int height, int color, String text) {
        @Override
        public String toString() {
            return switch (kind) {
                case "text" -> String.format("text    (%d,%d) #%08X \"%s\"", x, y, color, text);
                case "fill", "outline" -> String.format("%-7s (%d,%d) %dx%d #%08X", kind, x, y, width, height, color);
                case "tooltip", "layer" -> String.format("%-7s (%d,%d) %s", kind, x, y, text);
                default -> String.format("%-7s (%d,%d) %dx%d %s", kind, x, y, width, height, text);
            };
        }
    }

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public PoseStack pose() { return pose; }

    /** Nothing is batched, so there is nothing to flush. */
    public void flush() {}

    /** Everything recorded so far, in drawing order. */
    public List<Drawn> getDrawn() { return drawn; }

    /** The recorded text lines alone, in drawing order. */
    public List<String> getTexts() {
        List<String> out = new ArrayList<>();
        for (Drawn d : drawn) if (d.kind().equals("text")) out.add(d.text());
        return out;
    }

    private void record(String kind, double x, double y, double w, double h, int color, String text) {
        int sx = pose.mapX(x);
        int sy = pose.mapY(y);
        int sw = pose.mapX(x + w) - sx;
        int sh = pose.mapY(y + h) - sy;
        int[] clip = scissors.peek();
        // A scissor here drops only what lies wholly outside it and keeps a partly visible thing
        // whole, whereas Minecraft clips it to the pixel.
        if (clip != null && (sx >= clip[2] || sy >= clip[3] || sx + Math.max(sw, 1) <= clip[0] || sy + Math.max(sh, 1) <= clip[1])) {
            return; // wholly outside the scissor area: not visible
        }
        drawn.add(new Drawn(kind, sx, sy, sw, sh, color, text));
    }

    // --- text ---

    private int text(Font font, String raw, int x, int y, int color) {
        String plain = Font.strip(raw);
        int w = font.width(raw);
        record("text", x, y, w, font.lineHeight, color, plain);
        return x + w;
    }

    public int drawString(Font font, String text, int x, int y, int color) { return text(font, text, x, y, color); }

    /**
     * The dropShadow flag is ignored; Minecraft draws a shadow when it is true, and its overloads
     * without the flag shadow by default.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) { return text(font, text, x, y, color); }

    public int drawString(Font font, Component text, int x, int y, int color) { return text(font, text.getString(), x, y, color); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) { return text(font, text.getString(), x, y, color); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return text(font, text.getText(), x, y, color); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) { return text(font, text.getText(), x, y, color); }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawCenteredString(font, text.getText(), centerX, y, color);
    }

    // --- shapes ---

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, null);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        record("outline", x, y, width, height, color, null);
    }

    // --- items and textures ---

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        record("item", x, y, 16, 16, 0, stack.getCount() + " " + stack.getHoverName().getString());
    }

    /** The stack's count drawn over its slot when it is more than one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is recorded; Minecraft also draws the durability bar and the cooldown
        // overlay here.
        if (stack == null || stack.isEmpty() || stack.getCount() <= 1) return;
        record("decoration", x, y, 16, 16, 0, "x" + stack.getCount());
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        // The u, v, textureWidth and textureHeight arguments are ignored, so which part of the
        // texture would show is not recorded; Minecraft draws that region.
        record("texture", x, y, width, height, 0, String.valueOf(texture));
    }

    // --- tooltips ---

    public void renderTooltip(Font font, Component text, int x, int y) {
        record("tooltip", x, y, font.width(text), font.lineHeight, 0, Font.strip(text.getString()));
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        // Only the hover name is recorded, where Minecraft shows the stack's whole tooltip.
        renderTooltip(font, stack.getHoverName(), x, y);
    }

    public void renderComponentTooltip(Font font, List<? extends Component> lines, int x, int y) {
        StringBuilder sb = new StringBuilder();
        for (Component line : lines) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(Font.strip(line.getString()));
        }
        record("tooltip", x, y, 0, lines.size() * font.lineHeight, 0, sb.toString());
    }

    // --- clipping ---

    /** Limits what is recorded to the rectangle (screen coordinates after the current pose), nested in the current one. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] r = {pose.mapX(x1), pose.mapY(y1), pose.mapX(x2), pose.mapY(y2)};
        int[] outer = scissors.peek();
        if (outer != null) {
            r = new int[] {Math.max(r[0], outer[0]), Math.max(r[1], outer[1]), Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        }
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("disableScissor without enableScissor");
        scissors.pop();
    }

    /** Records that a vanilla HUD layer was drawn, with what it shows (the game's own HUD is not drawn here). */
    public void recordLayer(ResourceLocation layer, String detail) {
        drawn.add(new Drawn("layer", 0, 0, guiWidth, guiHeight, 0, layer + ": " + detail));
    }
}

// Stand-in for Minecraft: a one-line text field: typing, Backspace/Delete, cursor keys, a hint and a change responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * There is no text selection, clipboard or Ctrl shortcut here, so modifiers are ignored, and the
 * length limit is fixed at Minecraft's default of 32 with no setter.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private final int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // Setting the same text returns before the responder runs, whereas Minecraft's setValue
        // reports every call.
        if (v.equals(value)) return;
        value = v;
        cursor = value.length();
        changed();
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    private boolean canConsumeInput() { return visible && active && isFocused(); }

    private void changed() { if (responder != null) responder.accept(value); }

    /** Inserts text at the cursor, keeping within the maximum length. */
    private void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != '\u00a7' && c != 127) clean.append(c);
        int room = maxLength - value.length();
        if (room <= 0 || clean.length() == 0) return;
        String add = clean.length() > room ? clean.substring(0, room) : clean.toString();
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        changed();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == '\u00a7' || codePoint == 127) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case 259 -> { // Backspace
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case 261 -> { // Delete
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case 263 -> cursor = Math.max(0, cursor - 1); // Left
            case 262 -> cursor = Math.min(value.length(), cursor + 1); // Right
            case 268 -> cursor = 0; // Home
            case 269 -> cursor = value.length(); // End
            default -> { return false; }
        }
        return true;
    }

    /** A click inside the box puts the cursor under the mouse. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || button != 0 || !inBounds(mouseX, mouseY)) return false;
        cursor = font.plainSubstrByWidth(value, (int) mouseX - (getX() + 4) + Font.CHAR_WIDTH / 2).length();
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + w, y + h, 0xFF000000);
        int textY = y + (h - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.drawString(font, hint, x + 4, textY, 0xFF707070, false);
        } else {
            // The text is cut from its start to the box width rather than scrolled to keep the
            // cursor in view, and the cursor is always an underscore that never blinks.
            String shown = value.substring(0, cursor) + (isFocused() ? "_" : "") + value.substring(cursor);
            g.drawString(font, font.plainSubstrByWidth(shown, w - 8), x + 4, textY, active ? 0xFFE0E0E0 : 0xFF707070, false);
        }
    }
}

// Stand-in for JEI: the 18x18 frame behind a recipe slot; it draws nothing.
package mezz.jei.host;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.client.gui.GuiGraphics;

public record SlotDrawable() implements IDrawable {
    public static final int SIZE = 18;

    @Override
    public int getWidth() {
        return SIZE;
    }

    @Override
    public int getHeight() {
        return SIZE;
    }

    @Override
    public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
    }
}

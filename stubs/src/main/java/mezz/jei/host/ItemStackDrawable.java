// Stand-in for JEI: a 16x16 item icon; drawing it records the item into the GuiGraphics.
package mezz.jei.host;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public record ItemStackDrawable(ItemStack stack) implements IDrawable {
    @Override
    public int getWidth() {
        return 16;
    }

    @Override
    public int getHeight() {
        return 16;
    }

    @Override
    public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
        guiGraphics.renderItem(stack, xOffset, yOffset);
    }
}

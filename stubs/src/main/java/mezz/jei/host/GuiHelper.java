// Stand-in for JEI: makes the plain drawables of this host (blank area, item icon, slot frame, texture region).
package mezz.jei.host;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GuiHelper implements IGuiHelper {
    private final SlotDrawable slotDrawable = new SlotDrawable();

    @Override
    public IDrawable createBlankDrawable(int width, int height) {
        return new BlankDrawable(width, height);
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new ItemStackDrawable(stack);
    }

    @Override
    public IDrawable getSlotDrawable() {
        // 18x18 like JEI's slot frame, but it draws nothing here, where JEI draws the slot
        // texture.
        return slotDrawable;
    }

    @Override
    public IDrawableBuilder drawableBuilder(ResourceLocation resourceLocation, int u, int v, int width, int height) {
        return new DrawableBuilder(resourceLocation, u, v, width, height);
    }
}

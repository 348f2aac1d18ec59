// Stand-in for JEI: a region of a texture; drawing it records the blit into the GuiGraphics.
package mezz.jei.host;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public record TextureDrawable(ResourceLocation texture, int u, int v, int width, int height,
                              int textureWidth, int textureHeight) implements IDrawable {
    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
        guiGraphics.blit(texture, xOffset, yOffset, (float) u, (float) v, width, height, textureWidth, textureHeight);
    }
}

// Stand-in for JEI: collects a texture region and its texture size, then makes a TextureDrawable.
package mezz.jei.host;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableBuilder;
import net.minecraft.resources.ResourceLocation;

public final class DrawableBuilder implements IDrawableBuilder {
    private final ResourceLocation texture;
    private final int u;
    private final int v;
    private final int width;
    private final int height;
    private int textureWidth = 256;
    private int textureHeight = 256;

    public DrawableBuilder(ResourceLocation texture, int u, int v, int width, int height) {
        this.texture = texture;
        this.u = u;
        this.v = v;
        this.width = width;
        this.height = height;
    }

    @Override
    public IDrawableBuilder setTextureSize(int width, int height) {
        this.textureWidth = width;
        this.textureHeight = height;
        return this;
    }

    @Override
    public IDrawable build() {
        return new TextureDrawable(texture, u, v, width, height, textureWidth, textureHeight);
    }
}

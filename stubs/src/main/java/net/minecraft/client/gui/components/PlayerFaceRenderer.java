// Stand-in for Minecraft: draws a player's face from their skin texture (recorded as a texture).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics g, ResourceLocation skinTexture, int x, int y, int size) {
        g.blit(skinTexture, x, y, 8f, 8f, size, size, 64, 64);
    }
}

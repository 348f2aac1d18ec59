// Stand-in for JourneyMap: a marker's icon (a region of a texture, tint, opacity, drawn size and anchor); equal when every field is.
package journeymap.api.v2.client.model;

import net.minecraft.resources.ResourceLocation;

import java.util.Objects;

public class MapImage {
    private final ResourceLocation imageLocation;
    private final int textureX;
    private final int textureY;
    private final int textureWidth;
    private final int textureHeight;
    private final int color;
    private final float opacity;
    private int displayWidth;
    private int displayHeight;
    private double anchorX;
    private double anchorY;

    public MapImage(ResourceLocation imageLocation, int textureX, int textureY, int textureWidth, int textureHeight, int color, float opacity) {
        this.imageLocation = imageLocation;
        this.textureX = textureX;
        this.textureY = textureY;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.color = color;
        this.opacity = opacity;
        this.displayWidth = textureWidth;
        this.displayHeight = textureHeight;
    }

    public ResourceLocation getImageLocation() { return imageLocation; }

    public int getTextureX() { return textureX; }

    public int getTextureY() { return textureY; }

    public int getTextureWidth() { return textureWidth; }

    public int getTextureHeight() { return textureHeight; }

    /** Tint, 0xRRGGBB. */
    public int getColor() { return color; }

    public float getOpacity() { return opacity; }

    public int getDisplayWidth() { return displayWidth; }

    public MapImage setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
        return this;
    }

    public int getDisplayHeight() { return displayHeight; }

    public MapImage setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
        return this;
    }

    /** Offset, in drawn pixels, of the point of the icon that sits on the marker's position. */
    public double getAnchorX() { return anchorX; }

    public double getAnchorY() { return anchorY; }

    /** Puts the anchor at the middle of the drawn icon (call it after setting the drawn size). */
    public MapImage centerAnchors() {
        this.anchorX = displayWidth / 2.0;
        this.anchorY = displayHeight / 2.0;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MapImage other)) return false;
        return textureX == other.textureX && textureY == other.textureY
                && textureWidth == other.textureWidth && textureHeight == other.textureHeight
                && color == other.color && Float.compare(opacity, other.opacity) == 0
                && displayWidth == other.displayWidth && displayHeight == other.displayHeight
                && Double.compare(anchorX, other.anchorX) == 0 && Double.compare(anchorY, other.anchorY) == 0
                && Objects.equals(imageLocation, other.imageLocation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageLocation, textureX, textureY, textureWidth, textureHeight, color, opacity,
                displayWidth, displayHeight, anchorX, anchorY);
    }

    @Override
    public String toString() {
        return String.format("%s[%d,%d %dx%d] tint=#%06X@%.2f %dx%d", imageLocation, textureX, textureY,
                textureWidth, textureHeight, color & 0xFFFFFF, opacity, displayWidth, displayHeight);
    }
}

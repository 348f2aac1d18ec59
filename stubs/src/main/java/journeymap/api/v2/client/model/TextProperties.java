// Stand-in for JourneyMap: how an overlay's label text is drawn (scale, colours, background, shadow, displays).
package journeymap.api.v2.client.model;

import journeymap.api.v2.client.display.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class TextProperties {
    private float scale = 1.0f;
    private int color = 0xFFFFFF;
    private int backgroundColor = 0x000000;
    private float backgroundOpacity = 0.7f;
    private boolean fontShadow = true;
    private final EnumSet<Context.UI> activeUIs = EnumSet.allOf(Context.UI.class);

    public float getScale() { return scale; }

    public TextProperties setScale(float scale) {
        this.scale = scale;
        return this;
    }

    /** Text colour, 0xRRGGBB (an alpha byte, if given, is kept as is). */
    public int getColor() { return color; }

    public TextProperties setColor(int color) {
        this.color = color;
        return this;
    }

    public int getBackgroundColor() { return backgroundColor; }

    public TextProperties setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public float getBackgroundOpacity() { return backgroundOpacity; }

    public TextProperties setBackgroundOpacity(float backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
        return this;
    }

    public boolean hasFontShadow() { return fontShadow; }

    public TextProperties setFontShadow(boolean fontShadow) {
        this.fontShadow = fontShadow;
        return this;
    }

    public Set<Context.UI> getActiveUIs() { return Collections.unmodifiableSet(activeUIs); }

    public TextProperties setActiveUIs(Context.UI[] uis) {
        activeUIs.clear();
        activeUIs.addAll(Arrays.asList(uis));
        return this;
    }

    public TextProperties setActiveUIs(Context.UI ui, Context.UI... more) {
        activeUIs.clear();
        activeUIs.add(ui);
        activeUIs.addAll(Arrays.asList(more));
        return this;
    }

    @Override
    public String toString() {
        return String.format("Text[scale=%.2f, color=#%06X, bg=#%06X@%.2f, shadow=%s, uis=%s]",
                scale, color & 0xFFFFFF, backgroundColor & 0xFFFFFF, backgroundOpacity, fontShadow, activeUIs);
    }
}

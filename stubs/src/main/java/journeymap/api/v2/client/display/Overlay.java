// Stand-in for JourneyMap: what every map overlay shares (owner mod, dimension, group, title, label, displays, zoom range, order, text style).
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.TextProperties;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public abstract class Overlay {
    private final String modId;
    private ResourceKey<Level> dimension = Level.OVERWORLD;
    private String overlayGroupName;
    private String title;
    private String label;
    private final EnumSet<Context.UI> activeUIs = EnumSet.allOf(Context.UI.class);
    private int minZoom = 0;
    private int maxZoom = 16384;
    private int displayOrder = 1000;
    private TextProperties textProperties = new TextProperties();
    private boolean needsRerender = false;

    protected Overlay(String modId) {
        this.modId = modId;
    }

    public abstract DisplayType getDisplayType();

    public String getModId() { return modId; }

    public ResourceKey<Level> getDimension() { return dimension; }

    public Overlay setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    public String getOverlayGroupName() { return overlayGroupName; }

    public Overlay setOverlayGroupName(String overlayGroupName) {
        this.overlayGroupName = overlayGroupName;
        return this;
    }

    /** Tooltip text shown when the pointer is over the overlay (lines split by '\n'). */
    public String getTitle() { return title; }

    public Overlay setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Text drawn on the map beside the overlay. */
    public String getLabel() { return label; }

    public Overlay setLabel(String label) {
        this.label = label;
        return this;
    }

    public Set<Context.UI> getActiveUIs() { return Collections.unmodifiableSet(activeUIs); }

    public Overlay setActiveUIs(Context.UI[] uis) {
        activeUIs.clear();
        activeUIs.addAll(Arrays.asList(uis));
        return this;
    }

    public Overlay setActiveUIs(Context.UI ui, Context.UI... more) {
        activeUIs.clear();
        activeUIs.add(ui);
        activeUIs.addAll(Arrays.asList(more));
        return this;
    }

    public int getMinZoom() { return minZoom; }

    public Overlay setMinZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    public int getMaxZoom() { return maxZoom; }

    public Overlay setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    /** Overlays with a higher order are drawn above those with a lower one. */
    public int getDisplayOrder() { return displayOrder; }

    public Overlay setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
        return this;
    }

    public TextProperties getTextProperties() { return textProperties; }

    public Overlay setTextProperties(TextProperties textProperties) {
        this.textProperties = textProperties;
        return this;
    }

    /** Asks the map to draw the overlay again at its next frame. */
    public void flagForRerender() { needsRerender = true; }

    public boolean isFlaggedForRerender() { return needsRerender; }

    /** Called by the map once it has taken the overlay's new state. */
    public void clearFlagForRerender() { needsRerender = false; }

    protected String describeCommon() {
        return "mod=" + modId + ", dim=" + dimension.location() + ", group=" + overlayGroupName
                + (label != null ? ", label=\"" + label + "\"" : "") + ", order=" + displayOrder
                + ", zoom=" + minZoom + ".." + maxZoom + ", uis=" + activeUIs;
    }
}

// Stand-in for JourneyMap: a named, coloured waypoint at a block position in one dimension, in a group, with an optional icon.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class Waypoint {
    private final String name;
    private final BlockPos blockPos;
    private final String groupName;
    private final String primaryDimension;
    private final boolean persistent;
    private int color = 0xFFFFFF;
    private ResourceLocation iconResourceLocation;
    private int iconTextureWidth;
    private int iconTextureHeight;

    public Waypoint(String name, BlockPos blockPos, String groupName, String primaryDimension, boolean persistent) {
        this.name = name;
        this.blockPos = blockPos;
        this.groupName = groupName;
        this.primaryDimension = primaryDimension;
        this.persistent = persistent;
    }

    public String getName() { return name; }

    public BlockPos getBlockPos() { return blockPos; }

    public String getGroupName() { return groupName; }

    /** The dimension id, e.g. "minecraft:overworld". */
    public String getPrimaryDimension() { return primaryDimension; }

    /** Whether the waypoint is kept when the world is left. */
    public boolean isPersistent() { return persistent; }

    /** 0xRRGGBB. */
    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public ResourceLocation getIconResourceLocation() { return iconResourceLocation; }

    public void setIconResourceLoctaion(ResourceLocation iconResourceLocation) {
        this.iconResourceLocation = iconResourceLocation;
    }

    public int getIconTextureWidth() { return iconTextureWidth; }

    public int getIconTextureHeight() { return iconTextureHeight; }

    public void setIconTextureSize(int width, int height) {
        this.iconTextureWidth = width;
        this.iconTextureHeight = height;
    }

    @Override
    public String toString() {
        return String.format("Waypoint[\"%s\" group=\"%s\" %s %d,%d,%d color=#%06X%s%s]", name, groupName, primaryDimension,
                blockPos.getX(), blockPos.getY(), blockPos.getZ(), color & 0xFFFFFF,
                iconResourceLocation != null ? " icon=" + iconResourceLocation : "", persistent ? "" : " temporary");
    }
}

// Stand-in for JourneyMap: an icon drawn at one block position on the map.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapImage;
import net.minecraft.core.BlockPos;

public class MarkerOverlay extends Overlay {
    private BlockPos point;
    private MapImage icon;

    public MarkerOverlay(String modId, BlockPos point, MapImage icon) {
        super(modId);
        this.point = point;
        this.icon = icon;
    }

    @Override
    public DisplayType getDisplayType() { return DisplayType.Marker; }

    public BlockPos getPoint() { return point; }

    public MarkerOverlay setPoint(BlockPos point) {
        this.point = point;
        return this;
    }

    public MapImage getIcon() { return icon; }

    public MarkerOverlay setIcon(MapImage icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public String toString() {
        return "Marker[" + describeCommon() + ", at=" + point.getX() + "," + point.getY() + "," + point.getZ()
                + ", icon=" + icon + "]";
    }
}

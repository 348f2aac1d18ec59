// Stand-in for JourneyMap: a filled, outlined area (polygon with holes) drawn on the map in one dimension.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapPolygonWithHoles;
import journeymap.api.v2.client.model.ShapeProperties;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PolygonOverlay extends Overlay {
    private final ShapeProperties shapeProperties;
    private final MapPolygonWithHoles outerArea;

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygonWithHoles polygon) {
        super(modId);
        setDimension(dimension);
        this.shapeProperties = shapeProperties;
        this.outerArea = polygon;
    }

    @Override
    public DisplayType getDisplayType() { return DisplayType.Polygon; }

    public ShapeProperties getShapeProperties() { return shapeProperties; }

    public MapPolygonWithHoles getOuterArea() { return outerArea; }

    @Override
    public String toString() {
        return "Polygon[" + describeCommon() + ", shape=" + shapeProperties + ", area=" + outerArea + "]";
    }
}

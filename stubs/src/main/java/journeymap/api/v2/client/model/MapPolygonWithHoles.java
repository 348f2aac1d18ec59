// Stand-in for JourneyMap: an outer outline (hull) with the outlines cut out of it (holes, none when null).
package journeymap.api.v2.client.model;

import org.jetbrains.annotations.Nullable;

import java.util.List;

public class MapPolygonWithHoles {
    private final MapPolygon hull;
    private final List<MapPolygon> holes;

    public MapPolygonWithHoles(MapPolygon hull, @Nullable List<MapPolygon> holes) {
        this.hull = hull;
        this.holes = holes == null ? List.of() : List.copyOf(holes);
    }

    public MapPolygon getHull() { return hull; }

    public List<MapPolygon> getHoles() { return holes; }

    @Override
    public String toString() {
        return holes.isEmpty() ? hull.toString() : hull + " holes=" + holes;
    }
}

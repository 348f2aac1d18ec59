// Stand-in for JourneyMap: a closed outline given by its corner block positions, in order.
package journeymap.api.v2.client.model;

import net.minecraft.core.BlockPos;

import java.util.List;
import java.util.stream.Collectors;

public class MapPolygon {
    private final List<BlockPos> points;

    public MapPolygon(List<BlockPos> points) {
        this.points = List.copyOf(points);
    }

    public List<BlockPos> getPoints() { return points; }

    @Override
    public String toString() {
        return points.stream().map(p -> "(" + p.getX() + "," + p.getZ() + ")").collect(Collectors.joining(" ", "[", "]"));
    }
}

// Stand-in for JourneyMap: creates client-side waypoints.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class WaypointFactory {
    private WaypointFactory() {}

    public static Waypoint createClientWaypoint(String name, BlockPos pos, String groupName, ResourceKey<Level> dimension, boolean persistent) {
        return new Waypoint(name, pos, groupName, dimension.location().toString(), persistent);
    }
}

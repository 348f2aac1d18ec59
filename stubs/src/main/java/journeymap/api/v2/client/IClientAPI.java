// Stand-in for JourneyMap: what a plugin may ask of the map (show and remove overlays, add waypoints, data path, UI state).
package journeymap.api.v2.client;

import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.DisplayType;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.display.UIState;
import journeymap.api.v2.common.waypoint.Waypoint;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;

public interface IClientAPI {
    /** Shows the overlay, or updates it when it is already shown. */
    void show(Overlay overlay);

    void remove(Overlay overlay);

    /** Removes every overlay of the mod with the given display type. */
    void removeAll(String modId, DisplayType displayType);

    void addWaypoint(String modId, Waypoint waypoint);

    /** The waypoints the mod has added, in the order they were added. */
    List<Waypoint> getWaypoints(String modId);

    /** A folder under JourneyMap's data folder where the mod may keep its files. */
    File getDataPath(String modId);

    /** The state of one of the map's displays, null when that display has not been set up. */
    @Nullable
    UIState getUIState(Context.UI context);
}

// Stand-in for JourneyMap: the client API given to plugins (the host loads plugins through it); keeps the overlays shown and the waypoints added so the host can list them.
package journeymap.client.api;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.DisplayType;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.display.UIState;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.waypoint.Waypoint;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientAPI implements IClientAPI {
    private File dataRoot;
    private final Set<Overlay> overlays = new LinkedHashSet<>();
    private final Map<String, List<Waypoint>> waypoints = new LinkedHashMap<>();
    private final Map<Context.UI, UIState> uiStates = new EnumMap<>(Context.UI.class);
    private final List<IClientPlugin> plugins = new ArrayList<>();

    /** JourneyMap's data folder is gameDirectory/journeymap/data. */
    public ClientAPI(File gameDirectory) {
        this.dataRoot = new File(gameDirectory, "journeymap/data");
    }

    // ---- what plugins call ----

    @Override
    public synchronized void show(Overlay overlay) {
        if (overlay == null) throw new IllegalArgumentException("overlay is null");
        overlays.add(overlay);
        overlay.clearFlagForRerender();
    }

    @Override
    public synchronized void remove(Overlay overlay) {
        overlays.remove(overlay);
    }

    @Override
    public synchronized void removeAll(String modId, DisplayType displayType) {
        overlays.removeIf(o -> o.getModId().equals(modId) && o.getDisplayType() == displayType);
    }

    @Override
    public synchronized void addWaypoint(String modId, Waypoint waypoint) {
        List<Waypoint> list = waypoints.computeIfAbsent(modId, k -> new ArrayList<>());
        if (!list.contains(waypoint)) list.add(waypoint);
    }

    @Override
    public synchronized List<Waypoint> getWaypoints(String modId) {
        return List.copyOf(waypoints.getOrDefault(modId, List.of()));
    }

    /** dataRoot/addons/modId, so the data folder is two levels above it. */
    @Override
    public File getDataPath(String modId) {
        return new File(new File(dataRoot, "addons"), modId);
    }

    @Override
    @Nullable
    public synchronized UIState getUIState(Context.UI context) {
        return uiStates.get(context);
    }

    // ---- what the host calls ----

    /** Builds a class marked @JourneyMapPlugin that is a client plugin (no-arg constructor) and initialises it with this API. */
    public IClientPlugin loadPlugin(Class<?> pluginClass) throws ReflectiveOperationException {
        if (!pluginClass.isAnnotationPresent(JourneyMapPlugin.class)) {
            throw new IllegalArgumentException(pluginClass.getName() + " is not marked @JourneyMapPlugin");
        }
        if (!IClientPlugin.class.isAssignableFrom(pluginClass)) {
            throw new IllegalArgumentException(pluginClass.getName() + " is not an IClientPlugin");
        }
        IClientPlugin plugin = (IClientPlugin) pluginClass.getDeclaredConstructor().newInstance();
        plugin.initialize(this);
        synchronized (this) {
            plugins.add(plugin);
        }
        return plugin;
    }

    public synchronized List<IClientPlugin> getPlugins() { return List.copyOf(plugins); }

    public File getDataRoot() { return dataRoot; }

    public void setDataRoot(File dataRoot) { this.dataRoot = dataRoot; }

    /** The overlays shown, in the order they were first shown. */
    public synchronized List<Overlay> getOverlays() {
        return List.copyOf(overlays);
    }

    public synchronized List<Overlay> getOverlays(DisplayType displayType) {
        return overlays.stream().filter(o -> o.getDisplayType() == displayType).toList();
    }

    public synchronized boolean isShown(Overlay overlay) {
        return overlays.contains(overlay);
    }

    /** Every waypoint added, by mod id. */
    public synchronized Map<String, List<Waypoint>> getAllWaypoints() {
        Map<String, List<Waypoint>> copy = new LinkedHashMap<>();
        waypoints.forEach((mod, list) -> copy.put(mod, List.copyOf(list)));
        return copy;
    }

    public synchronized void setUIState(UIState state) {
        uiStates.put(state.ui, state);
    }
}

// Stand-in for JourneyMap: the map displays an overlay or a label can be shown on.
package journeymap.api.v2.client.display;

public interface Context {
    enum UI {
        Fullscreen,
        Minimap
    }
}

// Stand-in for JourneyMap: the kinds of overlay, by which a mod's overlays are removed together.
package journeymap.api.v2.client.display;

public enum DisplayType {
    Marker,
    Polygon
}

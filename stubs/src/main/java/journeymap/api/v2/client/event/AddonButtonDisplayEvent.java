// Stand-in for JourneyMap: fired when the fullscreen map lays out its toolbar; carries the map and the add-on button area.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.fullscreen.IThemeButtonDisplay;

public class AddonButtonDisplayEvent {
    private final IFullscreen fullscreen;
    private final IThemeButtonDisplay themeButtonDisplay;

    public AddonButtonDisplayEvent(IFullscreen fullscreen, IThemeButtonDisplay themeButtonDisplay) {
        this.fullscreen = fullscreen;
        this.themeButtonDisplay = themeButtonDisplay;
    }

    public IFullscreen getFullscreen() { return fullscreen; }

    public IThemeButtonDisplay getThemeButtonDisplay() { return themeButtonDisplay; }
}

// Stand-in for JourneyMap: the fullscreen map, as add-ons see it.
package journeymap.api.v2.client.fullscreen;

import net.minecraft.client.gui.screens.Screen;

public interface IFullscreen {
    /** The screen that shows the fullscreen map. */
    Screen getScreen();
}

// Stand-in for JourneyMap: the part of the fullscreen map's toolbar add-ons put their buttons in.
package journeymap.api.v2.client.fullscreen;

import net.minecraft.resources.ResourceLocation;

public interface IThemeButtonDisplay {
    /** Adds a toggle button (labels for on and off, icon, initial state) that runs the action when pressed. */
    IThemeButton addThemeToggleButton(String labelOn, String labelOff, ResourceLocation icon, boolean toggled, IThemeButton.Action action);
}

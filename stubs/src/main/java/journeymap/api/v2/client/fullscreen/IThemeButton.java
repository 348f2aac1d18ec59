// Stand-in for JourneyMap: an add-on button in the fullscreen map's toolbar (toggle state, labels, tooltip, the widget).
package journeymap.api.v2.client.fullscreen;

import net.minecraft.client.gui.components.Button;
import org.jetbrains.annotations.Nullable;

public interface IThemeButton {
    /** Run when the button is pressed. */
    @FunctionalInterface
    interface Action {
        void doAction(IThemeButton button);
    }

    void setToggled(boolean toggled);

    /** The label shown when the button is toggled on, and the one shown when it is off. */
    void setLabels(String labelOn, String labelOff);

    /** Tooltip lines, the first being the heading. */
    void setTooltip(String... lines);

    /** The widget on screen, null while the toolbar has not placed it. */
    @Nullable
    Button getButton();
}

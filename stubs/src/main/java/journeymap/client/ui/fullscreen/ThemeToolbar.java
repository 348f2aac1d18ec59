// Stand-in for JourneyMap: the fullscreen map's add-on toolbar; records the buttons add-ons put in it and lays them out in a row at the top right.
package journeymap.client.ui.fullscreen;

import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.api.v2.client.fullscreen.IThemeButtonDisplay;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

public class ThemeToolbar implements IThemeButtonDisplay {
    private static final int MARGIN = 4;
    private static final int GAP = 2;

    private final List<ThemeButton> buttons = new ArrayList<>();

    @Override
    public IThemeButton addThemeToggleButton(String labelOn, String labelOff, ResourceLocation icon, boolean toggled, IThemeButton.Action action) {
        ThemeButton button = new ThemeButton(labelOn, labelOff, icon, toggled, action);
        buttons.add(button);
        return button;
    }

    public List<ThemeButton> getButtons() { return List.copyOf(buttons); }

    public void clear() { buttons.clear(); }

    /** Places the buttons right to left from the top-right corner of a screen of the given width, first button rightmost. */
    public void layout(int screenWidth) {
        int x = screenWidth - MARGIN - ThemeButton.SIZE;
        for (ThemeButton button : buttons) {
            button.getButton().setPosition(x, MARGIN);
            x -= ThemeButton.SIZE + GAP;
        }
    }
}

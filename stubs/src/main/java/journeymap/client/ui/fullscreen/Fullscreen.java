// Stand-in for JourneyMap: the fullscreen map screen; when shown it fires the add-on button event and puts the buttons add-ons added in its toolbar.
package journeymap.client.ui.fullscreen;

import journeymap.api.v2.client.event.AddonButtonDisplayEvent;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.common.event.ClientEventRegistry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Fullscreen extends Screen implements IFullscreen {
    private final ThemeToolbar addonButtons = new ThemeToolbar();

    public Fullscreen() {
        super(Component.literal("JourneyMap"));
    }

    @Override
    public Screen getScreen() { return this; }

    public ThemeToolbar getAddonButtons() { return addonButtons; }

    @Override
    protected void init() {
        addonButtons.clear();
        ClientEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.fire(new AddonButtonDisplayEvent(this, addonButtons));
        addonButtons.layout(width);
        for (ThemeButton button : addonButtons.getButtons()) {
            addRenderableWidget(button.getButton());
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }
}

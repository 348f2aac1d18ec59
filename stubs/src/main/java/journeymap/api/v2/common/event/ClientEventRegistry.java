// Stand-in for JourneyMap: the client events plugins subscribe to.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.AddonButtonDisplayEvent;
import journeymap.api.v2.common.event.impl.Event;

public final class ClientEventRegistry {
    private ClientEventRegistry() {}

    /** Fired when the fullscreen map lays out its toolbar, so add-ons can put their buttons in it. */
    public static final Event<AddonButtonDisplayEvent> ADDON_BUTTON_DISPLAY_EVENT = new Event<>("addon_button_display");
}

// Stand-in for JourneyMap: the state of one map display (whether it shows and where it is on screen).
package journeymap.api.v2.client.display;

import java.awt.geom.Rectangle2D;

public final class UIState {
    public final Context.UI ui;
    public final boolean active;
    /** Screen area the display covers, null when it has none. */
    public final Rectangle2D.Double displayBounds;

    public UIState(Context.UI ui, boolean active, Rectangle2D.Double displayBounds) {
        this.ui = ui;
        this.active = active;
        this.displayBounds = displayBounds;
    }

    @Override
    public String toString() {
        return "UIState[" + ui + ", active=" + active + ", bounds=" + displayBounds + "]";
    }
}

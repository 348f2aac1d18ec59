// Stand-in for Jade: the state of the on-screen tooltip: whether it is shown and the screen area it covers.
package snownee.jade.overlay;

import net.minecraft.client.renderer.Rect2i;
import org.jetbrains.annotations.Nullable;

public final class OverlayRenderer {
    /** Whether the tooltip is on screen. */
    public static boolean shown;
    /** The tooltip's frame while shown, else null. */
    public static @Nullable Frame rect;

    private OverlayRenderer() {
    }

    /** Shows the tooltip over the given area, in GUI-scaled pixels. */
    public static void show(int x, int y, int width, int height) {
        rect = new Frame(new Rect2i(x, y, width, height));
        shown = true;
    }

    public static void hide() {
        shown = false;
        rect = null;
    }

    /** The area a shown tooltip covers. */
    public static final class Frame {
        public Rect2i rect;

        public Frame(Rect2i rect) {
            this.rect = rect;
        }
    }
}

// Stand-in for Jade: makes tooltip elements (progress bars) and their styles.
package snownee.jade.api.ui;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;
import snownee.jade.host.ElementHelper;

public interface IElementHelper {
    static IElementHelper get() {
        return ElementHelper.INSTANCE;
    }

    ProgressStyle progressStyle();

    /** A bar filled to progress (0 to 1), with its text on it, drawn in a box of the given style. */
    IElement progress(float progress, @Nullable Component text, ProgressStyle style, BoxStyle boxStyle, boolean canDecrease);
}

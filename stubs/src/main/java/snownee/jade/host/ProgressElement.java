// Stand-in for Jade: a progress bar in a tooltip (fill 0 to 1, its text, bar and box styles); it draws nothing.
package snownee.jade.host;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.ProgressStyle;

public record ProgressElement(float progress, @Nullable Component text, ProgressStyle style, BoxStyle boxStyle,
                              boolean canDecrease) implements IElement {
    @Override
    public @Nullable Component getMessage() {
        return text;
    }
}

// Stand-in for Jade: makes the plain tooltip elements of this host.
package snownee.jade.host;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;
import snownee.jade.api.ui.ProgressStyle;

public final class ElementHelper implements IElementHelper {
    public static final ElementHelper INSTANCE = new ElementHelper();

    private ElementHelper() {
    }

    @Override
    public ProgressStyle progressStyle() {
        return new ProgressStyle();
    }

    @Override
    public IElement progress(float progress, @Nullable Component text, ProgressStyle style, BoxStyle boxStyle, boolean canDecrease) {
        return new ProgressElement(progress, text, style, boxStyle, canDecrease);
    }
}

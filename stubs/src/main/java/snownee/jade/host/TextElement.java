// Stand-in for Jade: a line of text in a tooltip.
package snownee.jade.host;

import net.minecraft.network.chat.Component;
import snownee.jade.api.ui.IElement;

public record TextElement(Component text) implements IElement {
    @Override
    public Component getMessage() {
        return text;
    }
}

// Stand-in for Jade: a tooltip that keeps its lines, one element each, in the order added.
package snownee.jade.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import snownee.jade.api.ITooltip;
import snownee.jade.api.ui.IElement;

public final class Tooltip implements ITooltip {
    private final List<IElement> elements = new ArrayList<>();

    @Override
    public void add(Component component) {
        elements.add(new TextElement(component));
    }

    @Override
    public void add(IElement element) {
        elements.add(element);
    }

    public List<IElement> getElements() {
        return Collections.unmodifiableList(elements);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public int size() {
        return elements.size();
    }

    /** Each line as plain text; a progress bar reads as its text followed by its fill in percent. */
    public List<String> getLines() {
        List<String> lines = new ArrayList<>();
        for (IElement element : elements) {
            Component message = element.getMessage();
            String text = message == null ? "" : message.getString();
            if (element instanceof ProgressElement bar) {
                text = (text.isEmpty() ? "" : text + " ") + "[" + Math.round(bar.progress() * 100f) + "%]";
            }
            lines.add(text);
        }
        return lines;
    }
}

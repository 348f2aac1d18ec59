// Stand-in for Minecraft: a line of text ready to draw (the result of wrapping a component).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The text of the line. */
    String getText();

    static FormattedCharSequence forward(String text) { return () -> text; }

    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}

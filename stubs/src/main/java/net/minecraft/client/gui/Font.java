// Stand-in for Minecraft: measures and wraps text with a fixed width per character (formatting codes take no room).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every visible character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        String s = strip(text);
        return s.codePointCount(0, s.length()) * CHAR_WIDTH;
    }

    public int width(Component text) { return text == null ? 0 : width(text.getString()); }

    public int width(FormattedCharSequence text) { return text == null ? 0 : width(text.getText()); }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int used = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) { i += 2; continue; }
            int cp = text.codePointAt(i);
            if (used + CHAR_WIDTH > maxWidth) break;
            used += CHAR_WIDTH;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** Word-wraps the text into lines no wider than the width; line breaks in the text are kept. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate) <= maxWidth || line.length() == 0) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line.setLength(0);
                    line.append(word);
                }
                while (width(line.toString()) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = plainSubstrByWidth(line.toString(), maxWidth);
                    lines.add(FormattedCharSequence.forward(head));
                    String rest = line.substring(head.length());
                    line.setLength(0);
                    line.append(rest);
                }
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }

    /** The text without its formatting codes (a section sign and the character after it). */
    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("\u00a7.", "");
    }
}

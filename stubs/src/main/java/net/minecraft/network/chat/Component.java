// Stand-in for Minecraft: a chat text (literal or translated from the lang files) with a style and appended parts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** The plain text: this part's text followed by every appended part's text. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    /** This part's own text, without the appended parts. */
    String getContentsString();

    MutableComponent copy();

    default MutableComponent plainCopy() { return copy(); }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return Language.has(key) ? translatable(key, args) : literal(fallback);
    }

    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }
}

// Stand-in for Jade: the frame style drawn around a tooltip element.
package snownee.jade.api.ui;

public final class BoxStyle {
    private static final BoxStyle NESTED = new BoxStyle("nested");

    private final String name;

    private BoxStyle(String name) {
        this.name = name;
    }

    /** The frame of an element shown inside the tooltip box. */
    public static BoxStyle getNestedBox() {
        return NESTED;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "BoxStyle[" + name + "]";
    }
}

// Stand-in for Jade: colours of a progress bar's fill (from the start colour to the end colour).
package snownee.jade.api.ui;

public final class ProgressStyle {
    private int startColor = 0xFFFFFFFF;
    private int endColor = 0xFFFFFFFF;

    public ProgressStyle color(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        return this;
    }

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }
}

// Stand-in for Minecraft: the game window's size in GUI pixels and its GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private int guiScaledWidth = 854;
    private int guiScaledHeight = 480;
    private double guiScale = 1.0;

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }

    public double getGuiScale() { return guiScale; }

    /** Sets the size the GUI is laid out in, and the scale from window pixels to GUI pixels. */
    public void setGuiSize(int width, int height, double scale) {
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
        this.guiScale = scale;
    }
}

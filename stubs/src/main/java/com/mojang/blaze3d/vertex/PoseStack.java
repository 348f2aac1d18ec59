// Stand-in for Minecraft: a stack of 2D translations and scales that GuiGraphics applies to what it records.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** One pose: x' = tx + sx * x, y' = ty + sy * y (z kept for order only). */
    public static final class Pose {
        float tx, ty, tz, sx = 1f, sy = 1f, sz = 1f;

        Pose copy() {
            Pose p = new Pose();
            p.tx = tx; p.ty = ty; p.tz = tz; p.sx = sx; p.sy = sy; p.sz = sz;
            return p;
        }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose()); }

    public void pushPose() { stack.push(stack.peek().copy()); }

    public void popPose() {
        if (stack.size() <= 1) throw new IllegalStateException("popPose without a matching pushPose");
        stack.pop();
    }

    public void translate(float x, float y, float z) {
        Pose p = stack.peek();
        p.tx += p.sx * x;
        p.ty += p.sy * y;
        p.tz += p.sz * z;
    }

    public void scale(float x, float y, float z) {
        Pose p = stack.peek();
        p.sx *= x; p.sy *= y; p.sz *= z;
    }

    /** Screen x of a point given in the current pose. */
    public int mapX(double x) { Pose p = stack.peek(); return (int) Math.floor(p.tx + p.sx * x); }

    /** Screen y of a point given in the current pose. */
    public int mapY(double y) { Pose p = stack.peek(); return (int) Math.floor(p.ty + p.sy * y); }
}

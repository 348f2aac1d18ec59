// Stand-in for Minecraft: whoever holds scores on a scoreboard, named by its scoreboard name.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) { return new Named(name); }

    record Named(String name) implements ScoreHolder {
        @Override public String getScoreboardName() { return name; }
    }
}

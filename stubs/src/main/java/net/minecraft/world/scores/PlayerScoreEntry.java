// Stand-in for Minecraft: one holder's score on an objective, as listed by the scoreboard.
package net.minecraft.world.scores;

public record PlayerScoreEntry(String owner, int value) {
    /** Names starting with '#' are hidden from the displays. */
    public boolean isHidden() { return owner.startsWith("#"); }
}

// Stand-in for Minecraft: a scoreboard objective (name and display name).
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;

    public Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public Scoreboard getScoreboard() { return scoreboard; }

    public String getName() { return name; }

    public Component getDisplayName() { return displayName; }

    /**
     * Only stores the name; Minecraft also tells its scoreboard the objective changed.
     */
    public void setDisplayName(Component name) { this.displayName = name; }

    @Override
    public String toString() { return "Objective[" + name + "]"; }
}

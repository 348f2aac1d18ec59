// Stand-in for Minecraft: objectives and each holder's score on them, and the objective shown in each slot.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<Objective, Map<String, Integer>> scores = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);

    public synchronized Objective getObjective(String name) { return name == null ? null : objectives.get(name); }

    public synchronized Collection<Objective> getObjectives() { return List.copyOf(objectives.values()); }

    public synchronized Collection<String> getObjectiveNames() { return List.copyOf(objectives.keySet()); }

    /** Adds an objective (or returns the existing one of that name). */
    public synchronized Objective addObjective(String name, Component displayName) {
        // Minecraft throws IllegalArgumentException for a name already in use; here that case
        // ignores the displayName argument.
        return objectives.computeIfAbsent(name, n -> {
            Objective o = new Objective(this, n, displayName);
            scores.put(o, new LinkedHashMap<>());
            return o;
        });
    }

    public synchronized void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        scores.remove(objective);
        displays.values().removeIf(o -> o == objective);
    }

    public synchronized void setScore(ScoreHolder holder, Objective objective, int value) {
        scores.computeIfAbsent(objective, o -> new LinkedHashMap<>()).put(holder.getScoreboardName(), value);
    }

    /** The holder's score on the objective, or null when it has none. */
    public synchronized ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<String, Integer> m = scores.get(objective);
        Integer v = m == null ? null : m.get(holder.getScoreboardName());
        if (v == null) return null;
        int value = v;
        return new ReadOnlyScoreInfo() {
            @Override public int value() { return value; }
            @Override public boolean isLocked() { return false; }
        };
    }

    public synchronized Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> out = new ArrayList<>();
        Map<String, Integer> m = scores.get(objective);
        if (m != null) m.forEach((owner, value) -> out.add(new PlayerScoreEntry(owner, value)));
        return out;
    }

    public synchronized Collection<ScoreHolder> getTrackedPlayers() {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        scores.values().forEach(m -> names.addAll(m.keySet()));
        List<ScoreHolder> out = new ArrayList<>();
        for (String n : names) out.add(ScoreHolder.forNameOnly(n));
        return out;
    }

    public synchronized Objective getDisplayObjective(DisplaySlot slot) { return displays.get(slot); }

    public synchronized void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displays.remove(slot); else displays.put(slot, objective);
    }
}

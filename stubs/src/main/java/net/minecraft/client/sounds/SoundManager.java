// Stand-in for Minecraft: plays sounds by keeping a list of them for the host to show.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new CopyOnWriteArrayList<>();

    public void play(SoundInstance sound) { played.add(sound); }

    /** The sounds played since the last call (and forgets them). */
    public List<SoundInstance> drainPlayed() {
        List<SoundInstance> out = new ArrayList<>(played);
        played.removeAll(out);
        return out;
    }
}

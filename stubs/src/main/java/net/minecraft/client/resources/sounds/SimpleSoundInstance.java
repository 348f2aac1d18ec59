// Stand-in for Minecraft: a plain sound instance, such as the interface sounds the mod plays.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    /**
     * Only the id, volume and pitch are kept; Minecraft's also holds source, position, looping and
     * attenuation.
     */
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(ResourceLocation location, float volume, float pitch) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** An interface sound at the default interface volume (0.25). */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return forUI(sound, pitch, 0.25f); }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), volume, pitch);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) { return forUI(sound.value(), pitch); }

    @Override public ResourceLocation getLocation() { return location; }

    /**
     * Returns the stored volume as is; Minecraft scales it by the sound's own volume.
     */
    @Override public float getVolume() { return volume; }

    @Override public float getPitch() { return pitch; }

    @Override
    public String toString() { return location + " (volume " + volume + ", pitch " + pitch + ")"; }
}

// Stand-in for Minecraft: the vanilla particle kinds the mod spawns, registered under their ids.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType GLOW = register("glow");
    public static final SimpleParticleType WAX_ON = register("wax_on");

    private static SimpleParticleType register(String path) {
        SimpleParticleType type = new SimpleParticleType();
        BuiltInRegistries.PARTICLE_TYPE.register(ResourceLocation.withDefaultNamespace(path), type);
        return type;
    }
}

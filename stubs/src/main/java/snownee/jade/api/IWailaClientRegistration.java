// Stand-in for Jade: takes the tooltip components for entities of a class and the ids of client-side features.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public interface IWailaClientRegistration {
    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);

    void markAsClientFeature(ResourceLocation uid);
}

// Stand-in for Jade: the host side of Jade: runs plugins, keeps their providers and builds the tooltip of an entity.
package snownee.jade.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

public final class JadeHost implements IWailaCommonRegistration, IWailaClientRegistration {

    /** A provider with the entity class it was registered for. */
    public record Registered<P>(P provider, Class<? extends Entity> entityClass) {
        public boolean appliesTo(Entity entity) {
            return entityClass.isInstance(entity);
        }
    }

    private final List<IWailaPlugin> plugins = new ArrayList<>();
    private final List<Registered<IServerDataProvider<EntityAccessor>>> dataProviders = new ArrayList<>();
    private final List<Registered<IEntityComponentProvider>> componentProviders = new ArrayList<>();
    private final Set<ResourceLocation> clientFeatures = new LinkedHashSet<>();
    private final PluginConfig config = new PluginConfig();

    /** Registers a plugin (its class must carry {@link WailaPlugin}): common part, then client part. */
    public void registerPlugin(IWailaPlugin plugin) {
        if (!plugin.getClass().isAnnotationPresent(WailaPlugin.class)) {
            throw new IllegalArgumentException(plugin.getClass().getName() + " is not annotated with @WailaPlugin");
        }
        plugins.add(plugin);
        plugin.register(this);
        plugin.registerClient(this);
    }

    @Override
    public void registerEntityDataProvider(IServerDataProvider<EntityAccessor> dataProvider, Class<? extends Entity> entityClass) {
        dataProviders.add(new Registered<>(dataProvider, entityClass));
    }

    @Override
    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        componentProviders.add(new Registered<>(provider, entityClass));
    }

    @Override
    public void markAsClientFeature(ResourceLocation uid) {
        clientFeatures.add(uid);
    }

    public List<IWailaPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    public List<Registered<IServerDataProvider<EntityAccessor>>> getDataProviders() {
        return Collections.unmodifiableList(dataProviders);
    }

    public List<Registered<IEntityComponentProvider>> getComponentProviders() {
        return Collections.unmodifiableList(componentProviders);
    }

    public Set<ResourceLocation> getClientFeatures() {
        return Collections.unmodifiableSet(clientFeatures);
    }

    public PluginConfig getConfig() {
        return config;
    }

    /**
     * The accessor of an entity. With server data, every data provider that applies to the entity
     * writes into one tag first (as a server with the mod would send it); without, the tag is empty.
     */
    public EntityAccessor createAccessor(Entity entity, boolean withServerData) {
        CompoundTag data = new CompoundTag();
        if (withServerData) {
            EntityAccessor serverSide = new EntityAccessor(entity, new CompoundTag());
            for (Registered<IServerDataProvider<EntityAccessor>> registered : dataProviders) {
                if (registered.appliesTo(entity) && config.get(registered.provider().getUid())) {
                    registered.provider().appendServerData(data, serverSide);
                }
            }
        }
        return new EntityAccessor(entity, data);
    }

    /** The tooltip of an entity: each component provider that applies to it, in registration order. */
    public Tooltip buildTooltip(EntityAccessor accessor) {
        Tooltip tooltip = new Tooltip();
        for (Registered<IEntityComponentProvider> registered : componentProviders) {
            if (registered.appliesTo(accessor.getEntity()) && config.get(registered.provider().getUid())) {
                registered.provider().appendTooltip(tooltip, accessor, config);
            }
        }
        return tooltip;
    }

    public Tooltip buildTooltip(Entity entity, boolean withServerData) {
        return buildTooltip(createAccessor(entity, withServerData));
    }

    public Tooltip buildTooltip(Entity entity) {
        return buildTooltip(entity, true);
    }
}

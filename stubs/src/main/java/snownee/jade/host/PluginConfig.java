// Stand-in for Jade: on/off settings by provider id; everything is on until turned off.
package snownee.jade.host;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.config.IPluginConfig;

public final class PluginConfig implements IPluginConfig {
    private final Map<ResourceLocation, Boolean> values = new HashMap<>();

    @Override
    public boolean get(ResourceLocation key) {
        return values.getOrDefault(key, true);
    }

    public void set(ResourceLocation key, boolean value) {
        values.put(key, value);
    }
}

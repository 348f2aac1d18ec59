// Stand-in for Minecraft: an item type; its id and translation key come from the item registry.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Properties properties;

    /**
     * A null properties argument gets default settings here, while Minecraft's Item constructor
     * reads from its properties and would throw.
     */
    public Item(Properties properties) { this.properties = properties == null ? new Properties() : properties; }

    @Override
    public Item asItem() { return this; }

    public ResourceLocation getId() { return BuiltInRegistries.ITEM.getKey(this); }

    /** "item.<namespace>.<path>". */
    public String getDescriptionId() {
        ResourceLocation id = getId();
        return id == null ? "item.unregistered" : id.toLanguageKey("item");
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return getDescription(); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public int getDefaultMaxStackSize() { return properties.maxStackSize; }

    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    @Override
    public String toString() {
        ResourceLocation id = getId();
        return id == null ? "unregistered_item" : id.toString();
    }

    /** Settings of an item. */
    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }
    }
}

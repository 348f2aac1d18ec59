// Stand-in for Minecraft: an item with a count (and optional attached data); empty for air or count <= 0.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private Component customName;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> holder) { this(holder.value(), 1); }

    public ItemStack(Holder<Item> holder, int count) { this(holder.value(), count); }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { setCount(count - n); }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }

    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    /** The custom name if set, else the item's translated name. */
    public Component getHoverName() { return customName != null ? customName : getItem().getName(this); }

    /**
     * Only wraps the name in square brackets, unlike Minecraft, which also colours the result by
     * the item's rarity and attaches a hover event that shows the stack.
     */
    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }

    public String getDescriptionId() { return getItem().getDescriptionId(); }

    public void setCustomName(Component name) { this.customName = name; }

    /** Data attached to this stack under a key (what a mod's item keeps about the stack, e.g. a species). */
    public Object getData(String key) { return data.get(key); }

    public void setData(String key, Object value) {
        if (this == EMPTY) return;
        if (value == null) data.remove(key); else data.put(key, value);
    }

    /** Applies a component patch: each change is stored as attached data. */
    public void applyComponents(DataComponentPatch patch) {
        // Each change is kept as string-keyed attached data, unlike Minecraft, which merges the
        // patch into the stack's typed component map.
        patch.changes().forEach(this::setData);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.customName = customName;
        c.data.putAll(data);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        ItemStack c = copy();
        if (c != EMPTY) c.setCount(n);
        return c;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean matches(ItemStack a, ItemStack b) {
        // The custom name is left out of this comparison, unlike Minecraft, where the name is a
        // component, so two stacks named differently do not match.
        return a.getItem() == b.getItem() && a.getCount() == b.getCount() && a.data.equals(b.data);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}

// Stand-in for Minecraft: the vanilla items the mod names, registered in the item registry under their ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air");
    public static final Item AMETHYST_CLUSTER = register("amethyst_cluster");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item APPLE = register("apple");
    public static final Item ARROW = register("arrow");
    public static final Item BARRIER = register("barrier");
    public static final Item BEEHIVE = register("beehive");
    public static final Item BEETROOT = register("beetroot");
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds");
    public static final Item BEE_NEST = register("bee_nest");
    public static final Item BLAST_FURNACE = register("blast_furnace");
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item BONE = register("bone");
    public static final Item BONE_MEAL = register("bone_meal");
    public static final Item BOW = register("bow");
    public static final Item BOWL = register("bowl");
    public static final Item BREAD = register("bread");
    public static final Item BREWING_STAND = register("brewing_stand");
    public static final Item BRUSH = register("brush");
    public static final Item BUCKET = register("bucket");
    public static final Item CARROT = register("carrot");
    public static final Item CAULDRON = register("cauldron");
    public static final Item CHARCOAL = register("charcoal");
    public static final Item CHEST = register("chest");
    public static final Item CLOCK = register("clock");
    public static final Item COAL = register("coal");
    public static final Item COD = register("cod");
    public static final Item COMPASS = register("compass");
    public static final Item DIAMOND_SWORD = register("diamond_sword");
    public static final Item EMERALD = register("emerald");
    public static final Item FARMLAND = register("farmland");
    public static final Item FISHING_ROD = register("fishing_rod");
    public static final Item FLINT_AND_STEEL = register("flint_and_steel");
    public static final Item FURNACE = register("furnace");
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item GLOW_BERRIES = register("glow_berries");
    public static final Item GOLDEN_APPLE = register("golden_apple");
    public static final Item GOLDEN_CARROT = register("golden_carrot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item HAY_BLOCK = register("hay_block");
    public static final Item HONEYCOMB = register("honeycomb");
    public static final Item HONEY_BOTTLE = register("honey_bottle");
    public static final Item HOPPER = register("hopper");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item LAVA_BUCKET = register("lava_bucket");
    public static final Item LEATHER = register("leather");
    public static final Item LILY_PAD = register("lily_pad");
    public static final Item MELON_SEEDS = register("melon_seeds");
    public static final Item MELON_SLICE = register("melon_slice");
    public static final Item MILK_BUCKET = register("milk_bucket");
    public static final Item NAME_TAG = register("name_tag");
    public static final Item NAUTILUS_SHELL = register("nautilus_shell");
    public static final Item NETHERITE_SWORD = register("netherite_sword");
    public static final Item NETHER_WART = register("nether_wart");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item POTATO = register("potato");
    public static final Item POTION = register("potion");
    public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket");
    public static final Item PUFFERFISH = register("pufferfish");
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds");
    public static final Item RAW_COPPER = register("raw_copper");
    public static final Item RAW_GOLD = register("raw_gold");
    public static final Item RAW_IRON = register("raw_iron");
    public static final Item SADDLE = register("saddle");
    public static final Item SALMON = register("salmon");
    public static final Item SHEARS = register("shears");
    public static final Item SMOKER = register("smoker");
    public static final Item SNIFFER_EGG = register("sniffer_egg");
    public static final Item SPYGLASS = register("spyglass");
    public static final Item STRING = register("string");
    public static final Item SUSPICIOUS_GRAVEL = register("suspicious_gravel");
    public static final Item SUSPICIOUS_SAND = register("suspicious_sand");
    public static final Item SWEET_BERRIES = register("sweet_berries");
    public static final Item TIPPED_ARROW = register("tipped_arrow");
    public static final Item TROPICAL_FISH = register("tropical_fish");
    public static final Item WATER_BUCKET = register("water_bucket");
    public static final Item WHEAT = register("wheat");
    public static final Item WHEAT_SEEDS = register("wheat_seeds");
    public static final Item WOODEN_HOE = register("wooden_hoe");

    /** Registers the constants (the item registry runs this before its first lookup). */
    public static void bootstrap() {}

    /**
     * Every item gets the same default properties and the plain Item class. Minecraft differs:
     * swords, filled buckets and potions stack to one, and blocks such as the furnace, chest and
     * suspicious sand get block items that place their block. Stack sizes and item-specific
     * behaviour therefore do not follow the vanilla items.
     */
    private static Item register(String path) {
        // An item already made for this id by an earlier lookup is kept, so ids and constants agree.
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), new Item(new Item.Properties())).value();
    }
}

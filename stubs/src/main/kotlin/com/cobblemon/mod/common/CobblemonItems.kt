// Stand-in for Cobblemon: the Cobblemon items the mod names, registered in the item registry under cobblemon:<name>.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.berry.Berries
import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.item.berry.BerryItem
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import org.slf4j.LoggerFactory

/**
 * Registers every named Cobblemon item under cobblemon:<path> the first time this object is
 * touched, in field order, because Kotlin runs property initializers and the init block top to
 * bottom. Berry fields also record their item in berryItems by id, so the init block, which runs
 * after them all, only adds a BerryItem for ids in Berries.identifiers() that no field already
 * covered. berries() returns a copy of that map, so callers cannot change it. Cobblemon.initialize
 * calls berries() to force all this to happen before any lookup of these ids.
 */
object CobblemonItems {
    private val berryItems = LinkedHashMap<ResourceLocation, BerryItem>()

    private fun <T : Item> register(path: String, item: T): T =
        register(ResourceLocation.fromNamespaceAndPath(Cobblemon.MODID, path), item)

    private fun <T : Item> register(id: ResourceLocation, item: T): T {
        // The first registration of an id wins, so this must run before anything looks the id up
        // (Cobblemon.initialize does it at start).
        if (BuiltInRegistries.ITEM.register(id, item).value() !== item) {
            LoggerFactory.getLogger("Cobblemon/Items").warn("{} was looked up before Cobblemon registered its items; the registry keeps another item", id)
        }
        return item
    }

    private fun item(path: String): Item = register(path, Item(Item.Properties()))

    private fun berry(path: String): BerryItem {
        val id = ResourceLocation.fromNamespaceAndPath(Cobblemon.MODID, path)
        val item = register(path, BerryItem(id))
        berryItems[id] = item
        return item
    }

    /** The item that shows a Pokémon (see PokemonItem.from). */
    @JvmField val POKEMON_MODEL: PokemonItem = register("pokemon_model", PokemonItem())

    @JvmField val ADAMANT_MINT: Item = item("adamant_mint")
    @JvmField val ARMOR_FOSSIL: Item = item("armor_fossil")
    @JvmField val BERRY_JUICE: Item = item("berry_juice")
    @JvmField val BLACK_APRICORN: Item = item("black_apricorn")
    @JvmField val BLACK_APRICORN_SEED: Item = item("black_apricorn_seed")
    @JvmField val BLACK_AUGURITE: Item = item("black_augurite")
    @JvmField val BLACK_TUMBLESTONE: Item = item("black_tumblestone")
    @JvmField val BLUE_APRICORN: Item = item("blue_apricorn")
    @JvmField val BLUE_APRICORN_SEED: Item = item("blue_apricorn_seed")
    @JvmField val BOLD_MINT: Item = item("bold_mint")
    @JvmField val BRAVE_MINT: Item = item("brave_mint")
    @JvmField val CALM_MINT: Item = item("calm_mint")
    @JvmField val CAREFUL_MINT: Item = item("careful_mint")
    @JvmField val CHERI_BERRY: BerryItem = berry("cheri_berry")
    @JvmField val CHESTO_BERRY: BerryItem = berry("chesto_berry")
    @JvmField val CLAW_FOSSIL: Item = item("claw_fossil")
    @JvmField val COVER_FOSSIL: Item = item("cover_fossil")
    @JvmField val DARK_GEM: Item = item("dark_gem")
    @JvmField val DAWN_STONE: Item = item("dawn_stone")
    @JvmField val DIVE_BALL: Item = item("dive_ball")
    @JvmField val DOME_FOSSIL: Item = item("dome_fossil")
    @JvmField val DRAGON_GEM: Item = item("dragon_gem")
    @JvmField val DUSK_STONE: Item = item("dusk_stone")
    @JvmField val ELECTRIC_GEM: Item = item("electric_gem")
    @JvmField val ENERGY_ROOT: Item = item("energy_root")
    @JvmField val EVERSTONE: Item = item("everstone")
    @JvmField val EXPERIENCE_CANDY_L: Item = item("experience_candy_l")
    @JvmField val EXPERIENCE_CANDY_M: Item = item("experience_candy_m")
    @JvmField val EXPERIENCE_CANDY_S: Item = item("experience_candy_s")
    @JvmField val EXPERIENCE_CANDY_XL: Item = item("experience_candy_xl")
    @JvmField val EXPERIENCE_CANDY_XS: Item = item("experience_candy_xs")
    @JvmField val FIRE_GEM: Item = item("fire_gem")
    @JvmField val FIRE_STONE: Item = item("fire_stone")
    @JvmField val FOSSILIZED_BIRD: Item = item("fossilized_bird")
    @JvmField val FOSSILIZED_DINO: Item = item("fossilized_dino")
    @JvmField val FOSSILIZED_DRAKE: Item = item("fossilized_drake")
    @JvmField val FOSSILIZED_FISH: Item = item("fossilized_fish")
    @JvmField val FRESH_START_MOCHI: Item = item("fresh_start_mochi")
    @JvmField val FULL_RESTORE: Item = item("full_restore")
    @JvmField val GHOST_GEM: Item = item("ghost_gem")
    @JvmField val GRASS_GEM: Item = item("grass_gem")
    @JvmField val GREAT_BALL: Item = item("great_ball")
    @JvmField val GREEN_APRICORN: Item = item("green_apricorn")
    @JvmField val GREEN_APRICORN_SEED: Item = item("green_apricorn_seed")
    @JvmField val HASTY_MINT: Item = item("hasty_mint")
    @JvmField val HEALTH_MOCHI: Item = item("health_mochi")
    @JvmField val HEARTY_GRAINS: Item = item("hearty_grains")
    @JvmField val HELIX_FOSSIL: Item = item("helix_fossil")
    @JvmField val HYPER_POTION: Item = item("hyper_potion")
    @JvmField val ICE_GEM: Item = item("ice_gem")
    @JvmField val ICE_STONE: Item = item("ice_stone")
    @JvmField val IMPISH_MINT: Item = item("impish_mint")
    @JvmField val JAW_FOSSIL: Item = item("jaw_fossil")
    @JvmField val JOLLY_MINT: Item = item("jolly_mint")
    @JvmField val KINGS_ROCK: Item = item("kings_rock")
    @JvmField val LEAF_STONE: Item = item("leaf_stone")
    @JvmField val LEPPA_BERRY: BerryItem = berry("leppa_berry")
    @JvmField val LINK_CABLE: Item = item("link_cable")
    @JvmField val LUM_BERRY: BerryItem = berry("lum_berry")
    @JvmField val LURE_BALL: Item = item("lure_ball")
    @JvmField val MAX_POTION: Item = item("max_potion")
    @JvmField val MEDICINAL_LEEK: Item = item("medicinal_leek")
    @JvmField val MODEST_MINT: Item = item("modest_mint")
    @JvmField val MOON_STONE: Item = item("moon_stone")
    @JvmField val NAIVE_MINT: Item = item("naive_mint")
    @JvmField val NET_BALL: Item = item("net_ball")
    @JvmField val OLD_AMBER_FOSSIL: Item = item("old_amber_fossil")
    @JvmField val ORAN_BERRY: BerryItem = berry("oran_berry")
    @JvmField val PEAT_BLOCK: Item = item("peat_block")
    @JvmField val PECHA_BERRY: BerryItem = berry("pecha_berry")
    @JvmField val PINK_APRICORN: Item = item("pink_apricorn")
    @JvmField val PINK_APRICORN_SEED: Item = item("pink_apricorn_seed")
    @JvmField val PLUME_FOSSIL: Item = item("plume_fossil")
    @JvmField val POKE_BALL: Item = item("poke_ball")
    @JvmField val POTION: Item = item("potion")
    @JvmField val PRISM_SCALE: Item = item("prism_scale")
    @JvmField val QUIET_MINT: Item = item("quiet_mint")
    @JvmField val RARE_CANDY: Item = item("rare_candy")
    @JvmField val RAWST_BERRY: BerryItem = berry("rawst_berry")
    @JvmField val RAZOR_CLAW: Item = item("razor_claw")
    @JvmField val RAZOR_FANG: Item = item("razor_fang")
    @JvmField val RAZZ_BERRY: BerryItem = berry("razz_berry")
    @JvmField val RED_APRICORN: Item = item("red_apricorn")
    @JvmField val RED_APRICORN_SEED: Item = item("red_apricorn_seed")
    @JvmField val RELIC_COIN: Item = item("relic_coin")
    @JvmField val REVIVAL_HERB: Item = item("revival_herb")
    @JvmField val ROOT_FOSSIL: Item = item("root_fossil")
    @JvmField val SAIL_FOSSIL: Item = item("sail_fossil")
    @JvmField val SERIOUS_MINT: Item = item("serious_mint")
    @JvmField val SHINY_STONE: Item = item("shiny_stone")
    @JvmField val SITRUS_BERRY: BerryItem = berry("sitrus_berry")
    @JvmField val SKULL_FOSSIL: Item = item("skull_fossil")
    @JvmField val SKY_TUMBLESTONE: Item = item("sky_tumblestone")
    @JvmField val SUN_STONE: Item = item("sun_stone")
    @JvmField val SUPER_POTION: Item = item("super_potion")
    @JvmField val THUNDER_STONE: Item = item("thunder_stone")
    @JvmField val TIMID_MINT: Item = item("timid_mint")
    @JvmField val TUMBLESTONE: Item = item("tumblestone")
    @JvmField val ULTRA_BALL: Item = item("ultra_ball")
    @JvmField val VIVICHOKE: Item = item("vivichoke")
    @JvmField val VIVICHOKE_SEEDS: Item = item("vivichoke_seeds")
    @JvmField val WATER_GEM: Item = item("water_gem")
    @JvmField val WATER_STONE: Item = item("water_stone")
    @JvmField val WHITE_APRICORN: Item = item("white_apricorn")
    @JvmField val WHITE_APRICORN_SEED: Item = item("white_apricorn_seed")
    @JvmField val YELLOW_APRICORN: Item = item("yellow_apricorn")
    @JvmField val YELLOW_APRICORN_SEED: Item = item("yellow_apricorn_seed")

    init {
        // Berries named only in the berries file get a berry item too.
        for (id in Berries.identifiers()) {
            if (id !in berryItems) berryItems[id] = register(id, BerryItem(id))
        }
    }

    /** Every berry item by berry id. */
    fun berries(): Map<ResourceLocation, BerryItem> = berryItems.toMap()
}

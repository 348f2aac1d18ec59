/*
 * Checks the Poké Snack advice resolved for a species: the seasonings that fill the three slots,
 * the rarity bucket they aim at, where each berry comes from and the pot base ingredients. It also
 * checks the fallback to a spawning pre-evolution when the species has no wild spawn. The shared
 * pack gives a three-stage water line where only the base spawns, plus a ghost/dark species in two
 * buckets. Two registered berries supply the mutation and biome data. advice() reloads spawn
 * recipes before resolving.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.api.berry.Berries
import com.cobblemon.mod.common.api.berry.Berry
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import java.nio.file.Path
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Poké Snack advice of the Pokédex's right panel. */
class PokemonPokeSnackResolverTest {
    companion object {
        @BeforeAll
        @JvmStatic
        fun setUp(@TempDir dir: Path) {
            // Snackbase has the monster egg group and a speed EV yield for the seasonings to
            // answer to. Snackrare spawns in both the common and the ultra-rare bucket.
            PokemonSpawnDataLoaderTest.installPack(
                dir,
                mapOf(
                    "snackbase" to """{"name": "Snackbase", "nationalPokedexNumber": 9201, "primaryType": "water",
                        "eggGroups": ["monster"], "evYield": {"speed": 1}}""",
                    "snackevo" to """{"name": "Snackevo", "nationalPokedexNumber": 9202, "primaryType": "water", "preEvolution": "snackbase"}""",
                    "snacktop" to """{"name": "Snacktop", "nationalPokedexNumber": 9203, "primaryType": "water", "preEvolution": "snackevo"}""",
                    "snackrare" to """{"name": "Snackrare", "nationalPokedexNumber": 9204, "primaryType": "ghost", "secondaryType": "dark"}"""
                ),
                mapOf("snack" to """{"spawns": [
                    {"pokemon": "snackbase", "bucket": "common", "condition": {"biomes": ["minecraft:river"]}},
                    {"pokemon": "snackrare", "bucket": "common", "condition": {"biomes": ["minecraft:plains"]}},
                    {"pokemon": "snackrare", "bucket": "ultra-rare", "condition": {"biomes": ["minecraft:swamp"]}}]}""")
            )
            // Cheri crossed with pecha grows lum; lum trees like forests.
            fun id(path: String) = ResourceLocation.fromNamespaceAndPath("cobblemon", path)
            // Registering cheri with a pecha mutation is what lets the resolver report lum as a
            // cross of the two.
            Berries.register(Berry(id("cheri_berry"), mutations = mapOf(id("pecha_berry") to id("lum_berry"))))
            // Lum's own forest tag is what naturalBiomes reports, ahead of any built-in table.
            Berries.register(Berry(id("lum_berry"), listOf(TagKey.create(Registries.BIOME, id("is_forest")))))
        }

        /**
         * Spawn recipes are loaded first because the advice depends on whether, and in which
         * bucket, the species spawns in the wild.
         */
        private fun advice(name: String) = PokemonSpawnDataLoader.loadSpawnRecipes().let {
            val species = PokemonSpecies.getByName(name)!!
            PokemonPokeSnackResolver.resolvePokeSnack(species, species.standardForm)
        }
    }

    /**
     * Pairs of slot number and item id, so a check covers both the item and the slot it goes in.
     */
    private fun PokeSnackAdvice.itemIds() = seasonings.map { it.slotNumber to it.itemId }

    @Test
    fun wildSpeciesGetsTypeEggGroupAndEvSeasoningsWithTheirSource() {
        val advice = advice("snackbase")
        assertTrue(advice.hasWildSpawns)
        assertEquals("common", advice.baseRarity)
        assertNull(advice.fallbackPreEvolution)
        // The three slots follow the order in the test name: water type, then egg group, then EV
        // yield.
        assertEquals(listOf(1 to "cobblemon:passho_berry", 2 to "cobblemon:lum_berry", 3 to "cobblemon:tamato_berry"), advice.itemIds())

        val lum = advice.seasonings[1]
        val mutation = lum.howToCreate as HowToCreate.BerryMutation
        assertEquals(setOf("cobblemon:cheri_berry", "cobblemon:pecha_berry"),
            setOf(mutation.parent1, mutation.parent2).map { BuiltInRegistries.ITEM.getKey(it.item).toString() }.toSet())
        assertEquals(listOf("Forêt"), lum.whereToFind.naturalBiomes, "the berry's own biome tags come before the built-in table")

        // Four pot base ingredients are compared by registry id together with their counts.
        assertEquals(listOf("minecraft:milk_bucket" to 3, "minecraft:honey_bottle" to 2, "cobblemon:vivichoke" to 1, "cobblemon:hearty_grains" to 3),
            advice.potBaseIngredients.map { BuiltInRegistries.ITEM.getKey(it.item).toString() to it.count })
    }

    @Test
    fun rarestBucketRaisesTheLureAndBothTypesAreTargeted() {
        val advice = advice("snackrare")
        // The rarest bucket among the species' spawns wins, so ultra-rare beats common.
        assertEquals("ultra-rare", advice.baseRarity)
        // Slots 1 and 2 target the ghost and dark types. Slot 3 becomes the lure item for the
        // ultra-rare bucket.
        assertEquals(listOf(1 to "cobblemon:kasib_berry", 2 to "cobblemon:colbur_berry", 3 to "minecraft:enchanted_golden_apple"), advice.itemIds())
    }

    @Test
    fun speciesWithoutWildSpawnPointsToItsNearestSpawningPreEvolution() {
        val evo = advice("snackevo")
        // Snackevo only has the placeholder recipe the loader adds for a species with no wild
        // spawn, and hasWildSpawns must not count it.
        assertFalse(evo.hasWildSpawns, "its \"no natural spawn\" card is no wild spawn")
        assertNull(evo.baseRarity)
        assertEquals("Snackbase", evo.fallbackPreEvolution?.name)
        assertTrue("Snackbase" in evo.explanationSummary, evo.explanationSummary)

        // Snacktop's pre-evolution Snackevo does not spawn, so the search goes one stage further
        // down to Snackbase.
        assertEquals("Snackbase", advice("snacktop").fallbackPreEvolution?.name, "the walk goes down past a non-spawning stage")
    }
}

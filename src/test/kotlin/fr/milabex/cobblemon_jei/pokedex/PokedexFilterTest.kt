/*
 * Tests PokedexFilterManager filtering, option counts and sorting, and PokedexFilterState
 * bookkeeping, over a fixed grid of four species. The @BeforeAll setup writes a spawn pool jar
 * under mods in a temporary game directory and parses Alphy, betty and Gammo as one evolution
 * line, plus Solo with a fire form. It gives the four the statuses caught, encountered, missing
 * and missing, in that order. shown applies one state to the grid and returns names in grid order,
 * which is also dex order.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import java.io.File
import java.io.StringReader
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The Pokédex filter modal (J9): each option narrows the grid, counts per option, sort orders. */
class PokedexFilterTest {
    companion object {
        private fun species(id: String, json: String): Species = PokemonSpecies.parse(
            StringReader("""{"name": "$id", $json}"""), ResourceLocation.fromNamespaceAndPath("cobblemon", id.lowercase()))

        private lateinit var grid: List<TrackedPokemon>

        @BeforeAll
        @JvmStatic
        fun world() {
            val dir = Files.createTempDirectory("filters").toFile()
            Minecraft.setInstance(Minecraft(dir))
            // Spawn pools come from a data pack jar in the mods folder, as in the game.
            File(dir, "mods").mkdirs()
            ZipOutputStream(File(dir, "mods/pools.jar").outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("data/test/spawn_pool_world/pool.json"))
                zip.write("""{"spawns": [
                  {"pokemon": "alphy", "bucket": "common", "condition": {"biomes": ["#minecraft:is_forest"]}},
                  {"pokemon": "betty", "bucket": "rare", "condition": {"biomes": ["minecraft:plains"]}},
                  {"pokemon": "solo", "bucket": "uncommon", "condition": {"dimensions": ["minecraft:the_nether"]}}
                ]}""".toByteArray())
            }
            // Only hp and speed are set, both to n, so the stat totals are 80, 120, 180 and 100,
            // and the BST sort depends on exactly these.
            val stats = { n: Int -> """"baseStats": {"hp": $n, "speed": $n}""" }
            val all = listOf(
                species("Alphy", """"nationalPokedexNumber": 10, "primaryType": "grass", ${stats(40)},
                    "evolutions": [{"result": "betty"}]"""),
                species("betty", """"nationalPokedexNumber": 11, "primaryType": "grass", "secondaryType": "poison", ${stats(60)},
                    "evolutions": [{"result": "gammo"}]"""),
                species("Gammo", """"nationalPokedexNumber": 160, "primaryType": "poison", ${stats(90)}"""),
                species("Solo", """"nationalPokedexNumber": 700, "primaryType": "water", ${stats(50)},
                    "forms": [{"name": "Blaze", "aspects": ["blaze"], "primaryType": "fire"}]""")
            )
            PokemonSpecies.reload(all.associateBy { it.resourceIdentifier })
            val status = listOf(PokedexStatus.CAUGHT, PokedexStatus.ENCOUNTERED, PokedexStatus.MISSING, PokedexStatus.MISSING)
            grid = all.zip(status) { sp, st -> TrackedPokemon(sp, st, emptyList()) }
        }
    }

    private fun shown(state: PokedexFilterState) =
        grid.filter { PokedexFilterManager.matches(it, state) }.map { it.species.name }

    @Test
    fun speciesFiltersNarrowTheGrid() {
        // A type matches the primary type, the secondary type or the type of any form.
        assertEquals(listOf("Solo"), shown(PokedexFilterState(selectedTypes = mutableSetOf("fire"))))
        assertEquals(listOf("betty", "Gammo"), shown(PokedexFilterState(selectedTypes = mutableSetOf("poison"))))
        // Generation 2 covers dex 152 to 251, and only Gammo's 160 falls in it.
        assertEquals(listOf("Gammo"), shown(PokedexFilterState(selectedGen = GenerationFilter.GEN_2)))
        assertEquals(listOf("betty"), shown(PokedexFilterState(selectedStatus = StatusFilter.ENCOUNTERED)))
        // Both species with status MISSING, in grid order.
        assertEquals(listOf("Gammo", "Solo"), shown(PokedexFilterState(selectedStatus = StatusFilter.MISSING)))
        // Options add up: every selected option must hold.
        assertEquals(listOf("Gammo"), shown(PokedexFilterState(selectedTypes = mutableSetOf("poison"), selectedStatus = StatusFilter.MISSING)))
    }

    @Test
    fun spawnAndEvolutionFiltersReadTheGameData() {
        assertEquals(listOf("Alphy"), shown(PokedexFilterState(selectedRarity = SpawnRarityFilter.COMMON)))
        assertEquals(listOf("betty"), shown(PokedexFilterState(selectedRarity = SpawnRarityFilter.RARE)))
        // Gammo has no spawn entry at all; Solo has an uncommon one, so it does not count here.
        assertEquals(listOf("Gammo"), shown(PokedexFilterState(selectedRarity = SpawnRarityFilter.NO_WILD_SPAWN)))
        // Biome tags match by keyword; a spawn bound to a dimension alone matches that dimension.
        assertEquals(listOf("Alphy"), shown(PokedexFilterState(selectedBiome = CobblemonBiomeFilter.FOREST)))
        assertEquals(listOf("betty"), shown(PokedexFilterState(selectedBiome = CobblemonBiomeFilter.PLAINS)))
        // Solo's entry names only the nether dimension and no biome, yet it matches the nether
        // biome filter.
        assertEquals(listOf("Solo"), shown(PokedexFilterState(selectedBiome = CobblemonBiomeFilter.NETHER)))
        // A middle stage can still evolve; the last stage is final; a lone species has no evolution.
        assertEquals(listOf("Alphy", "betty"), shown(PokedexFilterState(selectedEvolution = EvolutionFilter.CAN_EVOLVE)))
        assertEquals(listOf("Gammo"), shown(PokedexFilterState(selectedEvolution = EvolutionFilter.FULLY_EVOLVED)))
        // Gammo, the end of a line, counts as fully evolved; Solo, with no line at all, counts
        // here instead.
        assertEquals(listOf("Solo"), shown(PokedexFilterState(selectedEvolution = EvolutionFilter.NO_EVOLUTION)))
    }

    @Test
    fun optionCountsGiveTotalAndNotCaught() {
        val m = PokedexFilterManager
        // Seen but not caught counts as missing in the option counts.
        assertEquals(PokedexFilterManager.FilterCount(1, 1), m.computeRarityCounts(grid)[SpawnRarityFilter.RARE])
        // FilterCount gives the total first and the not-caught count second: the common option
        // holds only Alphy, who is caught, so 1 and 0.
        assertEquals(PokedexFilterManager.FilterCount(1, 0), m.computeRarityCounts(grid)[SpawnRarityFilter.COMMON])
        // Gammo is the only species without a wild spawn, and it is missing, so 1 and 1.
        assertEquals(PokedexFilterManager.FilterCount(1, 1), m.computeRarityCounts(grid)[SpawnRarityFilter.NO_WILD_SPAWN])
        assertEquals(PokedexFilterManager.FilterCount(1, 0), m.computeBiomeCounts(grid)[CobblemonBiomeFilter.FOREST])
        // DESERT matches nothing yet still gets an entry of zeros rather than a missing key.
        assertEquals(PokedexFilterManager.FilterCount(0, 0), m.computeBiomeCounts(grid)[CobblemonBiomeFilter.DESERT])
        val gens = m.computeGenCounts(grid)
        // Generation 1 holds Alphy, caught, and betty, only encountered, so 2 and 1.
        assertEquals(PokedexFilterManager.FilterCount(2, 1), gens[GenerationFilter.GEN_1])
        assertEquals(PokedexFilterManager.FilterCount(1, 1), gens[GenerationFilter.GEN_6])
        // ALL spans the whole grid: four species, three of them not caught.
        assertEquals(PokedexFilterManager.FilterCount(4, 3), gens[GenerationFilter.ALL])
    }

    @Test
    fun sortOrders() {
        // The grid is shuffled first, so every order checked here comes from sort and not from the
        // input.
        fun sorted(order: PokedexSortOrder) = PokedexFilterManager.sort(grid.shuffled(), order).map { it.species.name }
        assertEquals(listOf("Alphy", "betty", "Gammo", "Solo"), sorted(PokedexSortOrder.DEX_ASC))
        assertEquals(listOf("Solo", "Gammo", "betty", "Alphy"), sorted(PokedexSortOrder.DEX_DESC))
        // Names sort without regard to case.
        assertEquals(listOf("Alphy", "betty", "Gammo", "Solo"), sorted(PokedexSortOrder.NAME_ASC))
        // Stat totals of 180, 120, 100 and 80, highest first.
        assertEquals(listOf("Gammo", "betty", "Solo", "Alphy"), sorted(PokedexSortOrder.BST_DESC))
    }

    @Test
    fun filterStateCountsAndResets() {
        val state = PokedexFilterState()
        assertFalse(state.isActive)
        state.selectedSort = PokedexSortOrder.NAME_DESC
        // Choosing a sort order alone makes the state active.
        assertTrue(state.isActive)
        state.selectedTypes.addAll(listOf("fire", "water"))
        state.selectedGen = GenerationFilter.GEN_3
        // The sort, each of the two types and the generation make four; each selected type counts
        // on its own.
        assertEquals(4, state.activeCount())
        state.reset()
        assertFalse(state.isActive)
        assertEquals(0, state.activeCount())
        // After reset no option narrows the grid, so every species is shown.
        assertEquals(grid.size, shown(state).size)
    }
}

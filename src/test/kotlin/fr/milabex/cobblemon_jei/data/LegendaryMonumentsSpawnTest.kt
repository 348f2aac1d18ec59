/*
 * Verifies the monument case for a legendary when the Legendary Monuments mod is marked loaded.
 * Its pool lists only an ordinary wild spawn, yet it comes back as a single monument recipe that
 * is not natural. That recipe carries the monument bucket, structure id, pedestal block, overworld
 * dimension and a note naming the temple.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import java.nio.file.Path
import net.neoforged.fml.ModList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** With Legendary Monuments loaded, a covered legendary is shown by its monument card alone. */
class LegendaryMonumentsSpawnTest {
    @Test
    fun monumentCardReplacesTheWildSpawnsOfACoveredLegendary(@TempDir dir: Path) {
        // This is marked before the pack is installed and recipes are loaded. The Ho-Oh test in
        // PokemonSpawnDataLoaderTest covers the opposite case, where the mod is absent and the
        // real spawns stay.
        ModList.get().markLoaded("legendarymonuments")
        PokemonSpawnDataLoaderTest.installPack(
            dir,
            mapOf("lugia" to """{"name": "Lugia", "nationalPokedexNumber": 9010, "primaryType": "psychic"}"""),
            mapOf("lugia" to """{"spawns": [{"pokemon": "lugia", "bucket": "ultra-rare", "weight": 1, "condition": {"biomes": ["minecraft:ocean"]}}]}""")
        )
        PokemonSpawnDataLoader.loadSpawnRecipes()
        val recipes = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(PokemonSpecies.getByName("lugia")!!)
        // The recipe list is the failure message, so a stray natural spawn shows up in the report.
        assertEquals(1, recipes.size, recipes.toString())
        assertTrue(recipes[0].isMonumentSpawn && !recipes[0].isNaturalSpawn)
        assertEquals("monument", recipes[0].bucket)
        assertEquals("legendarymonuments:lugia", recipes[0].monumentStructureId)
        assertEquals("legendarymonuments:lugia_pedestal", recipes[0].monumentPedestalBlock)
        assertEquals(setOf("minecraft:overworld"), recipes[0].dimensions)
        assertTrue("Lugia Temple" in recipes[0].notes, recipes[0].notes)
    }
}

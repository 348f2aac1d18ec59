/*
 * Tests how spawn pools in a data pack become spawn recipes, and supplies installPack, which the
 * other data tests use to build their own packs. installPack writes species and pool JSON into a
 * jar under mods and sets a new Minecraft instance on that folder. species() then reloads recipes
 * before looking a species up. The pools cover entry merging, forms picked by aspect, herd
 * members, declared dimensions, a disabled pool, placeholders for forms that never spawn and a
 * zero-weight entry.
 */
package fr.milabex.cobblemon_jei.data

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import java.io.File
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Spawn pools of a data pack (a jar in the mods folder) as the JEI spawn category and the Zones tab get them. */
class PokemonSpawnDataLoaderTest {
    companion object {
        /**
         * Spawnmon has two aspect forms: Alola spawns but Galar never does. Nospawnmon appears
         * only in a disabled pool.
         */
        private val SPECIES = mapOf(
            "spawnmon" to """{"name": "Spawnmon", "nationalPokedexNumber": 9001, "forms": [
                {"name": "Alola", "aspects": ["alolan"]}, {"name": "Galar", "aspects": ["galarian"]}]}""",
            "herdmon" to """{"name": "Herdmon", "nationalPokedexNumber": 9002}""",
            "nospawnmon" to """{"name": "Nospawnmon", "nationalPokedexNumber": 9003}""",
            "hooh" to """{"name": "Ho-Oh", "nationalPokedexNumber": 9004, "primaryType": "fire"}"""
        )
        /**
         * Rain and thunder are both set so the weather rule has to pick one. The night entry
         * reuses these fields with only "day" changed to "night".
         */
        private const val COND = """"timeRange": "day", "isRaining": true, "isThundering": true, "canSeeSky": true, "minY": 60, "maxY": 120"""
        /**
         * The first three entries share bucket, level and position, and differ only in biome,
         * weight, time or anticondition, so only the two day entries can merge. The Alola entry
         * names a Nether biome. The Herdmon entry declares the End while naming that same Nether
         * biome. Ho-Oh has one entry of weight 0.
         */
        private val POOLS = mapOf(
            "spawnmon" to """{"spawns": [
                {"pokemon": "spawnmon", "bucket": "uncommon", "level": "5-30", "weight": 4, "spawnablePositionType": "surface",
                 "condition": {"biomes": ["minecraft:plains"], $COND},
                 "herdablePokemon": [{"pokemon": "herdmon", "levelRange": "2-4"}]},
                {"pokemon": "spawnmon", "bucket": "uncommon", "level": "5-30", "weight": 7, "spawnablePositionType": "surface",
                 "condition": {"biomes": ["#minecraft:is_forest"], $COND}},
                {"pokemon": "spawnmon", "bucket": "uncommon", "level": "5-30", "weight": 4, "spawnablePositionType": "surface",
                 "condition": {"biomes": ["minecraft:plains"], ${COND.replace("\"day\"", "\"night\"")}},
                 "anticondition": {"biomes": ["#minecraft:is_ocean"]}},
                {"pokemon": "spawnmon alolan", "bucket": "rare", "level": "12",
                 "condition": {"biomes": ["minecraft:nether_wastes"], "isRaining": false}},
                {"pokemon": "herdmon", "level": "40", "condition": {"dimensions": ["the_end"], "biomes": ["minecraft:nether_wastes"]}}]}""",
            "disabled" to """{"enabled": false, "spawns": [{"pokemon": "nospawnmon", "condition": {"biomes": ["minecraft:desert"]}}]}""",
            "hooh" to """{"spawns": [
                {"pokemon": "ho-oh", "bucket": "ultra-rare", "weight": 2, "condition": {"biomes": ["minecraft:plains"]}},
                {"pokemon": "ho-oh", "bucket": "rare", "weight": 0, "condition": {"biomes": ["minecraft:plains"]}}]}"""
        )

        /** Writes the species and spawn pools into mods/datatest.jar of a fresh game folder. */
        fun installPack(dir: Path, species: Map<String, String>, pools: Map<String, String>) {
            // The mods folder must exist before the jar can be written into it.
            File(dir.toFile(), "mods").mkdirs()
            // Each key becomes a path under data/datatest. For example, species "lugia" goes to
            // data/datatest/species/lugia.json, and pools go under spawn_pool_world.
            ZipOutputStream(File(dir.toFile(), "mods/datatest.jar").outputStream()).use { zip ->
                val files = species.mapKeys { "species/${it.key}" } + pools.mapKeys { "spawn_pool_world/${it.key}" }
                for ((path, json) in files) {
                    zip.putNextEntry(ZipEntry("data/datatest/$path.json"))
                    zip.write(json.toByteArray())
                    zip.closeEntry()
                }
            }
            // The instance is set after use has closed the jar, so the pack is complete when the
            // game folder is handed over.
            Minecraft.setInstance(Minecraft(dir.toFile()))
        }

        @BeforeAll
        @JvmStatic
        fun setUp(@TempDir dir: Path) = installPack(dir, SPECIES, POOLS)

        fun species(name: String): Species {
            // Recipes are reloaded before each lookup. The !! throws if no species has that name.
            PokemonSpawnDataLoader.loadSpawnRecipes()
            return PokemonSpecies.getByName(name)!!
        }
    }

    /**
     * Returns natural spawns only. If a form name is given, first throws when the species has no
     * such form; with no name, null is passed to the loader.
     */
    private fun natural(name: String, form: String? = null) = species(name).let { sp ->
        PokemonSpawnDataLoader.getSpawnRecipesForSpecies(sp, form?.let { f -> sp.forms.first { it.name == f } })
            .filter { it.isNaturalSpawn }
    }

    @Test
    fun poolEntryBecomesRecipeWithItsPlaceTimeWeatherAndConditions() {
        val night = natural("spawnmon", "normal").single { it.timeRange == "night" }
        assertEquals("uncommon", night.bucket)
        // The night entry merges with nothing, so it keeps its declared weight of 4.
        assertEquals(4f, night.weight)
        assertEquals(5 to 30, night.levelMin to night.levelMax)
        assertEquals("surface", night.context)
        assertEquals(setOf("minecraft:plains"), night.biomes)
        // Anticondition biomes keep their tag form, including the #.
        assertEquals(setOf("#minecraft:is_ocean"), night.antiBiomes)
        // No dimension is declared, so the plains biome places the recipe in the overworld.
        assertEquals(setOf("minecraft:overworld"), night.dimensions)
        assertEquals("thundering", night.weather) // thunder wins over rain
        assertEquals(true, night.canSeeSky)
        assertEquals(60 to 120, night.minY to night.maxY)
    }

    @Test
    fun entriesMergeOnlyWhenTheirMainConditionsAgree() {
        val recipes = natural("spawnmon", "normal")
        // The plains entry (weight 4) and the forest entry (weight 7) differ only in biome and
        // weight. They merge into one recipe with both biomes and weight max(4, 7) = 7.
        assertEquals(2, recipes.size, "the two day entries merge, the night one stays apart")
        val day = recipes.single { it.timeRange == "day" }
        assertEquals(setOf("minecraft:plains", "#minecraft:is_forest"), day.biomes)
        assertEquals(7f, day.weight, "the merged weight is the highest one")
    }

    @Test
    fun formsDimensionsAndHerdMembersAreResolved() {
        val alola = natural("spawnmon", "Alola").single()
        assertEquals("Alola", alola.form.name)
        assertEquals("rare", alola.bucket)
        assertEquals(12 to 12, alola.levelMin to alola.levelMax)
        // The Alola entry has no spawnablePositionType, so the context comes out as "grounded".
        // Its isRaining false is read as "clear" weather.
        assertEquals("grounded", alola.context)
        assertEquals(setOf("minecraft:the_nether"), alola.dimensions)
        assertEquals("clear", alola.weather)

        val herd = natural("herdmon")
        // The herd member of the plains leader is picked by biome. It takes its own levelRange of
        // 2-4, but the leader's bucket and time.
        val member = herd.single { it.biomes == setOf("minecraft:plains") }
        assertEquals(2 to 4, member.levelMin to member.levelMax)
        assertEquals(4f, member.weight, "a herd member without weight takes the leader's")
        assertEquals("uncommon" to "day", member.bucket to member.timeRange)
        val declared = herd.single { it.levelMin == 40 }
        assertEquals(setOf("minecraft:the_end"), declared.dimensions, "declared dimensions win over the biomes")
        // An entry with no weather flags gives "any".
        assertEquals("any", declared.weather)
    }

    @Test
    fun speciesAndFormsWithoutWildSpawnGetOnePlaceholder() {
        val none = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(species("nospawnmon"))
        // The only recipe is the placeholder: not natural, bucket "none" and not a monument.
        assertEquals(1, none.size, "a disabled pool adds nothing")
        assertTrue(!none[0].isNaturalSpawn && none[0].bucket == "none" && !none[0].isMonumentSpawn)

        val spawnmon = species("spawnmon")
        // Normal and Alola both have real spawns, so non-natural recipes of the species should
        // name only Galar.
        val placeholders = PokemonSpawnDataLoader.loadSpawnRecipes().filter { it.species == spawnmon && !it.isNaturalSpawn }
        assertEquals(listOf("Galar"), placeholders.map { it.form.name }, "only the form that never spawns gets one")
        val galar = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(spawnmon, spawnmon.forms.first { it.name == "Galar" })
        // Asking for the Galar form returns exactly that placeholder list.
        assertEquals(placeholders, galar)
    }

    @Test
    fun coveredLegendaryKeepsItsRealSpawnsAndGetsNoMonumentCardWithoutTheMod() {
        val recipes = PokemonSpawnDataLoader.getSpawnRecipesForSpecies(species("ho-oh"))
        // The rare entry has weight 0 and is dropped. With the mod absent, no monument card is
        // added, so only the ultra-rare spawn is left.
        assertEquals(listOf("ultra-rare"), recipes.map { it.bucket }, "a zero-weight spawn is dropped; Legendary Monuments is not loaded")
    }
}

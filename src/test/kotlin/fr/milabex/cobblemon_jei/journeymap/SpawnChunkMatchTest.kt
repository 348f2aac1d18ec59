/*
 * Tests CobblemonSpawnMatcher and biome profiles restored from an id. biome registers a Biome
 * under an id in a fresh registry and binds each given tag to that id, so the holder answers to
 * real tags. recipe builds a PokemonSpawnRecipe for one fixed species; by default it is natural
 * and names no anti-biomes, structures or dimensions. The first test groups four chunks by the
 * rarest matching rarity, the second checks tags inferred from an id alone, and the third checks
 * which dimensions a recipe applies to.
 */
package fr.milabex.cobblemon_jei.journeymap

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import fr.milabex.cobblemon_jei.recipe.PokemonSpawnRecipe
import java.io.StringReader
import net.minecraft.core.Holder
import net.minecraft.core.RegistryAccess
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.tags.TagKey
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.biome.Biome
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpawnChunkMatchTest {

    private val biomes = RegistryAccess().getOrCreate(Registries.BIOME)
    private val species = PokemonSpecies.parse(StringReader("""{"name": "Marshy"}"""), ResourceLocation.parse("cobblemon:marshy"))

    private fun biome(id: String, vararg tags: String): Holder<Biome> {
        val loc = ResourceLocation.parse(id)
        val holder = biomes.register(loc, Biome())
        // Tags are bound to the id in the registry, so the holder returned below answers to every
        // tag listed here.
        tags.forEach { biomes.bindTag(TagKey.create(Registries.BIOME, ResourceLocation.parse(it)), loc) }
        return holder
    }

    private fun recipe(bucket: String, biomes: Set<String>, anti: Set<String> = emptySet(), natural: Boolean = true,
                       structures: Set<String> = emptySet(), dimensions: Set<String> = emptySet()) =
        PokemonSpawnRecipe(species, isNaturalSpawn = natural, bucket = bucket, biomes = biomes, antiBiomes = anti,
            structures = structures, dimensions = dimensions)

    @Test
    fun `chunks are grouped by the best rarity whose biome ids or tags match, exclusions applied`() {
        // Only plains has a tag bound; the other three biomes carry none of their own.
        val chunkBiomes = mapOf(
            ChunkPos(0, 0) to biome("minecraft:plains", "c:is_temperate"),
            ChunkPos(1, 0) to biome("minecraft:desert"),
            ChunkPos(2, 0) to biome("minecraft:ocean"),
            ChunkPos(3, 0) to biome("minecraft:nether_wastes")
        )
        // All three ultra-rare recipes name plains but drop out: one excludes plains through its
        // own tag, one also needs a village structure, and one is not a natural spawn.
        val recipes = listOf(
            recipe("common", setOf("#minecraft:is_overworld")),
            // The plains' own tag, named under another namespace.
            recipe("uncommon", setOf("#cobblemon:is_temperate")),
            recipe("rare", setOf("minecraft:desert")),
            recipe("ultra-rare", setOf("minecraft:plains"), anti = setOf("#c:is_temperate")),
            recipe("ultra-rare", setOf("minecraft:plains"), structures = setOf("minecraft:village_plains")),
            recipe("ultra-rare", setOf("minecraft:plains"), natural = false)
        )

        // Each chunk keeps only its rarest matching rarity, so plains is uncommon rather than
        // common and desert is rare rather than common. Ocean matches the overworld tag with no
        // tag bound, while nether wastes matches nothing and appears in no group.
        val groups = CobblemonSpawnMatcher.groupChunksByRarity(chunkBiomes, recipes)

        assertEquals(
            mapOf(
                SpawnRarity.UNCOMMON to setOf(ChunkPos(0, 0)),
                SpawnRarity.RARE to setOf(ChunkPos(1, 0)),
                SpawnRarity.COMMON to setOf(ChunkPos(2, 0))
            ),
            groups
        )
    }

    @Test
    fun `a biome known only by its id, as restored from disk, carries the tags its name implies`() {
        // A profile made from an id alone gets tags from the name: dark_forest answers to a forest
        // tag, a spooky tag under c, and an overworld tag under cobblemon.
        val forest = ChunkBiomeTagCache.getOrCreateProfileById("minecraft:dark_forest")
        assertTrue(forest.matchesAny(setOf("#minecraft:is_forest")))
        assertTrue(forest.matchesAny(setOf("#c:is_spooky")))
        assertTrue(forest.matchesAny(setOf("#cobblemon:is_overworld")))
        assertTrue(forest.matchesAny(setOf("minecraft:dark_forest")))
        // matchesAny is false only when no entry matches: dark_forest is neither a desert nor the
        // plain forest id.
        assertFalse(forest.matchesAny(setOf("#minecraft:is_desert", "minecraft:forest")))

        val valley = ChunkBiomeTagCache.getOrCreateProfileById("minecraft:soul_sand_valley")
        // soul_sand_valley is a nether biome, and it also answers to a nested cobblemon tag path.
        assertTrue(valley.matchesAny(setOf("#minecraft:is_nether")))
        assertTrue(valley.matchesAny(setOf("#cobblemon:nether/is_soul_sand")))
        assertFalse(valley.matchesAny(setOf("#minecraft:is_overworld")))
    }

    @Test
    fun `recipes apply to the dimensions they name, and to the overworld when they name none`() {
        // A dimension key outside minecraft, for the modded case.
        val aether: ResourceKey<Level> = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("aether:the_aether"))
        val anywhere = recipe("common", setOf("minecraft:plains"))
        val nether = recipe("common", setOf("#minecraft:is_nether"), dimensions = setOf("minecraft:the_nether"))
        val modded = recipe("common", setOf("aether:skyroot_forest"), dimensions = setOf("aether:the_aether"))

        // A recipe naming no dimension counts for the overworld only, not for the nether.
        assertTrue(CobblemonSpawnMatcher.isRecipeInDimension(anywhere, Level.OVERWORLD))
        assertFalse(CobblemonSpawnMatcher.isRecipeInDimension(anywhere, Level.NETHER))
        assertTrue(CobblemonSpawnMatcher.isRecipeInDimension(nether, Level.NETHER))
        assertFalse(CobblemonSpawnMatcher.isRecipeInDimension(nether, Level.OVERWORLD))
        assertTrue(CobblemonSpawnMatcher.isRecipeInDimension(modded, aether))
        assertFalse(CobblemonSpawnMatcher.isRecipeInDimension(modded, Level.NETHER))
        // A recipe naming the nether does not spill over into another dimension.
        assertFalse(CobblemonSpawnMatcher.isRecipeInDimension(nether, aether))
        // A recipe that is not a natural spawn is in no dimension, not even the overworld.
        assertFalse(CobblemonSpawnMatcher.isRecipeInDimension(recipe("common", setOf("minecraft:plains"), natural = false), Level.OVERWORLD))
    }
}

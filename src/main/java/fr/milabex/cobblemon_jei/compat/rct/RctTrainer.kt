package fr.milabex.cobblemon_jei.compat.rct

import net.minecraft.resources.ResourceLocation

/**
 * Only id and name have no default, so a trainer can be built from partial data. Every other field
 * falls back to the value shown, and the texture falls back to the vanilla wide player skin. As a
 * data class, equality, hashCode and copy() cover every field, lists included, not just id.
 */
data class RctTrainer(
    val id: String, // ID de l'entraîneur (p.ex. "ricky_rattata_01")
    val name: String, // Nom complet
    val identity: String = "", // Identité associée à l'entraîneur
    val type: String = "normal", // Type de l'entraîneur (e.g., "normal_leader")
    val battleFormat: String = "GEN_9_SINGLES", // Format de combat
    val battleTheme: String = "battle.pvn.default", // Thème de combat
    val bag: List<RctBagItem> = listOf(), // Liste des objets/items que l'entraîneur possède
    val team: List<RctPokemon> = listOf(), // Équipe de Pokémon de l'entraîneur
    val relativeLevelCap: Int? = null, // Limite de niveau relative (optionnelle)
    val computedLevelCap: Int = 15, // Limite de niveau calculée
    val requiredDefeats: List<List<String>> = listOf(), // Liste des IDs requis pour battre avant
    val requiredSeries: List<List<String>> = listOf(), // Séquences d'entraîneurs requises avant
    val series: List<String> = listOf(), // Séries associées à l'entraîneur (p.ex. "A", "B", etc.)
    val optional: Boolean = false, // Indique si le combat est optionnel
    val maxTrainerWins: Int = -1, // Nombre maximum de victoires
    val maxTrainerDefeats: Int = 1, // Nombre maximum de défaites
    val signatureItem: String? = null, // Objet de signature (optionnel)
    val biomeTagWhitelist: List<String> = listOf(), // Tags de biome autorisés pour cet entraîneur
    val biomeTagBlacklist: List<String> = listOf(), // Tags de biome bloqués pour cet entraîneur
    val spawnWeightFactor: Float = 1.0f, // Facteur de pondération pour la probabilité d'apparition
    val textureLocation: ResourceLocation = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"),
)

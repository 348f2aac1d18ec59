/*
 * Sorts Minecraft block ids into Legendary Monuments blocks, matches them to legendary species,
 * and builds readable structure names for them. Three read-only tables drive everything: path
 * keywords, the covered species set, and a species to MonumentInfo map. isMonumentBlock and
 * isFootprintBlock classify a block, matchesTrackingMode picks between them for a
 * MonumentTrackingMode, and extractSpeciesNameFromBlock and resolveStructureName turn a block id
 * into a species and a label. Whether the mod is installed is probed once by reflection against
 * the NeoForge and Fabric loaders. The only computed state is the lazily cached isModLoaded, so
 * the functions need no call order.
 */
package fr.milabex.cobblemon_jei.compat.legendarymonuments

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import net.minecraft.resources.ResourceLocation

/**
 * Compatibilité avec le mod Legendary Monuments.
 *
 * Les blocs LM suivent le pattern: legendarymonuments:{espece}_pedestal
 */
object LegendaryMonumentsCompat {

    /** ID du mod */
    const val MOD_ID = "legendarymonuments"

    /**
     * Types de blocs LM reconnaissables par leur pattern dans le namespace legendarymonuments.
     * Les blocs CES suivent le pattern {espece}_pedestal.
     */
    val MONUMENT_BLOCK_KEYWORDS = listOf(
        "pedestal",
        "shrine",
        "altar",
        "cocoon",
        "jukebox",
        "statue",
        "urn",
        "tablet",
        "summon",
        "boss_summon",
        "lock",
        "footprint",
        "tomb",
        "spawner",
        "origin",
        "pillar"
    )

    /**
     * Espèces légendaires couvertes par Legendary Monuments.
     * Les espèces absentes de cette liste n'ont pas de monument LM → on n'affiche rien.
     */
    val COVERED_LEGENDARY_SPECIES = setOf(
        "zacian", "zamazenta",
        "cobalion", "virizion", "terrakion", "keldeo",
        "moltres", "articuno", "zapdos",
        "raikou", "entei", "suicune",
        "cosmog", "cosmoem", "solgaleo", "lunala",
        "regirock", "registeel", "regice", "regieleki", "regidrago", "regigigas",
        "eternatus",
        "reshiram", "zekrom", "kyurem",
        "latias", "latios",
        "groudon", "kyogre", "rayquaza",
        "jirachi", "deoxys",
        "hoopa",
        "ho-oh", "lugia",
        "cresselia", "darkrai",
        "heatran",
        "celebi",
        "chien-pao", "chi-yu", "ting-lu", "wo-chien",
        "mew", "mewtwo",
        "azelf", "uxie", "mesprit",
        "palkia", "dialga", "giratina", "arceus",
        "victini",
        "yveltal", "xerneas", "zygarde",
        "marshadow",
        "meloetta",
        "spectrier", "glastrier", "calyrex",
        "enamorus"
    )

    /**
     * Correspondance espèce → nom du monument connu.
     */
    val KNOWN_MONUMENTS = mapOf(
        // ── Sites divers ──
        "zacian"   to MonumentInfo("zacian",   "Sword Temple",                     "minecraft:overworld",          "zacian_pedestal"),
        "zamazenta" to MonumentInfo("zamazenta","Shield Temple",                    "minecraft:overworld",          "zamazenta_pedestal"),
        "dialga"   to MonumentInfo("dialga",   "Spear Pillar",                    "minecraft:overworld",          "dialga_pedestal"),
        "palkia"   to MonumentInfo("palkia",   "Spear Pillar",                    "minecraft:overworld",          "palkia_pedestal"),
        "giratina" to MonumentInfo("giratina", "Turnback Cave / Distortion World", "legendarymonuments:distortion_world", "giratina_pedestal"),
        "arceus"   to MonumentInfo("arceus",   "Final Island",                    "minecraft:overworld",          "arceus_pedestal"),
        "reshiram" to MonumentInfo("reshiram", "Dragonspiral Tower",               "minecraft:overworld",          "reshiram_pedestal"),
        "zekrom"   to MonumentInfo("zekrom",   "Dragonspiral Tower",               "minecraft:overworld",          "zekrom_pedestal"),
        "kyurem"   to MonumentInfo("kyurem",   "Kyurem's Cave",                   "minecraft:overworld",          "kyurem_pedestal"),
        "lugia"    to MonumentInfo("lugia",    "Lugia Temple",                    "minecraft:overworld",          "lugia_pedestal"),
        "ho-oh"    to MonumentInfo("ho-oh",    "Bell Tower",                      "minecraft:overworld",          "hooh_pedestal"),
        "raikou"   to MonumentInfo("raikou",   "Burned Tower",                    "minecraft:overworld",          "raikou_pedestal"),
        "entei"    to MonumentInfo("entei",     "Burned Tower",                    "minecraft:overworld",          "entei_pedestal"),
        "suicune"  to MonumentInfo("suicune",   "Burned Tower",                    "minecraft:overworld",          "suicune_pedestal"),
        "eternatus" to MonumentInfo("eternatus","Eternatus Cocoon",                "minecraft:overworld",          "eternatus_cocoon"),
        "hoopa"    to MonumentInfo("hoopa",     "Hoopa Pyramid",                   "minecraft:overworld",          "hoopa_shrine"),
        "latias"   to MonumentInfo("latias",    "Southern Island",                 "minecraft:overworld",          "latias_pedestal"),
        "latios"   to MonumentInfo("latios",    "Southern Island",                 "minecraft:overworld",          "latios_pedestal"),

        // ── Régis (Hoenn) — 3 chambres ──
        "regirock" to MonumentInfo("regirock", "Rock Peak Chamber",     "minecraft:overworld", "regirock_pedestal"),
        "registeel" to MonumentInfo("registeel","Iron Chamber",         "minecraft:overworld", "registeel_pedestal"),
        "regice"   to MonumentInfo("regice",   "Iceberg Chamber",      "minecraft:overworld", "regice_pedestal"),

        // ── Regieleki / Regidrago ──
        "regieleki" to MonumentInfo("regieleki", "DragoEleki Temple", "minecraft:overworld", "regieleki_pedestal"),
        "regidrago" to MonumentInfo("regidrago", "DragoEleki Temple", "minecraft:overworld", "regidrago_pedestal"),

        // ── Régigigas ──
        "regigigas" to MonumentInfo("regigigas", "Snowpoint Temple", "minecraft:overworld", "regigigas_pedestal"),

        // ── Meloetta ──
        "meloetta" to MonumentInfo("meloetta", "Amphitheater", "minecraft:overworld", "meloetta_jukebox"),

        // ── Yveltal / Xerneas ──
        "yveltal"  to MonumentInfo("yveltal",  "Yveltal Cocoon",      "minecraft:overworld", "yveltal_cocoon"),
        "xerneas"  to MonumentInfo("xerneas",  "Tree of Life",        "minecraft:overworld", "xerneas_tree"),

        // ── Sanctuaire de la Couronne ──
        "calyrex"   to MonumentInfo("calyrex",  "Crown Shrine",       "minecraft:overworld", "crown_shrine"),
        "spectrier" to MonumentInfo("spectrier","Crown Shrine",       "minecraft:overworld", "crown_shrine"),
        "glastrier" to MonumentInfo("glastrier","Crown Shrine",       "minecraft:overworld", "crown_shrine"),

        // ── Sanctuaires de Paldea ──
        "chien-pao" to MonumentInfo("chien-pao","Icescourge Shrine",  "minecraft:overworld", "chien_pao_shrine"),
        "chi-yu"    to MonumentInfo("chi-yu",   "Firescourge Shrine", "minecraft:overworld", "chi_yu_shrine"),
        "ting-lu"   to MonumentInfo("ting-lu",  "Groundblight Shrine","minecraft:overworld", "ting_lu_shrine"),
        "wo-chien"  to MonumentInfo("wo-chien", "Grasswither Shrine", "minecraft:overworld", "wo_chien_shrine"),

        // ── Empreintes ──
        "cobalion"  to MonumentInfo("cobalion",  "Empreinte de Cobaltium",  "minecraft:overworld", "cobalion_footprint"),
        "terrakion" to MonumentInfo("terrakion", "Empreinte de Terrakium",  "minecraft:overworld", "terrakion_footprint"),
        "virizion"  to MonumentInfo("virizion",  "Empreinte de Viridium",   "minecraft:overworld", "virizion_footprint"),
        "keldeo"    to MonumentInfo("keldeo",    "Empreinte de Keldeo",     "minecraft:overworld", "keldeo_footprint"),

        // ── Oiseaux légendaires Kanto ──
        "articuno"  to MonumentInfo("articuno",  "Sanctuaire d'Artikodin",   "minecraft:overworld", "articuno_shrine"),
        "zapdos"    to MonumentInfo("zapdos",    "Sanctuaire d'Élector",      "minecraft:overworld", "zapdos_shrine"),
        "moltres"   to MonumentInfo("moltres",   "Sanctuaire de Sulfura",   "minecraft:overworld", "moltres_shrine"),

        // ── Mewtwo / Mew ──
        "mewtwo"   to MonumentInfo("mewtwo",   "Cerulean Cave",        "minecraft:overworld", "mewtwo_pedestal"),
        "mew"      to MonumentInfo("mew",      "Faraway Island",       "minecraft:overworld", "mew_pedestal"),

        // ── Solgaleo / Lunala / Cosmog ──
        "solgaleo" to MonumentInfo("solgaleo",  "Altar of the Sunne",   "minecraft:overworld", "solgaleo_pedestal"),
        "lunala"   to MonumentInfo("lunala",    "Altar of the Moone",   "minecraft:overworld", "lunala_pedestal"),
        "cosmog"   to MonumentInfo("cosmog",    "Altar of the Sunne",   "minecraft:overworld", "cosmog_pedestal"),
        "cosmoem"  to MonumentInfo("cosmoem",   "Altar of the Moone",   "minecraft:overworld", "cosmoem_pedestal"),

        // ── Lacs divins ──
        "uxie"     to MonumentInfo("uxie",     "Lake Acuity",          "minecraft:overworld", "uxie_pedestal"),
        "mesprit"  to MonumentInfo("mesprit",  "Lake Verity",          "minecraft:overworld", "mesprit_pedestal"),
        "azelf"    to MonumentInfo("azelf",    "Lake Valor",           "minecraft:overworld", "azelf_pedestal"),

        // ── Autres sanctuaires/monuments ──
        "celebi"   to MonumentInfo("celebi",   "Ilex Shrine",          "minecraft:overworld", "celebi_shrine"),
        "darkrai"  to MonumentInfo("darkrai",  "Newmoon Island",       "minecraft:overworld", "darkrai_pedestal"),
        "cresselia" to MonumentInfo("cresselia","Fullmoon Island",     "minecraft:overworld", "cresselia_pedestal"),
        "heatran"  to MonumentInfo("heatran",  "Stark Mountain",       "minecraft:overworld", "heatran_pedestal"),
        "victini"  to MonumentInfo("victini",  "Liberty Garden",       "minecraft:overworld", "victini_pedestal"),
        "zygarde"  to MonumentInfo("zygarde",  "Terminus Cave",        "minecraft:overworld", "zygarde_altar"),
        "enamorus" to MonumentInfo("enamorus", "Hisuian Altar",        "minecraft:overworld", "enamorus_pedestal"),
        "marshadow" to MonumentInfo("marshadow","Mount Tensei",       "minecraft:overworld", "marshadow_pedestal"),
        "groudon"  to MonumentInfo("groudon",  "Origin Tomb",          "minecraft:overworld", "origin_tomb"),
        "kyogre"   to MonumentInfo("kyogre",   "Origin Cave",          "minecraft:overworld", "origin_cave"),
        "rayquaza" to MonumentInfo("rayquaza", "Sky Pillar",           "minecraft:overworld", "sky_pillar"),
        "jirachi"  to MonumentInfo("jirachi",  "Millennium Comet Shrine","minecraft:overworld","jirachi_pedestal"),
        "deoxys"   to MonumentInfo("deoxys",   "Meteorite Crater",     "minecraft:overworld", "deoxys_pedestal")
    )

    /**
     * Vérifie si Legendary Monuments est chargé (mod ID legendarymonuments)
     * ou la variante en namespace cobblemonextrastructures.
     */
    val isModLoaded: Boolean by lazy {
        // Evaluated on first access and then reused for the whole run. Either namespace counts, so
        // a pack shipping only cobblemonextrastructures also reports true.
        isModPresent(MOD_ID) || isModPresent("cobblemonextrastructures")
    }

    /**
     * Uses reflection so one build can ask whichever loader is present without linking against
     * either. Each attempt catches Throwable, so a missing loader class or method just moves on to
     * the next check.
     */
    private fun isModPresent(modId: String): Boolean {
        // NeoForge
        try {
            // ModList.get() is static, which is why invoke receives null as its receiver.
            val modList = Class.forName("net.neoforged.fml.ModList")
                .getMethod("get").invoke(null)
            // A null singleton means the loader is not ready yet, so this branch is skipped and
            // Fabric is tried.
            if (modList != null) {
                // The as? cast turns a null or non-Boolean reply into null, which the next test
                // treats as not loaded.
                val result = modList.javaClass.getMethod("isLoaded", String::class.java)
                    .invoke(modList, modId) as? Boolean
                // Only a true answer returns early; a false answer from NeoForge still falls
                // through to the Fabric probe.
                if (result == true) return true
            }
        } catch (_: Throwable) {}

        // Fabric
        try {
            // FabricLoader.getInstance() is also static, so again the receiver is null.
            val loader = Class.forName("net.fabricmc.loader.api.FabricLoader")
                .getMethod("getInstance").invoke(null)
            if (loader != null) {
                val result = loader.javaClass.getMethod("isModLoaded", String::class.java)
                    .invoke(loader, modId) as? Boolean
                // Same rule as the NeoForge branch: only an explicit true counts.
                if (result == true) return true
            }
        } catch (_: Throwable) {}

        // Reached when neither loader reports the mod, including when both lookups throw.
        return false
    }

    /**
     * Vérifie si un bloc donné est un bloc LM monument (édicule ou structure).
     * Gère les blocs du namespace LM et les blocs d'autres namespaces nommés d'après une légendaire.
     */
    fun isMonumentBlock(blockId: ResourceLocation): Boolean {
        // The namespace is lowercased so the comparison with MOD_ID and the fork namespace ignores
        // case.
        val ns = blockId.namespace.lowercase()

        // Blocs directs du namespace legendarymonuments ou des fork/pack compatibles
        if (ns == MOD_ID || ns == "cobblemonextrastructures") {
            // Any path containing a keyword as a whole underscore-separated part, or a species name
            // anywhere, counts. "urn" or "lock" inside a longer word does not match.
            val path = blockId.path.lowercase()
            // Wrapping the path in underscores lets a keyword match at either end:
            // "zacian_pedestal" becomes "_zacian_pedestal_", which contains "_pedestal_". The
            // species test is a plain substring with hyphens turned into underscores, so "chi-yu"
            // matches "chi_yu_shrine".
            return MONUMENT_BLOCK_KEYWORDS.any { "_${path}_".contains("_${it}_") } ||
                    COVERED_LEGENDARY_SPECIES.any { path.contains(it.replace("-", "_")) }
        }

        // Autres namespaces : path en _pedestal/_shrine/_altar/_cocoon lié à une légendaire
        val path = blockId.path.lowercase()
        // Outside the two LM namespaces a block needs both one of these four suffixes and a
        // species name. For example "stone_altar" is rejected, while "lugia_altar" from another
        // mod is accepted.
        if (path.endsWith("_pedestal") || path.endsWith("_shrine") || path.endsWith("_altar") || path.endsWith("_cocoon")) {
            // Species names are compared in their underscore form, the same way as in the LM
            // namespace branch.
            val containsLegendaryKeyword = COVERED_LEGENDARY_SPECIES.any { species ->
                path.contains(species.replace("-", "_"))
            }
            if (containsLegendaryKeyword) return true
        }

        // Reached for foreign blocks with another suffix, or with a matching suffix but no species
        // name.
        return false
    }

    /**
     * Extrait l'espèce cible d'un bloc monument selon les patterns natifs de LM.
     * Ex: "zacian_pedestal" → "zacian", "chi_yu_shrine" → "chi-yu"
     */
    fun extractSpeciesNameFromBlock(blockId: ResourceLocation): String? {
        // Hyphens in the path become underscores, so paths written with either separator compare
        // alike.
        val path = blockId.path.lowercase().replace("-", "_")
        // La correspondance la plus longue l'emporte (ex: "mewtwo" plutôt que "mew")
        var best: String? = null
        // Iterates the whole set rather than stopping at the first hit, because short names are
        // substrings of longer ones.
        for (species in COVERED_LEGENDARY_SPECIES) {
            val sNormalized = species.lowercase().replace("-", "_")
            // Two spellings are tried: the underscore form and the form with hyphens removed. For
            // example, "hooh_pedestal" matches "ho-oh" through "hooh". A new match replaces best
            // only if it is strictly longer, so "mewtwo_pedestal" yields "mewtwo" (6) over "mew"
            // (3). Lengths are taken from the hyphenated name.
            if ((path.contains(sNormalized) || path.contains(species.lowercase().replace("-", ""))) &&
                (best == null || species.length > best.length)) {
                // The set's hyphenated spelling is kept, so callers get keys usable in
                // KNOWN_MONUMENTS.
                best = species
            }
        }
        // Null when no covered species appears in the path.
        return best
    }

    /**
     * Est-ce une empreinte légendaire (sous-type à part) ?
     */
    fun isFootprintBlock(blockId: ResourceLocation): Boolean {
        val path = blockId.path.lowercase()
        // Only the path is checked, not the namespace, so any mod's block with "footprint" in its
        // path counts.
        return path.contains("footprint")
    }

    /**
     * Est-ce un édifice majeur (pas une empreinte) ?
     */
    fun isMajorMonumentBlock(blockId: ResourceLocation): Boolean {
        // LM footprint blocks pass isMonumentBlock through the "footprint" keyword, and this
        // subtraction removes them. For example, "cobalion_footprint" is a monument but not a
        // major one.
        return isMonumentBlock(blockId) && !isFootprintBlock(blockId)
    }

    /**
     * Le bloc correspond-il à un monument selon le mode de tracking actif ?
     */
    fun matchesTrackingMode(blockId: ResourceLocation, mode: MonumentTrackingMode): Boolean {
        // The when is exhaustive over the enum with no else, so adding a mode fails to compile
        // until it is handled here.
        return when (mode) {
            // The modes cycle in declaration order through next(): MAJOR_ONLY, FOOTPRINTS_ONLY,
            // ALL, DISABLED, then back to MAJOR_ONLY through the modulo.
            MonumentTrackingMode.DISABLED        -> false
            MonumentTrackingMode.ALL            -> isMonumentBlock(blockId)
            MonumentTrackingMode.MAJOR_ONLY    -> isMajorMonumentBlock(blockId)
            // This mode uses the footprint test alone, so it can match blocks from any namespace,
            // unlike ALL and MAJOR_ONLY.
            MonumentTrackingMode.FOOTPRINTS_ONLY -> isFootprintBlock(blockId)
        }
    }

    /**
     * Est-ce qu'une espèce est couverte par LM ?
     */
    fun isCoveredSpecies(speciesName: String): Boolean {
        // Trimming and lowercasing let display-style input match. For example, " Ting Lu" becomes
        // "ting lu", and the space-to-hyphen variant then finds "ting-lu".
        val normalized = speciesName.lowercase().trim()
        return normalized in COVERED_LEGENDARY_SPECIES ||
                // Gestion des noms avec tiret vs espace
                normalized.replace(" ", "-") in COVERED_LEGENDARY_SPECIES ||
                normalized.replace(" ", "_") in COVERED_LEGENDARY_SPECIES
    }

    /**
     * Résout un nom de structure lisible pour un bloc donné.
     */
    fun resolveStructureName(blockId: ResourceLocation, speciesName: String?): String {
        // The footprint status comes from the path alone and only matters when the species has no
        // entry in KNOWN_MONUMENTS.
        val isFootprint = isFootprintBlock(blockId)

        // Utiliser le nom traduit de l'espèce si possible, fallback sur la version capitalisée
        val species      = speciesName?.let {
            // Any failure of the species lookup is treated like an unknown species, so label
            // building never throws from here.
            try { PokemonSpecies.getByName(it) } catch (_: Throwable) { null }
        }
        // The translated name from the species registry is preferred when the lookup succeeded.
        val translated   = species?.translatedName?.string
        // Otherwise the raw name is capitalized on its first letter only: "zacian" becomes
        // "Zacian", and "chi-yu" becomes "Chi-yu".
        val pokedexName  = translated
            ?: speciesName?.replaceFirstChar { c -> c.uppercase() }

        // The lookup is keyed on the lowercased species name, not the block path, so the table
        // keys use hyphenated names like "ho-oh".
        val known = speciesName?.let { KNOWN_MONUMENTS[it.lowercase()] }

        // The order of the branches decides the label. A table entry always wins, even for
        // footprints: "cobalion" gives "Empreinte de Cobaltium" from the table. Next come the
        // generated footprint name, then a type-based name. Without a species name, the path is
        // title-cased word by word: "ancient_urn" gives "Ancient Urn".
        return when {
            known != null -> known.structureDisplayName
            // When no species name is available at all, footprints get the generic label.
            isFootprint -> if (pokedexName != null) "Empreinte de $pokedexName" else "Empreinte Légendaire"
            // The block type comes from the first keyword found, checked in the listed order. For
            // a species "foo" on "foo_altar" the label is "Autel de Foo". A path containing both
            // "pedestal" and "shrine" yields "Piédestal".
            pokedexName != null -> {
                val type = when {
                    "pedestal" in blockId.path.lowercase() -> "Piédestal"
                    "shrine"   in blockId.path.lowercase() -> "Sanctuaire"
                    "altar"    in blockId.path.lowercase() -> "Autel"
                    "cocoon"   in blockId.path.lowercase() -> "Cocon"
                    "jukebox"  in blockId.path.lowercase() -> "Jukebox"
                    "temple"   in blockId.path.lowercase() -> "Temple"
                    else -> "Monument"
                }
                "$type de $pokedexName"
            }
            else -> blockId.path.replace('_', ' ').split(" ").joinToString(" ") { word ->
                word.replaceFirstChar { c -> c.uppercase() }
            }
        }
    }

    /**
     * Holds one entry of KNOWN_MONUMENTS. speciesName repeats the map key, and
     * structureDisplayName is what resolveStructureName returns. primaryPedestalBlock is a block
     * path without a namespace, such as "hooh_pedestal". Every table entry passes the dimension
     * explicitly, even when it equals the default.
     */
    data class MonumentInfo(
        val speciesName: String,
        val structureDisplayName: String,
        val defaultDimension: String = "minecraft:overworld",
        val primaryPedestalBlock: String
    )

    /**
     * Mode de suivi des monuments — distingue les vrais monuments (grands édifices)
     * des simples empreintes au sol.
     */
    enum class MonumentTrackingMode(val id: String, val translationKey: String, val shortLabel: String, val icon: String) {
        /** Seuls les grands monuments (tout bloc monument hors empreintes) */
        MAJOR_ONLY("major_only", "gui.cobblemon_jm.monuments.mode.major", "Monuments", "🏛"),
        /** Seules les empreintes légendaires */
        FOOTPRINTS_ONLY("footprints_only", "gui.cobblemon_jm.monuments.mode.footprints", "Empreintes", "🐾"),
        /** Tous les blocs LM (monuments + empreintes) */
        ALL("all", "gui.cobblemon_jm.monuments.mode.all", "Tous", "🏛+🐾"),
        /** Monuments désactivés : aucun bloc LM n'est suivi */
        DISABLED("disabled", "gui.cobblemon_jm.monuments.mode.disabled", "Désactivé", "⛔");

        /** Prochain mode dans le cycle (pour le bouton GUI) */
        fun next(): MonumentTrackingMode = values()[(ordinal + 1) % values().size]
    }
}

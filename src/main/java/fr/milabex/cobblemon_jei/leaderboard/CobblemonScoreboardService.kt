/*
 * Builds client-side leaderboards by reading every category's scoreboard objectives and, for the
 * local player, the counts from PokemonTrackerService. getEntries gathers owners that look like
 * real player names across all categories, works out each owner's score for the requested
 * category, sorts and ranks them, and keeps the list for one second per category; getTopEntries
 * and getLocalPlayerEntry read through it. resolvePlayerSkin gives back a cached or tab-list skin
 * at once, or a default skin while a background lookup fills skinCache for later calls. The skin
 * and UUID caches are concurrent maps, while the entry caches are plain maps that clearCache
 * empties.
 */
package fr.milabex.cobblemon_jei.leaderboard

import fr.milabex.cobblemon_jei.pokedex.PokemonTrackerService
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.DefaultPlayerSkin
import net.minecraft.client.resources.PlayerSkin
import net.minecraft.world.level.block.entity.SkullBlockEntity
import net.minecraft.world.scores.Objective
import net.minecraft.world.scores.ScoreHolder
import net.minecraft.world.scores.Scoreboard
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object CobblemonScoreboardService {

    /**
     * Keyed by the exact username. It is filled from the tab list on the calling thread or by the
     * skin manager callback, and clearCache never empties it.
     */
    private val skinCache = ConcurrentHashMap<String, PlayerSkin>()

    /**
     * add returns false for a name already present, so each username starts at most one background
     * lookup. Names are never removed, so a lookup that failed is not tried again.
     */
    private val pendingSkinRequests = ConcurrentHashMap.newKeySet<String>()
    private val profileUuidCache = ConcurrentHashMap<String, UUID>()

    /**
     * Only the leaderboard entries are reset here, so resolved skins and UUIDs survive.
     */
    fun clearCache() {
        cacheTimes.clear()
        entriesCache.clear()
    }

    /**
     * True as soon as any objective name of any category exists on the current scoreboard.
     */
    fun isAvailable(): Boolean {
        val sb = getScoreboard() ?: return false
        return CobblemonLeaderboardCategory.entries.any { cat ->
            cat.allObjectiveNames.any { sb.getObjective(it) != null }
        }
    }

    fun getAvailableCategories(): List<CobblemonLeaderboardCategory> {
        // When anything is available, every category is returned, including those whose own
        // objectives are absent.
        if (!isAvailable()) return emptyList()
        return CobblemonLeaderboardCategory.entries
    }

    fun findObjective(scoreboard: Scoreboard, category: CobblemonLeaderboardCategory): Objective? {
        // The order of allObjectiveNames decides which objective wins when several exist.
        return category.allObjectiveNames.firstNotNullOfOrNull { scoreboard.getObjective(it) }
    }

    /**
     * Filters out scoreboard holders that are not player names. For example, "Steve" passes, while
     * "#timer", "Player_12" and "ab" (too short) fail. The regex also lets one leading '.', '*' or
     * '+' through, so ".Steve" passes.
     */
    fun isRealPlayerName(name: String): Boolean {
        if (name.isBlank()) return false
        if (name.startsWith("[") || name.endsWith("]")) return false
        if (name.startsWith("Player_")) return false
        if (name.startsWith("#") || name.startsWith("$") || name.startsWith("%")) return false
        if (name.startsWith("c_sb_") || name.startsWith("!")) return false
        if (name.contains(" ") || name.contains(":") || name.contains("/") || name.contains("\\")) return false

        val vanillaRegex = "^[.*+]?[a-zA-Z0-9_]{3,16}\$".toRegex()
        return vanillaRegex.matches(name)
    }

    /**
     * Plain maps, unlike the concurrent skin caches above.
     */
    private val cacheTimes = mutableMapOf<CobblemonLeaderboardCategory, Long>()
    private val entriesCache = mutableMapOf<CobblemonLeaderboardCategory, List<LeaderboardPlayerEntry>>()

    /**
     * A rebuild pulls owners from every category, not just the requested one, so an owner seen
     * only under captures still gets a row in the shinies board if their shiny score is positive.
     */
    fun getEntries(category: CobblemonLeaderboardCategory): List<LeaderboardPlayerEntry> {
        val now = System.currentTimeMillis()
        // The one-second window is measured from the latest rebuild of this category.
        if (now - (cacheTimes[category] ?: 0L) < 1000 && entriesCache.containsKey(category)) {
            return entriesCache[category] ?: emptyList()
        }

        val scoreboard = getScoreboard()
        // Failures here leave localName empty, and because owners are never blank, no owner is
        // then marked local.
        val mc = try { Minecraft.getInstance() } catch (_: Throwable) { null }
        val localName = mc?.player?.scoreboardName ?: ""
        val localStats = try { PokemonTrackerService.getStats() } catch (_: Throwable) { null }

        // Set order is insertion order, which later decides the order of tied scores. Names are
        // compared case-sensitively.
        val allKnownOwners = mutableSetOf<String>()

        scoreboard?.let { sb ->
            for (cat in CobblemonLeaderboardCategory.entries) {
                for (objName in cat.allObjectiveNames) {
                    val obj = sb.getObjective(objName) ?: continue
                    try {
                        // Cap level must exceed 5 to count, while other categories need only a
                        // positive value. Hidden scores are skipped.
                        val minScore = if (cat == CobblemonLeaderboardCategory.CAP_LEVEL) 5 else 0
                        sb.listPlayerScores(obj)
                            .filter { it.value() > minScore && !it.isHidden() }
                            .mapNotNull { entry -> entry.owner().takeIf { isRealPlayerName(it) } }
                            .forEach { allKnownOwners.add(it) }
                    } catch (_: Throwable) {}
                }
            }
        }

        // The local player is added even without scores, so that tracker counts can still place
        // them.
        if (localName.isNotBlank() && isRealPlayerName(localName)) {
            allKnownOwners.add(localName)
        }

        val result = mutableListOf<LeaderboardPlayerEntry>()

        for (owner in allKnownOwners) {
            val isLocal = owner.equals(localName, ignoreCase = true)
            val skin = resolvePlayerSkin(owner)

            // For the local player, tracker counts take priority over the scoreboard.
            val pCaptured = if (isLocal && localStats != null) {
                localStats.caughtCount
            } else if (scoreboard != null) {
                getScore(scoreboard, owner, CobblemonLeaderboardCategory.CAPTURES.allObjectiveNames)
            } else 0

            val pSeen = if (isLocal && localStats != null) {
                localStats.encounteredCount
            } else if (scoreboard != null) {
                getScore(scoreboard, owner, listOf("cobble_seen", "cobble_scanned", "seen"))
            } else 0

            val pRawDex = if (scoreboard != null) getScore(scoreboard, owner, CobblemonLeaderboardCategory.POKEDEX.allObjectiveNames) else 0
            // Example for a remote player with no dex objective: pCaptured 12 and pSeen 30 give
            // pDex 42.
            val pDex = if (isLocal && localStats != null) {
                localStats.caughtCount + localStats.encounteredCount
            } else if (pRawDex > 0) {
                pRawDex
            } else {
                pCaptured + pSeen
            }

            val pShinies = if (scoreboard != null) getScore(scoreboard, owner, CobblemonLeaderboardCategory.SHINIES.allObjectiveNames) else 0
            val pCapLevel = if (scoreboard != null) getScore(scoreboard, owner, CobblemonLeaderboardCategory.CAP_LEVEL.allObjectiveNames) else 0
            // Uses the same rule as minScore above, so a level of 5 or below scores 0.
            val effectiveCapLevel = if (pCapLevel > 5) pCapLevel else 0

            // For remote players this comes to pCaptured, since getScore never returns a negative
            // value.
            val effectiveCaught = if (isLocal && localStats != null) localStats.caughtCount else maxOf(pCaptured, if (category == CobblemonLeaderboardCategory.CAPTURES) pCaptured else 0)
            // Without a seen objective, seen is derived from the dex total. For example, pDex 50
            // and caught 20 give 30, floored at 0.
            val effectiveSeen = if (isLocal && localStats != null) localStats.encounteredCount else if (pSeen > 0) pSeen else maxOf(0, pDex - effectiveCaught)

            val score = when (category) {
                CobblemonLeaderboardCategory.POKEDEX -> pDex
                CobblemonLeaderboardCategory.CAPTURES -> effectiveCaught
                CobblemonLeaderboardCategory.SHINIES -> pShinies
                CobblemonLeaderboardCategory.CAP_LEVEL -> effectiveCapLevel
            }

            // Owners who score 0 in this category are left out, so getLocalPlayerEntry can return
            // null.
            if (score > 0) {
                result.add(
                    LeaderboardPlayerEntry(
                        rank = 1,
                        username = owner,
                        score = score,
                        isLocalPlayer = isLocal,
                        skin = skin,
                        caughtCount = effectiveCaught,
                        seenCount = effectiveSeen,
                        shiniesCount = pShinies
                    )
                )
            }
        }

        // The sort is stable, and ranks are consecutive, so tied scores get different ranks in set
        // order. For example, scores 40, 40 and 10 become ranks 1, 2 and 3.
        result.sortByDescending { it.score }
        for (i in result.indices) {
            result[i] = result[i].copy(rank = i + 1)
        }

        // Both maps are written together, which the cache check relies on.
        entriesCache[category] = result
        cacheTimes[category] = now
        return result
    }

    /**
     * Returns the first positive score found across objectiveNames, in order. Missing objectives,
     * zero or negative values and exceptions fall through to the next name, and 0 means none was
     * positive.
     */
    private fun getScore(scoreboard: Scoreboard, owner: String, objectiveNames: List<String>): Int {
        for (name in objectiveNames) {
            val obj = scoreboard.getObjective(name) ?: continue
            try {
                val holder = ScoreHolder.forNameOnly(owner)
                val s = scoreboard.getPlayerScoreInfo(holder, obj)?.value() ?: 0
                if (s > 0) return s
            } catch (_: Throwable) {}
        }
        return 0
    }

    /**
     * Unranked totals for the local player only.
     */
    data class PlayerPersonalStats(
        val pokedex: Int,
        val caught: Int,
        val seen: Int,
        val shinies: Int,
        val capLevel: Int
    )

    /**
     * Tracker counts take priority for caught and seen, while shinies and cap level always come
     * from the scoreboard.
     */
    fun getLocalPersonalStats(): PlayerPersonalStats {
        val scoreboard = getScoreboard()
        val mc = try { Minecraft.getInstance() } catch (_: Throwable) { null }
        val localName = mc?.player?.scoreboardName ?: ""
        val localStats = try { PokemonTrackerService.getStats() } catch (_: Throwable) { null }

        val caught = if (localStats != null) {
            localStats.caughtCount
        } else if (scoreboard != null && localName.isNotBlank()) {
            getScore(scoreboard, localName, CobblemonLeaderboardCategory.CAPTURES.allObjectiveNames)
        } else 0

        val seen = if (localStats != null) {
            localStats.encounteredCount
        } else if (scoreboard != null && localName.isNotBlank()) {
            getScore(scoreboard, localName, listOf("cobble_seen", "cobble_scanned", "seen"))
        } else 0

        /**
         * With tracker stats, dex is caught + seen. Otherwise the dex objective is used. In the
         * last branch, caught and seen also took their else paths, so dex comes out 0.
         */
        val dex = if (localStats != null) {
            caught + seen
        } else if (scoreboard != null && localName.isNotBlank()) {
            getScore(scoreboard, localName, CobblemonLeaderboardCategory.POKEDEX.allObjectiveNames)
        } else 0 + (if (localStats == null) (caught + seen) else 0)

        val shinies = if (scoreboard != null && localName.isNotBlank()) {
            getScore(scoreboard, localName, CobblemonLeaderboardCategory.SHINIES.allObjectiveNames)
        } else 0

        val cap = if (scoreboard != null && localName.isNotBlank()) {
            getScore(scoreboard, localName, CobblemonLeaderboardCategory.CAP_LEVEL.allObjectiveNames)
        } else 0

        /**
         * A cap level of 5 or below is reported as 0, matching getEntries.
         */
        return PlayerPersonalStats(
            pokedex = dex,
            caught = caught,
            seen = seen,
            shinies = shinies,
            capLevel = if (cap > 5) cap else 0
        )
    }

    fun getTopEntries(category: CobblemonLeaderboardCategory, limit: Int = 10): List<LeaderboardPlayerEntry> {
        // A negative limit makes take throw IllegalArgumentException.
        return getEntries(category).take(limit)
    }

    fun getLocalPlayerEntry(category: CobblemonLeaderboardCategory): LeaderboardPlayerEntry? {
        // Null when the local player scored 0 or has no name.
        return getEntries(category).firstOrNull { it.isLocalPlayer }
    }

    /**
     * Never blocks on the network: it returns a cached skin, the tab-list skin, or a default skin.
     * Remote resolution only updates skinCache for later calls.
     */
    fun resolvePlayerSkin(username: String): PlayerSkin {
        skinCache[username]?.let { return it }

        val mc = try { Minecraft.getInstance() } catch (_: Throwable) { null }

        // 1. Fast path: online players via tab list
        val playerInfo = mc?.connection?.getPlayerInfo(username)
        if (playerInfo != null) {
            val skin = playerInfo.skin
            skinCache[username] = skin
            return skin
        }

        // 2. Async Mojang API resolution + real skin fetch
        if (mc != null && isRealPlayerName(username) && pendingSkinRequests.add(username)) {
            CompletableFuture.runAsync {
                try {
                    // A UUID found earlier is reused, so only the texture fetch is repeated.
                    var uuid: UUID? = profileUuidCache[username]

                    // 2a. Lightweight Mojang REST API
                    if (uuid == null) {
                        try {
                            val url = URI("https://api.mojang.com/users/profiles/minecraft/$username").toURL()
                            val conn = url.openConnection() as HttpURLConnection
                            conn.connectTimeout = 3000
                            conn.readTimeout = 3000
                            conn.setRequestProperty("User-Agent", "Minecraft")
                            if (conn.responseCode == 200) {
                                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                                val idIdx = resp.indexOf("\"id\":\"")
                                if (idIdx != -1) {
                                    // Takes the 32 hex characters after the "id" key and regroups
                                    // them 8-4-4-4-12 into UUID form. A short or unexpected body
                                    // throws, and the catch below absorbs it.
                                    val hex = resp.substring(idIdx + 6, idIdx + 6 + 32)
                                    val formatted = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 32)}"
                                    uuid = UUID.fromString(formatted)
                                    profileUuidCache[username] = uuid
                                }
                            }
                        } catch (_: Throwable) {}
                    }

                    // 2b. Fallback: vanilla profile cache
                    if (uuid == null) {
                        try {
                            // Blocks this worker thread for up to two seconds.
                            val opt = SkullBlockEntity.fetchGameProfile(username).get(2, TimeUnit.SECONDS)
                            if (opt.isPresent) {
                                uuid = opt.get().id
                                profileUuidCache[username] = uuid
                            }
                        } catch (_: Throwable) {}
                    }

                    // 3. Fetch actual skin textures from Minecraft session service
                    if (uuid != null) {
                        val sessionService = mc.minecraftSessionService
                        val profileResult = sessionService.fetchProfile(uuid, false)
                        if (profileResult != null && profileResult.profile() != null) {
                            // Skin loading is handed to the client thread. skinCache is only
                            // filled when the returned future completes.
                            mc.execute {
                                try {
                                    mc.skinManager.getOrLoad(profileResult.profile()).thenAccept { realSkin ->
                                        skinCache[username] = realSkin
                                    }
                                } catch (_: Throwable) {}
                            }
                        }
                    }
                } catch (_: Throwable) {}
            }
        }

        // 4. Placeholder for immediate display
        val offlineUuid = UUID.nameUUIDFromBytes("OfflinePlayer:$username".toByteArray(Charsets.UTF_8))
        // Derived from the username alone, so the same name always gets the same default skin. It
        // is not cached, so a real skin stored later wins on the next call.
        return DefaultPlayerSkin.get(offlineUuid)
    }

    /**
     * Prefers the level's scoreboard and falls back to the connection's. Returns null when no
     * client instance or scoreboard is reachable.
     */
    private fun getScoreboard(): Scoreboard? {
        val mc = try { Minecraft.getInstance() } catch (_: Throwable) { null } ?: return null
        return try {
            mc.level?.scoreboard ?: mc.connection?.scoreboard()
        } catch (_: Throwable) { null }
    }
}

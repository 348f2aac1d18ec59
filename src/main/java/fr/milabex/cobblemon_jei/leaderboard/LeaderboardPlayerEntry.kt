/*
 * Holds one player's leaderboard row; only the skin is mutable, so it can be set after
 * construction.
 */
package fr.milabex.cobblemon_jei.leaderboard

import net.minecraft.client.resources.PlayerSkin

data class LeaderboardPlayerEntry(
    val rank: Int,
    val username: String,
    val score: Int,
    val isLocalPlayer: Boolean,
    var skin: PlayerSkin? = null,
    val caughtCount: Int = 0,
    val seenCount: Int = 0,
    val shiniesCount: Int = 0
)

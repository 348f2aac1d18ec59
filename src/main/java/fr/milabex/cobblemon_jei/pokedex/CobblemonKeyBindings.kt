/*
 * Declares two keyboard key mappings under one shared category, bound by default to P and F8, with
 * translation keys naming the Pokédex and a leaderboard HUD toggle.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.mojang.blaze3d.platform.InputConstants

import net.minecraft.client.KeyMapping

import org.lwjgl.glfw.GLFW

object CobblemonKeyBindings {
    const val KEY_CATEGORY = "key.categories.cobblemon_jei"

    val OPEN_POKEDEX_KEY = KeyMapping(
        "key.cobblemon_jei.pokedex",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_P,
        KEY_CATEGORY
    )

    val TOGGLE_LEADERBOARD_HUD_KEY = KeyMapping(
        "key.cobblemon_jei.toggle_leaderboard_hud",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_F8,
        KEY_CATEGORY
    )
}

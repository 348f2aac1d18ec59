/*
 * Draws a pastured Pokémon's fullness as a single progress bar in the Jade entity tooltip, and
 * adds nothing when PastureData.from returns null. The bar's fill is fullness divided by max
 * fullness, clamped to 0..1. A when branch on the raw fullness picks the translation key and the
 * two bar colours.
 */
package fr.milabex.cobblemon_jei.compat.jade

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import snownee.jade.api.EntityAccessor
import snownee.jade.api.IEntityComponentProvider
import snownee.jade.api.ITooltip
import snownee.jade.api.config.IPluginConfig
import snownee.jade.api.ui.BoxStyle
import snownee.jade.api.ui.IElementHelper
import kotlin.ranges.coerceIn

/**
 * Jade component provider showing a pasture Pokémon's fullness as a
 * progress bar, colored by fullness:
 *   - hungry (fullness <= 0) → red
 *   - low (fullness < 30)    → orange
 *   - normal (fullness ≥ 30) → green
 *
 * Values are read through [PastureData.from].
 */
class PastureFullnessProvider private constructor() : IEntityComponentProvider {

    companion object {
        val UID: ResourceLocation = CobblemonJadePlugin.id("pasture_fullness")
        /**
         * This single shared instance is the only one, since the constructor is private, and the
         * plugin registers it.
         */
        val INSTANCE = PastureFullnessProvider()
    }

    override fun getUid(): ResourceLocation = UID

    override fun appendTooltip(tooltip: ITooltip, accessor: EntityAccessor, config: IPluginConfig) {
        val data = PastureData.from(accessor) ?: return
        val helper = IElementHelper.get()

        // For example, fullness 45 with a maximum of 100 gives 0.45; negative fullness gives 0,
        // and fullness above the maximum gives 1.
        val progress = (data.fullness.toFloat() / data.maxFullness).coerceIn(0f, 1f)

        // The thresholds test raw fullness, not the fraction, so with a maximum of 50 a fullness
        // of 25 shows orange at half fill.
        val (label, startCol, endCol) = when {
            // Both translation keys get fullness and maximum as format arguments; only the hungry
            // case uses its own key.
            data.fullness <= 0 -> Triple(
                Component.translatable("jade.cobblemon_jei.pasture_fullness_hungry", data.fullness, data.maxFullness),
                0xFFFF3B30.toInt(), 0xFF991B1B.toInt(),
            )
            data.fullness < 30 -> Triple(
                Component.translatable("jade.cobblemon_jei.pasture_fullness", data.fullness, data.maxFullness),
                0xFFFF9500.toInt(), 0xFFB45309.toInt(),
            )
            else -> Triple(
                Component.translatable("jade.cobblemon_jei.pasture_fullness", data.fullness, data.maxFullness),
                0xFF34C759.toInt(), 0xFF15803D.toInt(),
            )
        }

        // The two ints are the start and end colours of the bar's style, each with a fully opaque
        // 0xFF alpha byte.
        val style = helper.progressStyle().color(startCol, endCol)
        val bar = helper.progress(
            progress,
            label,
            style,
            BoxStyle.getNestedBox(),
            false,
        )
        tooltip.add(bar)
    }
}

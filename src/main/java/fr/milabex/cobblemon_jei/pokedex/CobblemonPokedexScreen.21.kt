package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import kotlin.math.max

class CobblemonPokedexScreen : Screen(Component.empty()) {

    // Pokemon Data
    private var allTracked = emptyList<TrackedPokemon>()

    private var isTargetsDetailModalOpen = false
    private var targetsDetailTitle = ""
    private var targetsDetailSubtitle = ""
    private var targetsDetailList = emptyList<PokemonTarget>()
    private var targetsDetailScrollOffset = 0.0
    private var targetsDetailMaxScroll = 0.0

    private fun renderTargetsDetailModal(g: GuiGraphics, mx: Int, my: Int) {
        if (!isTargetsDetailModalOpen) return

        // Full-screen overlay
        g.flush()
        // Flushing first and pushing a z offset of 600 draws the overlay above everything batched
        // earlier, including item icons. The popPose at the end must stay paired with this push.
        g.pose().pushPose()
        g.pose().translate(0f, 0f, 600f)
        g.fill(0, 0, width, height, 0xD0050810.toInt())

        val (mx0, my0, mw, mh) = getTargetsDetailModalBounds()
        val mx1 = mx0 + mw
        val my1 = my0 + mh

        // 1. Background & Border
        g.fill(mx0, my0, mx1, my1, 0xFA121622.toInt())
        g.fill(mx0, my0, mx1, my0 + 1, 0xFF354464.toInt())
        g.fill(mx0, my1 - 1, mx1, my1, 0xFF354464.toInt())
        g.fill(mx0, my0, mx0 + 1, my1, 0xFF354464.toInt())
        g.fill(mx1 - 1, my0, mx1, my1, 0xFF354464.toInt())

        // 2. Header Area (Distinct background)
        val headerH = 26
        g.fill(mx0 + 1, my0 + 1, mx1 - 1, my0 + headerH, 0xFF192030.toInt())
        g.fill(mx0 + 1, my0 + headerH - 1, mx1 - 1, my0 + headerH, 0xFF2F3C55.toInt())

        g.drawString(font, "🔍 §6§l$targetsDetailTitle§r", mx0 + 8, my0 + 5, -1, false)
        g.drawString(font, "§7$targetsDetailSubtitle", mx0 + 8, my0 + 15, 0xFFAAAAAA.toInt(), false)

        // 3. Close Button
        val closeBtnX = mx1 - 18
        val closeBtnY = my0 + 4
        val closeHover = mx >= closeBtnX && mx <= closeBtnX + 14 && my >= closeBtnY && my <= closeBtnY + 14
        val closeColor = if (closeHover) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
        g.drawString(font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, closeColor, false)

        // 4. Content Area with Scissor
        val contentPad = 8
        val contentX = mx0 + contentPad
        val contentY = my0 + headerH + 2
        val contentW = mw - contentPad * 2
        val contentH = mh - headerH - 8

        val cols = 2
        val colGap = 6
        val targetW = (contentW - colGap) / cols
        val targetH = 22
        val targetGap = 4

        // Ceiling division, so an odd last target still gets a row. For example, 5 targets in 2
        // columns give 3 rows.
        val rows = (targetsDetailList.size + cols - 1) / cols
        val totalH = rows * (targetH + targetGap)
        // This is recomputed every frame from the current list and size, and it is never negative.
        // For example, 3 rows × 26 = 78 against a content height of 60 gives 18.
        targetsDetailMaxScroll = max(0.0, (totalH - contentH).toDouble())

        g.enableScissor(contentX, contentY, contentX + contentW, contentY + contentH)

        for ((i, target) in targetsDetailList.withIndex()) {
            val col = i % cols
            val row = i / cols
            val tx = contentX + col * (targetW + colGap)
            val ty = (contentY + row * (targetH + targetGap) - targetsDetailScrollOffset).toInt()

            // Tiles entirely outside the content area are skipped; the scissor clips tiles that
            // are partly visible.
            if (ty + targetH < contentY || ty > contentY + contentH) continue

            val sw = mx >= tx && mx <= tx + targetW && my >= ty && my <= ty + targetH
            val targetBg = if (sw) 0xFF222B3D.toInt() else 0xFF161B27.toInt()
            val targetBorder = if (sw) 0xFF4A658E.toInt() else 0xFF252D3F.toInt()

            g.fill(tx, ty, tx + targetW, ty + targetH, targetBg.toInt())
            g.fill(tx, ty, tx + targetW, ty + 1, targetBorder.toInt())
            g.fill(tx, ty + targetH - 1, tx + targetW, ty + targetH, targetBorder.toInt())
            g.fill(tx, ty, tx + 1, ty + targetH, targetBorder.toInt())
            g.fill(tx + targetW - 1, ty, tx + targetW, ty + targetH, targetBorder.toInt())

            // Pokemon Icon
            val species = PokemonSpecies.getByIdentifier(target.speciesId)
            val spriteName = PokemonTrackerService.getSpeciesTranslatedName(target.speciesId)
            if (species != null) {
                val itemStack = getItemStack(species, shiny = target.shiny)
                if (!itemStack.isEmpty) g.renderItem(itemStack, tx + 2, ty + 3)
            }

            // Content
            val trackedData = allTracked.find { it.species.resourceIdentifier == target.speciesId }
            val caught = trackedData?.isCaught ?: false
            val seen = trackedData?.isEncountered ?: false
            val statusEmoji = if (caught) "§a✔" else if (seen) "§e👁" else "§7✕"
            val shiny = if (target.shiny) "§e★ " else ""
            val nameStr = "$statusEmoji $shiny§f$spriteName"

            // Pads to four digits, so 25 becomes "#0025". It is empty when the species can't be
            // resolved.
            val numberStr = species?.let { "#%04d • ".format(it.nationalPokedexNumber) } ?: ""

            g.drawString(font, nameStr, tx + 22, ty + 3, -1, false)
            // Display both number and path
            g.drawString(font, "§8$numberStr${target.speciesId.path}", tx + 22, ty + 12, 0xFF888888.toInt(), false)
        }

        g.disableScissor()

        // Scroll indicator
        if (targetsDetailMaxScroll > 0) {
            val indW = 4
            val indX = mx1 - indW - 3
            // The thumb is proportional to the visible fraction, with a floor of 20 px. For
            // example, 60 × 60/78 gives 46.
            val thumbH = max(20, (contentH * (contentH.toDouble() / totalH)).toInt())
            // The offset/max ratio only stays in 0..1 while the scroll offset is kept within [0,
            // targetsDetailMaxScroll].
            val thumbY = contentY + ((contentH - thumbH) * (targetsDetailScrollOffset / targetsDetailMaxScroll)).toInt()
            g.fill(indX, contentY, indX + indW, contentY + contentH, 0xFF1B2030.toInt())
            g.fill(indX, thumbY, indX + indW, thumbY + thumbH, 0xFF3498DB.toInt())
        }

        g.pose().popPose()
    }

    private fun handleTargetsDetailModalClick(mx: Double, my: Double) {
        val (mx0, my0, mw, mh) = getTargetsDetailModalBounds()
        val mx1 = mx0 + mw
        val my1 = my0 + mh

        // Close button
        val closeBtnX = mx1 - 18
        val closeBtnY = my0 + 4
        // This hit box must match the one used for the hover highlight when rendering.
        if (mx >= closeBtnX && mx <= closeBtnX + 14 && my >= closeBtnY && my <= closeBtnY + 14) {
            closeTargetsDetailModal()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // Close on outside click
        if (mx < mx0 || mx > mx1 || my < my0 || my > my1) {
            closeTargetsDetailModal()
            return
        }
    }
}

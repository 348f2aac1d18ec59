package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.pokemon.FormData
import fr.milabex.cobblemon_jei.journeymap.CobblemonOverlayManager
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents

class CobblemonPokedexScreen : Screen(Component.empty()) {
    private lateinit var allTracked: List<TrackedPokemon>
    private var selectedTracked: TrackedPokemon? = null
    private var selectedForm: FormData? = null

    // Zoom Modal States
    private var isZoomModalOpen = false
    private var zoomModalForm: FormData? = null
    private var zoomModalShiny = false

    private fun renderZoomModal(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!isZoomModalOpen) return
        // Flushing first draws everything already batched before the modal, so the dim layer and
        // the box cover it. The z translate of 400 lifts the modal above earlier screen content.
        guiGraphics.flush()
        val pose = guiGraphics.pose()
        pose.pushPose()
        pose.translate(0f, 0f, 400f)

        // Uses the selected entry, or else the first tracked one. With no tracked entries the
        // modal is not drawn. allTracked is lateinit, so it must be assigned before the first
        // render.
        val currentTracked = selectedTracked ?: allTracked.firstOrNull() ?: return
        val sp = currentTracked.species
        val allForms = getSpeciesForms(sp)
        // Precedence is the form chosen inside the modal, then the form selected on the main
        // screen, then the species' standard form.
        val activeZoomForm = zoomModalForm ?: selectedForm ?: sp.standardForm
        // Names are compared ignoring case. If nothing matches, the -1 becomes 0, so the label
        // still reads "1 / n" instead of "0 / n".
        val formIndex = allForms.indexOfFirst { it.name.equals(activeZoomForm.name, true) }.coerceAtLeast(0)

        // 1. Dim background full screen
        guiGraphics.fill(0, 0, width, height, 0xCC080A10.toInt())

        // 2. Modal Box Geometry
        val modalW = 240
        val modalH = 226
        // Centres the fixed 240x226 box. For example, a 480x300 screen gives modalX = 120 and
        // modalY = 37.
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2

        // Draw modal box background & border
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, 0xFF141722.toInt())
        // Border outline
        guiGraphics.fill(modalX - 1, modalY - 1, modalX + modalW + 1, modalY, 0xFF353C4D.toInt()) // Top
        guiGraphics.fill(modalX - 1, modalY + modalH, modalX + modalW + 1, modalY + modalH + 1, 0xFF353C4D.toInt()) // Bottom
        guiGraphics.fill(modalX - 1, modalY, modalX, modalY + modalH, 0xFF353C4D.toInt()) // Left
        guiGraphics.fill(modalX + modalW, modalY, modalX + modalW + 1, modalY + modalH, 0xFF353C4D.toInt()) // Right

        // 3. Header Title
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + 22, 0xFF1A1F2C.toInt())
        guiGraphics.fill(modalX, modalY + 21, modalX + modalW, modalY + 22, 0xFF2A3144.toInt())
        // The dex number is zero-padded to four digits, so 25 becomes "0025". The § codes set
        // colour and bold, and §r resets them.
        val dexName = "§e§l${sp.translatedName.string}§r §7#${"%04d".format(sp.nationalPokedexNumber)}§r"
        guiGraphics.drawString(font, dexName, modalX + 8, modalY + 7, 0xFFFFFFFF.toInt(), false)

        // Close "X" button at top right
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
        // Both ends are inclusive, so the hit area is 15x15 px. The same bounds are checked again
        // in handleZoomModalClick.
        val isCloseHovered = mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14
        val closeColor = if (isCloseHovered) 0xFFFF5555.toInt() else 0xFFAAAAAA.toInt()
        guiGraphics.drawString(font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, closeColor, false)

        // 4. Form Title below header
        val formDisplayName = getFormDisplayName(activeZoomForm, sp)
        guiGraphics.drawCenteredString(font, "§f§l$formDisplayName§r", modalX + modalW / 2, modalY + 27, 0xFFFFFFFF.toInt())

        // 5. Stage/model background box
        val stageW = 180
        val stageH = 100
        val stageX = modalX + (modalW - stageW) / 2
        val stageY = modalY + 40
        guiGraphics.fill(stageX, stageY, stageX + stageW, stageY + stageH, 0xFF0D0F17.toInt())
        // Stylish border
        guiGraphics.fill(stageX, stageY, stageX + stageW, stageY + 1, 0xFF2A3144.toInt())
        guiGraphics.fill(stageX, stageY + stageH - 1, stageX + stageW, stageY + stageH, 0xFF2A3144.toInt())
        guiGraphics.fill(stageX, stageY, stageX + 1, stageY + stageH, 0xFF2A3144.toInt())
        guiGraphics.fill(stageX + stageW - 1, stageY, stageX + stageW, stageY + stageH, 0xFF2A3144.toInt())

        // 6. Draw larger item
        val zoomStack = getItemStack(sp, activeZoomForm, zoomModalShiny)
        if (!zoomStack.isEmpty) {
            pose.pushPose()
            // The item is drawn at 16 px and scaled by 5, giving 80 px. In the 180x100 stage it is
            // offset by 50 px horizontally and 10 px vertically, which centres it.
            val modelScale = 5.0f // 5x scale (16 * 5 = 80 px)
            val modelRenderSize = 16f * modelScale
            val modelX = stageX + (stageW - modelRenderSize) / 2f
            val modelY = stageY + (stageH - modelRenderSize) / 2f
            pose.translate(modelX, modelY, 0f)
            pose.scale(modelScale, modelScale, 1f)
            guiGraphics.renderItem(zoomStack, 0, 0)
            pose.popPose()
        }

        // 7. Modal Navigation & Shiny Controls
        val ctrlY = stageY + stageH + 6
        // Prev arrow button
        val prevBtnX = stageX
        val prevBtnW = 24
        val prevBtnH = 15
        val isPrevHovered = mouseX >= prevBtnX && mouseX <= prevBtnX + prevBtnW && mouseY >= ctrlY && mouseY <= ctrlY + prevBtnH
        val prevBg = if (isPrevHovered) 0xFF353C4D.toInt() else 0xFF1D212E.toInt()
        val prevBorder = if (isPrevHovered) 0xFF54A0FF.toInt() else 0xFF2A3144.toInt()
        guiGraphics.fill(prevBtnX, ctrlY, prevBtnX + prevBtnW, ctrlY + prevBtnH, prevBg)
        guiGraphics.fill(prevBtnX, ctrlY, prevBtnX + prevBtnW, ctrlY + 1, prevBorder)
        guiGraphics.fill(prevBtnX, ctrlY + prevBtnH - 1, prevBtnX + prevBtnW, ctrlY + prevBtnH, prevBorder)
        guiGraphics.fill(prevBtnX, ctrlY, prevBtnX + 1, ctrlY + prevBtnH, prevBorder)
        guiGraphics.fill(prevBtnX + prevBtnW - 1, ctrlY, prevBtnX + prevBtnW, ctrlY + prevBtnH, prevBorder)
        guiGraphics.drawCenteredString(font, "◀", prevBtnX + prevBtnW / 2, ctrlY + 3, 0xFFFFFFFF.toInt())

        // Shiny toggle button in the center
        val shinyBtnW = 68
        val shinyBtnH = 15
        // This sits at modalX + 86..154. Prev covers 30..54 and next covers 186..210, so the three
        // controls never overlap.
        val shinyBtnX = modalX + (modalW - shinyBtnW) / 2
        val isShinyHovered = mouseX >= shinyBtnX && mouseX <= shinyBtnX + shinyBtnW && mouseY >= ctrlY && mouseY <= ctrlY + shinyBtnH
        val shinyBg = if (zoomModalShiny) {
            if (isShinyHovered) 0xFFD4AC0D.toInt() else 0xFFB7950B.toInt()
        } else {
            if (isShinyHovered) 0xFF353C4D.toInt() else 0xFF1D212E.toInt()
        }
        val shinyBorder = if (zoomModalShiny) 0xFFF1C40F.toInt() else 0xFF2A3144.toInt()
        val shinyText = if (zoomModalShiny) "§6★ Shiny§r" else "§7☆ Shiny§r"
        guiGraphics.fill(shinyBtnX, ctrlY, shinyBtnX + shinyBtnW, ctrlY + shinyBtnH, shinyBg)
        guiGraphics.fill(shinyBtnX, ctrlY, shinyBtnX + shinyBtnW, ctrlY + 1, shinyBorder)
        guiGraphics.fill(shinyBtnX, ctrlY, shinyBtnX + shinyBtnW, ctrlY + 1, shinyBorder)
        guiGraphics.fill(shinyBtnX, ctrlY + shinyBtnH - 1, shinyBtnX + shinyBtnW, ctrlY + shinyBtnH, shinyBorder)
        guiGraphics.fill(shinyBtnX, ctrlY, shinyBtnX + 1, ctrlY + shinyBtnH, shinyBorder)
        guiGraphics.fill(shinyBtnX + shinyBtnW - 1, ctrlY, shinyBtnX + shinyBtnW, ctrlY + shinyBtnH, shinyBorder)
        guiGraphics.drawCenteredString(font, shinyText, shinyBtnX + shinyBtnW / 2, ctrlY + 4, 0xFFFFFFFF.toInt())

        // Next arrow button
        val nextBtnX = stageX + stageW - 24
        val nextBtnW = 24
        val nextBtnH = 15
        val isNextHovered = mouseX >= nextBtnX && mouseX <= nextBtnX + nextBtnW && mouseY >= ctrlY && mouseY <= ctrlY + nextBtnH
        val nextBg = if (isNextHovered) 0xFF353C4D.toInt() else 0xFF1D212E.toInt()
        val nextBorder = if (isNextHovered) 0xFF54A0FF.toInt() else 0xFF2A3144.toInt()
        guiGraphics.fill(nextBtnX, ctrlY, nextBtnX + nextBtnW, ctrlY + nextBtnH, nextBg)
        guiGraphics.fill(nextBtnX, ctrlY, nextBtnX + nextBtnW, ctrlY + 1, nextBorder)
        guiGraphics.fill(nextBtnX, ctrlY + nextBtnH - 1, nextBtnX + nextBtnW, ctrlY + nextBtnH, nextBorder)
        guiGraphics.fill(nextBtnX, ctrlY, nextBtnX + 1, ctrlY + nextBtnH, nextBorder)
        guiGraphics.fill(nextBtnX + nextBtnW - 1, ctrlY, nextBtnX + nextBtnW, ctrlY + nextBtnH, nextBorder)
        guiGraphics.drawCenteredString(font, "▶", nextBtnX + nextBtnW / 2, ctrlY + 3, 0xFFFFFFFF.toInt())

        // Form index label, e.g. "Variante 1 / 2"
        guiGraphics.drawCenteredString(font, "§7Variante ${formIndex + 1} / ${allForms.size}§r", modalX + modalW / 2, ctrlY + 19, 0xFFAAAAAA.toInt())

        // 8. Elemental Types row
        val primColor = CobblemonOverlayManager.getElementColor(activeZoomForm.primaryType.name)
        val primName = activeZoomForm.primaryType.displayName.string.uppercase()
        val primW = font.width(primName) + 6
        val sec = activeZoomForm.secondaryType
        // The total is the primary chip, a 4 px gap and the secondary chip. Each chip's width is
        // its text width plus 3 px padding on each side.
        val totalTypeW = if (sec != null) {
            val secName = sec.displayName.string.uppercase()
            primW + 4 + font.width(secName) + 6
        } else {
            primW
        }
        var typeStartX = modalX + (modalW - totalTypeW) / 2
        val typeY = ctrlY + 30
        guiGraphics.fill(typeStartX, typeY, typeStartX + primW, typeY + 10, primColor)
        guiGraphics.drawString(font, primName, typeStartX + 3, typeY + 1, 0xFFFFFFFF.toInt(), true)
        
        typeStartX += primW + 4
        if (sec != null) {
            val secColor = CobblemonOverlayManager.getElementColor(sec.name)
            val secName = sec.displayName.string.uppercase()
            val secW = font.width(secName) + 6
            guiGraphics.fill(typeStartX, typeY, typeStartX + secW, typeY + 10, secColor)
            guiGraphics.drawString(font, secName, typeStartX + 3, typeY + 1, 0xFFFFFFFF.toInt(), true)
        }

        // 9. Status display text
        val statusInfo = getFormStatusInfo(sp, activeZoomForm, zoomModalShiny, currentTracked)
        guiGraphics.drawCenteredString(font, statusInfo.text, modalX + modalW / 2, ctrlY + 44, statusInfo.color)
        
        // 10. Bottom main "Fermer" button to dismiss modal
        val bottomCloseW = 90
        val bottomCloseH = 14
        val bottomCloseX = modalX + (modalW - bottomCloseW) / 2
        // Equals modalY + 208, so the 14 px button ends 4 px above the bottom edge.
        val bottomCloseY = modalY + modalH - 18
        val isBottomCloseHovered = mouseX >= bottomCloseX && mouseX <= bottomCloseX + bottomCloseW && mouseY >= bottomCloseY && mouseY <= bottomCloseY + bottomCloseH
        val bCloseBg = if (isBottomCloseHovered) 0xFF353C4D.toInt() else 0xFF1D212E.toInt()
        val bCloseBorder = if (isBottomCloseHovered) 0xFF54A0FF.toInt() else 0xFF2A3144.toInt()
        guiGraphics.fill(bottomCloseX, bottomCloseY, bottomCloseX + bottomCloseW, bottomCloseY + bottomCloseH, bCloseBg)
        guiGraphics.fill(bottomCloseX, bottomCloseY, bottomCloseX + bottomCloseW, bottomCloseY + 1, bCloseBorder)
        guiGraphics.fill(bottomCloseX, bottomCloseY + bottomCloseH - 1, bottomCloseX + bottomCloseW, bottomCloseY + bottomCloseH, bCloseBorder)
        guiGraphics.fill(bottomCloseX, bottomCloseY, bottomCloseX + 1, bottomCloseY + bottomCloseH, bCloseBorder)
        guiGraphics.fill(bottomCloseX + bottomCloseW - 1, bottomCloseY, bottomCloseX + bottomCloseW, bottomCloseY + bottomCloseH, bCloseBorder)
        guiGraphics.drawCenteredString(font, "§7Fermer (Échap)§r", bottomCloseX + bottomCloseW / 2, bottomCloseY + 3, 0xFFFFFFFF.toInt())

        // The second flush draws the modal while the z translate is still active. Popping the pose
        // first would leave the batched modal geometry at the lower depth.
        guiGraphics.flush()
        pose.popPose()
    }

    /**
     * Every coordinate here repeats renderZoomModal, and both must change together or clicks stop
     * landing on the drawn buttons. The close buttons are checked first, then prev, next and
     * shiny. A click inside the box that hits no control does nothing.
     */
    private fun handleZoomModalClick(mouseX: Double, mouseY: Double) {
        val modalW = 240
        val modalH = 226
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2

        // Close X button
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
        if (mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14) {
            isZoomModalOpen = false
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // Bottom main "Fermer" button
        val bottomCloseW = 90
        val bottomCloseH = 14
        val bottomCloseX = modalX + (modalW - bottomCloseW) / 2
        val bottomCloseY = modalY + modalH - 18
        if (mouseX >= bottomCloseX && mouseX <= bottomCloseX + bottomCloseW && mouseY >= bottomCloseY && mouseY <= bottomCloseY + bottomCloseH) {
            isZoomModalOpen = false
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        val stageW = 180
        val stageH = 100
        val stageX = modalX + (modalW - stageW) / 2
        val stageY = modalY + 40
        val ctrlY = stageY + stageH + 6

        // Prev button
        val prevBtnX = stageX
        val prevBtnW = 24
        val prevBtnH = 15
        if (mouseX >= prevBtnX && mouseX <= prevBtnX + prevBtnW && mouseY >= ctrlY && mouseY <= ctrlY + prevBtnH) {
            // Steps the form by -1 for the prev arrow. The return stops a single click from also
            // reaching the shiny check.
            cycleZoomModalForm(-1)
            return
        }

        // Next button
        val nextBtnX = stageX + stageW - 24
        val nextBtnW = 24
        val nextBtnH = 15
        if (mouseX >= nextBtnX && mouseX <= nextBtnX + nextBtnW && mouseY >= ctrlY && mouseY <= ctrlY + nextBtnH) {
            cycleZoomModalForm(1)
            return
        }

        // Shiny button
        val shinyBtnW = 68
        val shinyBtnH = 15
        val shinyBtnX = modalX + (modalW - shinyBtnW) / 2
        if (mouseX >= shinyBtnX && mouseX <= shinyBtnX + shinyBtnW && mouseY >= ctrlY && mouseY <= ctrlY + shinyBtnH) {
            // Only the preview flag changes; the form index is untouched. The pitch of 1.2 sounds
            // this toggle higher than the 1.0 clicks of the close buttons.
            zoomModalShiny = !zoomModalShiny
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f))
            return
        }

        // If click outside box, close
        if (mouseX < modalX || mouseX > modalX + modalW || mouseY < modalY || mouseY > modalY + modalH) {
            isZoomModalOpen = false
        }
    }
}

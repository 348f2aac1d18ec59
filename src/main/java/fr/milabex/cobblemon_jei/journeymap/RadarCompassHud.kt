package fr.milabex.cobblemon_jei.journeymap

import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.renderer.Rect2i

object RadarCompassHud {

    /**
     * Calculates the vertical pixel offset needed to avoid overlapping with Jade's overlay.
     * Reads the OverlayRenderer class and its rect field via reflection, so Jade stays optional.
     */
    private fun getJadeBottomOffset(): Int {
        // Any failure here (Jade absent, a renamed field, a type mismatch) falls through to 0, so
        // the banner keeps its default position.
        try {
            val overlayRendererClass = Class.forName("snownee.jade.overlay.OverlayRenderer")
            val shownField = overlayRendererClass.getField("shown")
            // The fields are static, hence the null receiver; when no tooltip is shown there is
            // nothing to avoid.
            val isShown = shownField.getBoolean(null)
            if (isShown) {
                val rectField = overlayRendererClass.getField("rect")
                val tooltipRect = rectField.get(null)
                if (tooltipRect != null) {
                    val rField = tooltipRect.javaClass.getField("rect")
                    // A value of another type becomes null here and yields no offset.
                    val rect = rField.get(tooltipRect) as? Rect2i
                    if (rect != null && rect.height > 0) {
                        // Bottom edge of the Jade tooltip in GUI-scaled pixels.
                        return rect.y + rect.height
                    }
                }
            }
        } catch (e: Throwable) {
            // Not loaded or field resolution failed
        }
        return 0
    }

    /**
     * Affiche le bandeau de la boussole radar agissant par-dessus la vue du joueur.
     */
    fun render(guiGraphics: GuiGraphics, partialTick: DeltaTracker? = null) {
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return
        val level = mc.level ?: return

        if (mc.options.hideGui) return
        // The chat screen still shows the banner; any other open screen hides it.
        if (mc.screen != null && mc.screen !is ChatScreen) return

        val guidance = RadarCompassService.getCurrentGuidance() ?: return

        val font = mc.font
        val screenWidth = mc.window.guiScaledWidth

        // Construction de la ligne d'affichage selon le type de guidage
        val (displayText, accentColor) = if (guidance.isPhysicallyPresent) {
            // Zero height is omitted; e.g. relativeY 5 gives "(+5m Y)", and -3 gives "(-3m Y)"
            // because the sign comes from the number itself.
            val altSuffix = if (guidance.relativeY != 0) " §8(${if (guidance.relativeY > 0) "+" else ""}${guidance.relativeY}m Y)" else ""
            val badgesSuffix = if (guidance.extraBadges.isNotEmpty()) " ${guidance.extraBadges.joinToString(" ")}" else ""
            val text = "§b⚡ §e${guidance.arrowSymbol} §f${guidance.targetName} §7• §e${guidance.distanceBlocks}m$altSuffix$badgesSuffix"
            Pair(text, 0xFF00D2D3.toInt()) // Cyan
        } else if (guidance.isInZone) {
            if (guidance.canSpawnNow) {
                val text = "§a✔ §fDans la zone de §e${guidance.targetName} §7• §aPeut apparaître maintenant !"
                Pair(text, 0xFF2ED573.toInt()) // Vert validé
            } else {
                val reason = guidance.waitingReason ?: "Conditions météo/heure"
                val text = "§6⏳ §fDans la zone de §e${guidance.targetName} §7• §6En attente : §e$reason"
                Pair(text, 0xFFFFA502.toInt()) // Orange avertissement
            }
        } else {
            val text = "§a✦ §e${guidance.arrowSymbol} §7Zone : §f${guidance.targetName} §7• §e${guidance.distanceBlocks}m"
            Pair(text, 0xFF2ED573.toInt()) // Vert
        }

        // Dimensions de la boîte du bandeau
        val padding = 8
        val textWidth = font.width(displayText)
        // E.g. text 100 px wide gives a 116 px box; on a 320 px screen boxX is (320 - 116) / 2 =
        // 102.
        val boxWidth = textWidth + padding * 2
        val boxHeight = 16

        // Position X centrée au sommet de l'écran
        val boxX = (screenWidth - boxWidth) / 2
        
        // Décalage automatique sous l'infobulle Jade (si affichée) pour éviter les chevauchements
        val jadeBottom = getJadeBottomOffset()
        // 4 px gap below the Jade tooltip, otherwise 8 px from the top of the screen.
        val boxY = if (jadeBottom > 0) {
            jadeBottom + 4
        } else {
            8
        }

        // Dessin visuel du bandeau
        guiGraphics.pose().pushPose()
        guiGraphics.pose().translate(0f, 0f, 300f) // Profondeur élevée pour passer au-dessus des autres éléments du HUD

        // Fond sombre semi-transparent (0xD010131B)
        guiGraphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xD010131B.toInt())
        
        // Contours gris bleu
        val borderColor = 0xFF2A2E3D.toInt()
        // The border sits 1 px outside the box: top, bottom, left, then right strip.
        guiGraphics.fill(boxX - 1, boxY - 1, boxX + boxWidth + 1, boxY, borderColor)
        guiGraphics.fill(boxX - 1, boxY + boxHeight, boxX + boxWidth + 1, boxY + boxHeight + 1, borderColor)
        guiGraphics.fill(boxX - 1, boxY, boxX, boxY + boxHeight, borderColor)
        guiGraphics.fill(boxX + boxWidth, boxY, boxX + boxWidth + 1, boxY + boxHeight, borderColor)

        // Ligne d'accent horizontale en haut de la barre
        guiGraphics.fill(boxX, boxY, boxX + boxWidth, boxY + 2, accentColor)

        // Texte centré avec ombre portée
        guiGraphics.drawString(font, displayText, boxX + padding, boxY + 4, 0xFFFFFFFF.toInt(), true)

        // Must match pushPose so the z translation does not leak into later HUD drawing.
        guiGraphics.pose().popPose()
    }
}

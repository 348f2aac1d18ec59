/*
 * Shows up to five expedition suggestions as scrollable cards, and lets the player accept one,
 * drop a waypoint for it, or inspect its Pokémon targets in an overlay dialog. init starts
 * loadExpeditionDataAsync, which fills the suggestion fields on the client thread; render and
 * mouseClicked then each rebuild the same layout from width and height, so the click areas match
 * what was drawn. render writes the scroll limits that mouseScrolled clamps against, so scrolling
 * takes effect only after a frame has been drawn. While the targets dialog is open, it takes every
 * left click, scroll and key press.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.application.expedition.ExpeditionPlannerService
import fr.milabex.cobblemon_jei.application.expedition.ExpeditionSuggestionEngine
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionPlan
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionSuggestion
import fr.milabex.cobblemon_jei.domain.goals.PokemonTarget
import fr.milabex.cobblemon_jei.journeymap.ExpeditionMapOverlay
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.ItemStack
import org.slf4j.LoggerFactory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * Écran des expéditions de Cobblemon JEI.
 * Affiche les 5 meilleures suggestions d'expédition pour le joueur sous forme de fiches
 * défilables, avec des scores, les cibles Pokémon, et la création directe d'un repère.
 */
class CobblemonExpeditionScreen(private val parentScreen: Screen? = null) : Screen(Component.literal("Expéditions Cobblemon")) {

    /**
     * Used only to report a failure of the asynchronous suggestion computation.
     */
    private val logger = LoggerFactory.getLogger("CobblemonJEI/ExpeditionScreen")

    // Données de l'état courant
    private var suggestions: List<ExpeditionSuggestion> = emptyList()
    private var activePlan: ExpeditionPlan? = null
    /**
     * Set to true when loading starts and cleared by the completion callback even on failure.
     * While set, render shows the waiting text and mouseClicked ignores the cards.
     */
    private var isLoading = false

    // Défilement (Scrollbar moderne)
    private var scrollOffset: Double = 0.0
    /**
     * Recomputed by each render that draws cards and keeps its last value otherwise. With five
     * suggestions the content is 5 × 66 = 330 px, so a 200 px viewport gives 130.
     */
    private var maxScroll: Double = 0.0

    // État de la modale de visualisation des cibles
    private var isTargetsDetailModalOpen: Boolean = false
    /**
     * The dialog state fields are filled by openTargetsDetailModal, except targetsDetailMaxScroll,
     * which renderTargetsDetailModal recomputes on each frame.
     */
    private var targetsDetailTitle: String = ""
    private var targetsDetailSubtitle: String = ""
    private var targetsDetailList: List<PokemonTarget> = emptyList()
    private var targetsDetailScrollOffset: Double = 0.0
    private var targetsDetailMaxScroll: Double = 0.0

    // Cache thread-safe des icônes de Pokémon (ItemStack)
    private val itemStackCache = ConcurrentHashMap<Triple<String, Boolean, Boolean>, ItemStack>()

    // Dimensions des fiches
    private val cardHeight = 60
    /**
     * Together with cardHeight this gives a 66 px step between cards, which render and
     * mouseClicked must both use.
     */
    private val cardGap = 6

    /**
     * Builds one icon per species and shiny flag and keeps it; the third key element is always
     * false here. The aspects are those of the standard form, plus "shiny" when requested.
     */
    private fun getItemStack(species: Species, shiny: Boolean = false): ItemStack {
        return itemStackCache.computeIfAbsent(Triple(species.resourceIdentifier.toString(), shiny, false)) {
            try {
                val aspects = mutableSetOf<String>()
                aspects.addAll(species.standardForm.aspects)
                if (shiny) aspects.add("shiny")
                PokemonItem.from(species, aspects, 1)
            } catch (_: Throwable) {
                // A failed build is cached as EMPTY, so it is never retried and the dialog just
                // skips that icon.
                ItemStack.EMPTY
            }
        }
    }

    /**
     * Each time Minecraft initialises this screen, the suggestions are recomputed and both buttons
     * are added again.
     */
    override fun init() {
        super.init()
        loadExpeditionDataAsync()

        // Bouton Paramètres & Diagnostic (⚙️) dans l'angle supérieur droit
        val modalW = min(580, width - 24)
        // Same modal formula as render and mouseClicked. At width 800 this gives modalW 580 and
        // modalX 110, so the gear sits at x = 110 + 580 − 20 − 6 = 664.
        val modalX = (width - modalW) / 2
        val modalY = 20
        val settingsBtnW = 20
        val settingsBtnH = 16
        val settingsBtnX = modalX + modalW - settingsBtnW - 6
        val settingsBtnY = modalY + 4

        val settingsBtn = Button.builder(Component.literal("⚙")) {
            // This screen is passed as the parent of the settings screen.
            minecraft?.setScreen(CobblemonSettingsScreen(this))
        }.bounds(settingsBtnX, settingsBtnY, settingsBtnW, settingsBtnH).build()
        settingsBtn.tooltip = Tooltip.create(Component.literal("Paramètres & Diagnostic du Mod"))
        addRenderableWidget(settingsBtn)

        // Bouton Fermer
        val btnW = 120
        val btnH = 20
        // Centered in the 36 px band left under the modal, which ends at height − 36; the button
        // spans height − 26 to height − 6.
        addRenderableWidget(
            Button.builder(Component.literal("Fermer")) { onClose() }
                .bounds(width / 2 - btnW / 2, height - 26, btnW, btnH)
                .build()
        )
    }

    /**
     * Runs on the common fork-join pool, so the work done there must not touch this screen's
     * fields.
     */
    private fun loadExpeditionDataAsync() {
        isLoading = true
        // Calcul hors du thread principal, résultat appliqué sur le thread client
        val future = CompletableFuture.supplyAsync {
            val sugs = ExpeditionSuggestionEngine.generateSuggestions()
            val plan = ExpeditionPlannerService.planForActiveGoals()
            // Both results come from one task, so an exception in either one drops both and leaves
            // the previous values in place.
            Pair(sugs, plan)
        }
        // The client instance serves as the executor, so the three fields are written on the
        // client thread, which is the thread that render reads them on. If the computation throws,
        // the error is logged and the loading message is cleared.
        future.whenCompleteAsync({ result, error ->
            if (error != null) {
                logger.error("Échec du calcul des expéditions", error)
            } else {
                suggestions = result.first
                activePlan = result.second
            }
            isLoading = false
        }, Minecraft.getInstance())
    }

    /**
     * The game keeps running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * Left empty so that no default background pass paints over what render draws before it calls
     * super.render.
     */
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Pas de fond par défaut : le fond est dessiné dans render
    }

    /**
     * The drawing order matters: backdrop, modal, clipped cards and scrollbar, then the widgets
     * from super.render on top, and finally the targets dialog, which is raised in depth so it
     * covers everything.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Fond sombre plein écran
        guiGraphics.fill(0, 0, width, height, -15724009)

        // Calcul du modal
        val modalW = min(580, width - 24)
        // 20 px of top margin plus 36 px kept at the bottom for the close button.
        val modalH = height - 56
        val modalX = (width - modalW) / 2
        val modalY = 20

        // Fond de la modale
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, -15460572)
        // Bordure externe de la modale
        val borderColor = -13288110
        guiGraphics.fill(modalX - 1, modalY - 1, modalX + modalW + 1, modalY, borderColor)
        guiGraphics.fill(modalX - 1, modalY + modalH, modalX + modalW + 1, modalY + modalH + 1, borderColor)
        guiGraphics.fill(modalX - 1, modalY, modalX, modalY + modalH, borderColor)
        guiGraphics.fill(modalX + modalW, modalY, modalX + modalW + 1, modalY + modalH, borderColor)

        // Entête moderne
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + 24, -14999504)
        guiGraphics.fill(modalX, modalY + 23, modalX + modalW, modalY + 24, -13946036)
        val titleText = "§6§lCOMPAGNON D'EXPLORATION : 5 EXPÉDITIONS SUGGÉRÉES§r §7(Opportunités Pokédex)"
        guiGraphics.drawString(font, titleText, modalX + 10, modalY + 8, -1, false)

        // The viewport starts below the 24 px header plus a 4 px gap and stops 6 px above the
        // modal's bottom edge.
        val viewportY = modalY + 28
        val viewportH = modalH - 34

        if (isLoading) {
            guiGraphics.fill(modalX + 8, viewportY, modalX + modalW - 8, viewportY + viewportH, -15131608)
            guiGraphics.drawCenteredString(font, "§e⏳ Analyse des biomes et calcul des 5 expéditions...", modalX + modalW / 2, viewportY + viewportH / 2 - 8, -1)
            guiGraphics.drawCenteredString(font, "§7Calcul asynchrone pour préserver les FPS...", modalX + modalW / 2, viewportY + viewportH / 2 + 6, -5592406)
        } else if (suggestions.isEmpty()) {
            guiGraphics.fill(modalX + 8, viewportY, modalX + modalW - 8, viewportY + viewportH, -15131608)
            guiGraphics.drawString(font, "§7Aucune opportunité pour le moment. Explorez plus de territoires sur JourneyMap !", modalX + 16, viewportY + viewportH / 2 - 4, -7829368, false)
        } else {
            // Rendu des fiches d'expédition avec défilement
            val totalContentH = suggestions.size * (cardHeight + cardGap)
            maxScroll = maxOf(0.0, (totalContentH - viewportH).toDouble())

            // Clips the cards to the viewport so that a partly scrolled card is cut off instead of
            // overflowing the header or the border.
            guiGraphics.enableScissor(modalX + 6, viewportY, modalX + modalW - 6, viewportY + viewportH)
            // At most five cards are drawn and offered for clicks.
            suggestions.take(5).forEachIndexed { index, sug ->
                val cardY = (viewportY + (index * (cardHeight + cardGap)) - scrollOffset).toInt()
                // Ne dessiner que les fiches visibles dans le clipping
                if (cardY + cardHeight >= viewportY && cardY <= viewportY + viewportH) {
                    drawSuggestionCard(guiGraphics, modalX + 8, cardY, modalW - 16, sug, mouseX, mouseY)
                }
            }
            guiGraphics.disableScissor()

            // Barre de défilement latérale
            if (maxScroll > 0) {
                val scrollbarW = 4
                val scrollbarX = modalX + modalW - scrollbarW - 3
                // The thumb scales with the visible fraction of the content, at least 20 px tall.
                // With a 200 px viewport and 330 px of content it is 121 px, and its top moves
                // over the remaining 79 px in proportion to scrollOffset / maxScroll.
                val thumbH = maxOf(20, (viewportH * (viewportH.toDouble() / totalContentH)).toInt())
                val thumbY = viewportY + ((viewportH - thumbH) * (scrollOffset / maxScroll)).toInt()

                guiGraphics.fill(scrollbarX, viewportY, scrollbarX + scrollbarW, viewportY + viewportH, -14999504)
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + scrollbarW, thumbY + thumbH, -812014)
            }
        }

        // Draws the gear and close buttons over the cards.
        super.render(guiGraphics, mouseX, mouseY, partialTick)

        // Rendu de la modale de détail de Pokémon (si ouverte)
        renderTargetsDetailModal(guiGraphics, mouseX, mouseY)
    }

    private fun drawSuggestionCard(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, suggestion: ExpeditionSuggestion, mouseX: Int, mouseY: Int) {
        // The ranges are inclusive, so the pixel column at x + w also counts as hovered.
        val isHovered = mouseX in x..(x + w) && mouseY in y..(y + cardHeight)

        // Couleur de fond de la fiche
        val bg = if (isHovered) -14538696 else -15197144
        val border = if (isHovered) -812014 else -14012092
        guiGraphics.fill(x, y, x + w, y + cardHeight, bg)
        guiGraphics.fill(x, y, x + w, y + 1, border) // Haut
        guiGraphics.fill(x, y + cardHeight - 1, x + w, y + cardHeight, border) // Bas
        guiGraphics.fill(x, y, x + 1, y + cardHeight, border) // Gauche
        guiGraphics.fill(x + w - 1, y, x + w, y + cardHeight, border) // Droite

        val zone = suggestion.primaryZone

        // Titre de l'expédition & Score
        val badge = if (suggestion.isConditionActiveNow) " §e⚡ ACTIF MAINTENANT" else ""
        guiGraphics.drawString(font, "§6§l${suggestion.title}§r$badge", x + 8, y + 5, -1, false)

        // Score (Opportunité)
        val scoreText = "Score : ${zone.score.toInt()} pts"
        val scoreW = font.width(scoreText) + 8
        // The score box ends 156 px left of the card's right edge, which is well clear of the
        // Partir button starting 90 px from that edge.
        val scoreX = x + w - scoreW - 156
        guiGraphics.fill(scoreX, y + 4, scoreX + scoreW, y + 16, -13753843 /* Score box */)
        guiGraphics.fill(scoreX, y + 4, scoreX + scoreW, y + 5, -2927616 /* Gold border */)
        guiGraphics.drawString(font, "§e§l$scoreText§r", scoreX + 4, y + 6, -0x5600 /* Gold */, false)

        // Infos territoire et coord
        val distText = if (zone.distanceToPlayer > 0.0) " (${zone.distanceToPlayer.toInt()}m)" else ""
        // Underground zones also show their Y level and a pickaxe mark.
        val coordStr = if (zone.isSubterranean) "[${zone.centerPos.x}, Y=${zone.centerPos.y}, ${zone.centerPos.z}] §6⛏" else "[${zone.centerPos.x}, ${zone.centerPos.z}]"
        guiGraphics.drawString(font, "§b📍 Région : §f${zone.name} §7• Coord: $coordStr§e$distText", x + 8, y + 18, -2039584, false)

        // Cibles Pokémon imminentes
        val targetNames = suggestion.targets.take(5).joinToString(", ") { PokemonTrackerService.getSpeciesTranslatedName(it.speciesId) }
        val moreCount = if (suggestion.targets.size > 5) " +${suggestion.targets.size - 5}" else ""
        guiGraphics.drawString(font, "§d🎯 Cibles (${suggestion.targets.size}) : §f${targetNames}${moreCount}", x + 8, y + 31, -1, false)

        // Description (gris)
        guiGraphics.drawString(font, "§8ℹ ${suggestion.description}", x + 8, y + 45, -0x555556 /* Gray text */, false)

        // Bouton 1: "▶ Partir"
        val partBtnW = 84
        val partBtnH = 18
        // The button rectangles here must stay identical to those tested in mouseClicked, where x
        // is modalX + 8 and w is modalW − 16.
        val partBtnX = x + w - partBtnW - 6
        val partBtnY = y + 7
        val isPartHovered = mouseX in partBtnX..(partBtnX + partBtnW) && mouseY in partBtnY..(partBtnY + partBtnH)
        val partBg = if (isPartHovered) -14176672 else -13710223
        guiGraphics.fill(partBtnX, partBtnY, partBtnX + partBtnW, partBtnY + partBtnH, partBg)
        guiGraphics.drawCenteredString(font, "▶ Partir", partBtnX + partBtnW / 2, partBtnY + 5, -1)

        // Bouton 2: "📍 Repère"
        val markBtnW = 60
        val markBtnH = 16
        val markBtnX = x + w - markBtnW - 6
        val markBtnY = y + 33
        val isMarkHovered = mouseX in markBtnX..(markBtnX + markBtnW) && mouseY in markBtnY..(markBtnY + markBtnH)
        val markBg = if (isMarkHovered) -2927616 else -1671646
        guiGraphics.fill(markBtnX, markBtnY, markBtnX + markBtnW, markBtnY + markBtnH, markBg)
        guiGraphics.drawCenteredString(font, "📍 Repère", markBtnX + markBtnW / 2, markBtnY + 4, -1)

        // Bouton 3: "🔍 Cibles"
        val targetBtnW = 60
        val targetBtnH = 16
        // The Cibles button sits 4 px to the left of the Repère button, on the same row.
        val targetBtnX = markBtnX - targetBtnW - 4
        val targetBtnY = y + 33
        val isTargetHovered = mouseX in targetBtnX..(targetBtnX + targetBtnW) && mouseY in targetBtnY..(targetBtnY + targetBtnH)
        val targetBg = if (isTargetHovered) -14057287 else -13330213
        guiGraphics.fill(targetBtnX, targetBtnY, targetBtnX + targetBtnW, targetBtnY + targetBtnH, targetBg)
        guiGraphics.drawCenteredString(font, "🔍 Cibles", targetBtnX + targetBtnW / 2, targetBtnY + 4, -1)
    }

    /**
     * Resets the scroll so that each new list starts at the top; the scroll limit is set on the
     * next frame.
     */
    fun openTargetsDetailModal(title: String, subtitle: String, targets: List<PokemonTarget>) {
        targetsDetailTitle = title
        targetsDetailSubtitle = subtitle
        targetsDetailList = targets
        targetsDetailScrollOffset = 0.0
        isTargetsDetailModalOpen = true
    }

    fun closeTargetsDetailModal() {
        // Only the flag is cleared; the previous list stays stored but is no longer drawn or
        // handled.
        isTargetsDetailModalOpen = false
    }

    private fun getTargetsDetailModalBounds(): IntArray {
        // A dialog of 420 × 280 px, centered and shrunk to keep 12 px margins, returned as x, y,
        // width, height. Rendering and click handling both use it, so they agree.
        val modalW = min(420, width - 24)
        val modalH = min(280, height - 24)
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2
        return intArrayOf(modalX, modalY, modalW, modalH)
    }

    private fun renderTargetsDetailModal(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (!isTargetsDetailModalOpen) return

        // Sends the pending batched geometry before the depth change, then raises the pose by 600
        // so the dialog draws in front of the item icons and widgets already on screen.
        guiGraphics.flush()
        val pose = guiGraphics.pose()
        pose.pushPose()
        pose.translate(0f, 0f, 600f)

        // Fond sombre semi-transparent
        guiGraphics.fill(0, 0, width, height, -804976624)

        val bounds = getTargetsDetailModalBounds()
        val modalX = bounds[0]
        val modalY = bounds[1]
        val modalW = bounds[2]
        val modalH = bounds[3]

        // Boite de dialogue: fond opaque et bords lumineux
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, -99477982)
        val borderColor = -13286300
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + 1, borderColor)
        guiGraphics.fill(modalX, modalY + modalH - 1, modalX + modalW, modalY + modalH, borderColor)
        guiGraphics.fill(modalX, modalY, modalX + 1, modalY + modalH, borderColor)
        guiGraphics.fill(modalX + modalW - 1, modalY, modalX + modalW, modalY + modalH, borderColor)

        // Titre de la modale
        guiGraphics.fill(modalX + 1, modalY + 1, modalX + modalW - 1, modalY + 26, -15130576)
        guiGraphics.fill(modalX + 1, modalY + 25, modalX + modalW - 1, modalY + 26, -13681579)
        guiGraphics.drawString(font, "🔍 §6§l$targetsDetailTitle§r", modalX + 8, modalY + 5, -1, false)
        guiGraphics.drawString(font, "§7$targetsDetailSubtitle", modalX + 8, modalY + 15, -0x555556 /* Gray text */, false)

        // Bouton Fermer (X)
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
        // This 14 px close square matches the one tested in handleTargetsDetailModalClick.
        val isCloseHovered = mouseX in closeBtnX..(closeBtnX + 14) && mouseY in closeBtnY..(closeBtnY + 14)
        val closeColor = if (isCloseHovered) 0xFFFF5555.toInt() else -0x555556 /* Gray text */
        guiGraphics.drawString(font, "§l✕§r", closeBtnX + 3, closeBtnY + 3, closeColor, false)

        // Grille des Pokémon (Virtualisée/Clippée)
        val viewportX = modalX + 8
        val viewportY = modalY + 28
        val viewportW = modalW - 16
        val viewportH = modalH - 34

        val colGap = 6
        // Two columns split the width minus one gap; a 404 px viewport gives 199 px columns.
        val colW = (viewportW - colGap) / 2 // Grille 2 colonnes
        val rowH = 22
        val rowGap = 4

        // Rounds up so that an odd last target still gets a row: 5 targets make 3 rows and 78 px
        // of content.
        val totalRows = (targetsDetailList.size + 1) / 2
        val totalContentH = totalRows * (rowH + rowGap)
        targetsDetailMaxScroll = maxOf(0.0, (totalContentH - viewportH).toDouble())

        guiGraphics.enableScissor(viewportX, viewportY, viewportX + viewportW, viewportY + viewportH)

        targetsDetailList.forEachIndexed { index, target ->
            val col = index % 2
            // Targets fill the grid left to right; index 3 lands in column 1 of row 1.
            val row = index / 2
            val cardX = viewportX + col * (colW + colGap)
            val cardY = (viewportY + row * (rowH + rowGap) - targetsDetailScrollOffset).toInt()

            if (cardY + rowH >= viewportY && cardY <= viewportY + viewportH) {
                val isCardHovered = mouseX in cardX..(cardX + colW) && mouseY in cardY..(cardY + rowH)
                val cardBg = if (isCardHovered) -14537923 else -15328473
                val cardBorder = if (isCardHovered) -11901554 else -14340801

                guiGraphics.fill(cardX, cardY, cardX + colW, cardY + rowH, cardBg)
                guiGraphics.fill(cardX, cardY, cardX + colW, cardY + 1, cardBorder)
                guiGraphics.fill(cardX, cardY + rowH - 1, cardX + colW, cardY + rowH, cardBorder)
                guiGraphics.fill(cardX, cardY, cardX + 1, cardY + rowH, cardBorder)
                guiGraphics.fill(cardX + colW - 1, cardY, cardX + colW, cardY + rowH, cardBorder)

                // When the identifier resolves to no species, the card shows no icon and no
                // Pokédex number.
                val sp = PokemonSpecies.getByIdentifier(target.speciesId)
                val translatedName = PokemonTrackerService.getSpeciesTranslatedName(target.speciesId)

                // Icône du Pokémon
                if (sp != null) {
                    val cachedStack = getItemStack(sp, target.shiny)
                    if (!cachedStack.isEmpty()) {
                        guiGraphics.renderItem(cachedStack, cardX + 2, cardY + 3)
                    }
                }

                // Statut (Capturé, Vu, Non vu)
                val isCaught = PokemonTrackerService.getAllTracked().find { it.species.resourceIdentifier == target.speciesId }?.isCaught == true
                val isSeen = PokemonTrackerService.getAllTracked().find { it.species.resourceIdentifier == target.speciesId }?.isEncountered == true

                val statusIcon = when {
                    isCaught -> "§a✔"
                    isSeen -> "§e👁"
                    else -> "§7✕"
                }

                val shinyTag = if (target.shiny) "§e★ " else ""
                val displayName = "$statusIcon $shinyTag§f$translatedName"
                val numStr = if (sp != null) {
                    // Pads to four digits, so number 25 becomes "#0025 • ".
                    String.format("#%04d • ", sp.nationalPokedexNumber)
                } else {
                    ""
                }

                guiGraphics.drawString(font, displayName, cardX + 22, cardY + 3, -1, false)
                guiGraphics.drawString(font, "§8$numStr${target.speciesId.path}", cardX + 22, cardY + 12, -7829368 /* Gray */, false)
            }
        }

        guiGraphics.disableScissor()

        // Barre de défilement modale
        if (targetsDetailMaxScroll > 0) {
            val scrollbarW = 4
            val scrollbarX = modalX + modalW - scrollbarW - 3
            val thumbH = maxOf(20, (viewportH * (viewportH.toDouble() / totalContentH)).toInt())
            val thumbY = viewportY + ((viewportH - thumbH) * (targetsDetailScrollOffset / targetsDetailMaxScroll)).toInt()

            guiGraphics.fill(scrollbarX, viewportY, scrollbarX + scrollbarW, viewportY + viewportH, -14999504)
            guiGraphics.fill(scrollbarX, thumbY, scrollbarX + scrollbarW, thumbY + thumbH, -13330213)
        }

        // Restores the pose so that the depth raise does not leak into later drawing.
        pose.popPose()
    }

    /**
     * The close button is tested first because it lies inside the dialog bounds. A click elsewhere
     * inside the dialog does nothing, and a click outside closes it without a sound.
     */
    private fun handleTargetsDetailModalClick(mouseX: Double, mouseY: Double) {
        val bounds = getTargetsDetailModalBounds()
        val modalX = bounds[0]
        val modalY = bounds[1]
        val modalW = bounds[2]
        val modalH = bounds[3]

        // Clic sur le bouton (X)
        val closeBtnX = modalX + modalW - 18
        val closeBtnY = modalY + 4
        if (mouseX >= closeBtnX && mouseX <= closeBtnX + 14 && mouseY >= closeBtnY && mouseY <= closeBtnY + 14) {
            closeTargetsDetailModal()
            Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            return
        }

        // Clic hors de la modale pour la fermer
        if (mouseX < modalX || mouseX > modalX + modalW || mouseY < modalY || mouseY > modalY + modalH) {
            closeTargetsDetailModal()
            return
        }
    }

    /**
     * The dialog takes the scroll first, wherever the mouse is. Each notch moves 20 px and
     * wheel-up lowers the offset, so offset 50 with scrollY 1 becomes 30, clamped to 0..max.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (isTargetsDetailModalOpen) {
            targetsDetailScrollOffset = (targetsDetailScrollOffset - scrollY * 20.0).coerceIn(0.0, targetsDetailMaxScroll)
            return true
        }
        if (maxScroll > 0.0) {
            scrollOffset = (scrollOffset - scrollY * 20.0).coerceIn(0.0, maxScroll)
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    /**
     * Right and middle clicks go straight to the parent class.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)

        if (isTargetsDetailModalOpen) {
            handleTargetsDetailModalClick(mouseX, mouseY)
            // Every left click is consumed while the dialog is open, so the gear and close widgets
            // underneath cannot fire.
            return true
        }

        // Clic sur les fiches
        val modalW = min(580, width - 24)
        val modalH = height - 56
        val modalX = (width - modalW) / 2
        val modalY = 20

        if (!isLoading && suggestions.isNotEmpty()) {
            val viewportY = modalY + 28
            val viewportH = modalH - 34

            suggestions.take(5).forEachIndexed { index, sug ->
                val cardY = (viewportY + (index * (cardHeight + cardGap)) - scrollOffset).toInt()
                // Only cards passing the same visibility test as render can react to a click.
                if (cardY + cardHeight >= viewportY && cardY <= viewportY + viewportH) {
                    // Gestion des clics sur les boutons de la fiche
                    // Bouton "Partir"
                    val partBtnW = 84
                    val partBtnH = 18
                    val partBtnX = modalX + 8 + (modalW - 16) - partBtnW - 6
                    val partBtnY = cardY + 7
                    if (mouseX >= partBtnX && mouseX <= partBtnX + partBtnW && mouseY >= partBtnY && mouseY <= partBtnY + partBtnH) {
                        // Accepting the suggestion shows its zone on the map overlay and then
                        // leaves the screen.
                        ExpeditionSuggestionEngine.acceptSuggestion(sug)
                        ExpeditionMapOverlay.showZoneOverlay(sug.primaryZone)
                        onClose()
                        return true
                    }

                    // Bouton "Repère"
                    val markBtnW = 60
                    val markBtnH = 16
                    val markBtnX = modalX + 8 + (modalW - 16) - markBtnW - 6
                    val markBtnY = cardY + 33
                    if (mouseX >= markBtnX && mouseX <= markBtnX + markBtnW && mouseY >= markBtnY && mouseY <= markBtnY + markBtnH) {
                        // Adds a waypoint for the zone and keeps the screen open.
                        ExpeditionMapOverlay.createZoneWaypoint(sug.primaryZone)
                        return true
                    }

                    // Bouton "Cibles"
                    val targetBtnW = 60
                    val targetBtnH = 16
                    val targetBtnX = markBtnX - targetBtnW - 4
                    val targetBtnY = cardY + 33
                    if (mouseX >= targetBtnX && mouseX <= targetBtnX + targetBtnW && mouseY >= targetBtnY && mouseY <= targetBtnY + targetBtnH) {
                        // The subtitle combines the zone name and the number of targets.
                        openTargetsDetailModal(
                            sug.title,
                            "${sug.primaryZone.name} • ${sug.targets.size} Pokémon cibles",
                            sug.targets
                        )
                        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                        return true
                    }
                }
            }
        }
        // Clicks that miss every card fall through to the parent class, which dispatches them to
        // the gear and close buttons.
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * While the dialog is open, Escape closes only the dialog and every other key is swallowed.
     * Otherwise the parent class handles keys, including Escape, which ends in onClose.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (isTargetsDetailModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                closeTargetsDetailModal()
                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            return true // Bloque les raccourcis clavier quand la modale est ouverte
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun onClose() {
        // Returns to the screen this one was opened from. With no parent this sets a null screen,
        // which takes the player back to the game.
        minecraft?.setScreen(parentScreen)
    }
}

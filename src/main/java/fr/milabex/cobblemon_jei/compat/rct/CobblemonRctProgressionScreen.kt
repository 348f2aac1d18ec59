/*
 * Draws a pannable, zoomable map of trainer cards joined by progression links, with a side drawer
 * that shows one trainer's caps, spawn rules, prerequisites, team and bag. init loads data through
 * RctDataLoader, restores the series and key-trainer filter from RctProgressionService, and builds
 * the graph with reloadGraph. After that, the toolbar buttons, the search box and the mouse
 * handlers only change view state (zoom, panX, panY), the selection and the drawer flag, and
 * render reads that state every frame. Card positions are in graph units; render, mouseClicked and
 * zoomAt all map a screen point to the graph as (screen - pan) / zoom. The drawer's scroll limit
 * is computed while the drawer is drawn and is later read by mouseScrolled.
 */
package fr.milabex.cobblemon_jei.compat.rct

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.item.PokemonItem
import fr.milabex.cobblemon_jei.journeymap.CobblemonOverlayManager
import java.text.Normalizer
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.PlayerFaceRenderer
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Plein écran graphique interactif de progression des combats / caps de RCT.
 * Permet de naviguer librement via des calques déplaçables (Drag & Drop) et un roue de zoom fluide.
 */
class CobblemonRctProgressionScreen(
    private val parentScreen: Screen? = null
) : Screen(Component.translatable("gui.cobblemon_jei.rct.title")) {

    /**
     * Stays null until reloadGraph runs. Every reader goes through ?., so a missing graph simply
     * draws and hits nothing.
     */
    private var graph: RctTreeGraph? = null
    /**
     * init overwrites this from RctProgressionService, so the literal only matters before init has
     * run.
     */
    private var currentSeriesId: String = "radicalred"
    /**
     * Also overwritten in init. The filter button's handler writes it back to the service so the
     * choice persists.
     */
    private var onlyKeyTrainers: Boolean = true

    // Variables de navigation (Zoom & Pan)
    private var zoom: Double = 1.0
    /**
     * panX and panY are the screen position of the graph origin. resetView restores exactly these
     * values, 50 and 70.
     */
    private var panX: Double = 50.0
    private var panY: Double = 70.0

    // État de navigation
    private var isDraggingCanvas: Boolean = false
    /**
     * These snapshot the mouse and pan values when a drag starts. mouseDragged rebuilds the pan
     * from them as an absolute offset, so rounding errors cannot accumulate over many drag events.
     */
    private var dragStartMouseX: Double = 0.0
    private var dragStartMouseY: Double = 0.0
    private var dragStartPanX: Double = 0.0
    private var dragStartPanY: Double = 0.0

    // Trainer sélectionné pour le détail
    private var selectedNode: RctTreeNode? = null
    /**
     * render clears this at the start of each node pass. If cards overlap, the last visible card
     * under the cursor in list order ends up here.
     */
    private var hoveredNode: RctTreeNode? = null

    // Le tiroir latéral droit est ouvert ou non
    private var isDetailDrawerOpen: Boolean = false
    /**
     * Number of pixels the drawer content is shifted up. Zero is the top, and mouseScrolled keeps
     * it within 0..maxDetailScroll.
     */
    private var detailScrollOffset: Double = 0.0
    /**
     * Written at the end of every renderDetailDrawer call from the height of the content just
     * drawn, so the scroll bound always lags one frame behind.
     */
    private var maxDetailScroll: Double = 0.0

    // Recherche & Boutons
    private lateinit var searchBox: EditBox
    /**
     * Holds the trimmed text of the search box. An empty value means no filtering, and renderNode
     * then treats every card as a match.
     */
    private var searchQuery: String = ""
    /**
     * Ids of trainers whose name, type, team species or nickname contain the normalized query. It
     * is rebuilt whenever the query or the graph changes.
     */
    private val matchingTrainerIds = mutableSetOf<String>()

    /**
     * Assigned in init. keyFilterBtn's click handler refers to keyFilterBtn itself, which works
     * because the handler can only fire after the assignment is done.
     */
    private lateinit var seriesBtn: Button
    private lateinit var keyFilterBtn: Button
    private lateinit var zoomInBtn: Button
    private lateinit var zoomOutBtn: Button
    private lateinit var resetViewBtn: Button
    private lateinit var centerTargetBtn: Button

    // Cache des versions des items des Pokémon (ItemStacks graphiques)
    private val pokeItemCache = mutableMapOf<String, ItemStack>()

    /**
     * Grows by partialTick each frame and is never reset. It feeds the sin-based pulses of ready
     * edges and available cards.
     */
    private var animTick: Float = 0f

    /**
     * The fields above live outside init, so the pan, zoom, selection and search text survive a
     * fresh init; only the widgets are rebuilt here.
     */
    override fun init() {
        // The series lookups and graph build below rely on data that ensureLoaded prepares.
        RctDataLoader.ensureLoaded()
        currentSeriesId = RctProgressionService.selectedSeriesId
        onlyKeyTrainers = RctProgressionService.onlyKeyTrainers

        // The graph must exist before the default selection at the end of init is chosen.
        reloadGraph()

        // --- Interface de la barre d'outils supérieure ---
        val topY = 12
        val btnH = 20

        // 1. Bouton Retour (Pokédex)
        val backBtn = Button.builder(Component.literal("← Pokédex")) { onClose() }
            .bounds(12, topY, 82, btnH)
            .build()
        // The tooltip text translates as "Back to the Pokédex".
        backBtn.tooltip = Tooltip.create(Component.literal("Retourner au Pokédex"))
        addRenderableWidget(backBtn)

        // 2. Sélecteur de Série RCT (Radical Red, Unbound, etc.)
        val currentSeries = RctDataLoader.getSeries(currentSeriesId)
        // Falls back to the raw id when the stored series id is not known to RctDataLoader.
        val seriesTitle = currentSeries?.title ?: currentSeriesId
        seriesBtn = Button.builder(Component.literal("Série : $seriesTitle ▾")) {
            cycleSeries()
        }
            .bounds(98, topY, 145, btnH)
            .build()
        seriesBtn.tooltip = Tooltip.create(Component.literal("Changer de série (Radical Red, Unbound, Sinnoh...)"))
        addRenderableWidget(seriesBtn)

        // 3. Cycler Key / All Trainers
        keyFilterBtn = Button.builder(getKeyFilterButtonText()) {
            // Flips and persists the filter, relabels the button, rebuilds the graph for the new
            // node set, then recentres, which also replaces the selection with a node of the new
            // graph.
            onlyKeyTrainers = !onlyKeyTrainers
            RctProgressionService.onlyKeyTrainers = onlyKeyTrainers
            keyFilterBtn.message = getKeyFilterButtonText()
            reloadGraph()
            centerOnNextTarget()
        }
            .bounds(247, topY, 115, btnH)
            .build()
        keyFilterBtn.tooltip = Tooltip.create(Component.literal("Basculer entre les dresseurs clés (Arènes/Boss/Histoire) et la totalité des dresseurs"))
        addRenderableWidget(keyFilterBtn)

        // 4. Barre de recherche dynamique
        val searchW = 110
        // x = 366 puts the box just right of the filter button, which ends at 247 + 115 = 362. The
        // height is shrunk by 2 and the top moved down 1 to line up with the buttons.
        searchBox = EditBox(font, 366, topY + 1, searchW, btnH - 2, Component.literal(""))
        searchBox.setHint(Component.literal("Chercher..."))
        // Puts the kept query back into the new box so its text matches the filter that is still
        // applied.
        searchBox.value = searchQuery
        // Fires on every edit, so the highlighting follows each keystroke.
        searchBox.setResponder { q ->
            searchQuery = q.trim()
            recomputeSearchMatches()
        }
        addRenderableWidget(searchBox)

        // --- Boutons de contrôle du zoom à droite (Haut) ---
        val ctrlX = width - 150
        zoomInBtn = Button.builder(Component.literal("+")) {
            // Zooms about the screen centre. The factors 1.2 and 0.8 are not inverses: one press
            // of each leaves 1.0 × 1.2 × 0.8 = 0.96.
            zoomAt(width / 2.0, height / 2.0, 1.2)
        }
            .bounds(ctrlX, topY, 20, btnH)
            .build()
        zoomInBtn.tooltip = Tooltip.create(Component.literal("Zoom avant"))
        addRenderableWidget(zoomInBtn)

        zoomOutBtn = Button.builder(Component.literal("-")) {
            zoomAt(width / 2.0, height / 2.0, 0.8)
        }
            .bounds(ctrlX + 22, topY, 20, btnH)
            .build()
        zoomOutBtn.tooltip = Tooltip.create(Component.literal("Zoom arrière"))
        addRenderableWidget(zoomOutBtn)

        // Restores only zoom and pan. The selection and the drawer are left as they are.
        resetViewBtn = Button.builder(Component.literal("⟲")) {
            resetView()
        }
            .bounds(ctrlX + 44, topY, 22, btnH)
            .build()
        resetViewBtn.tooltip = Tooltip.create(Component.literal("Réinitialiser la vue"))
        addRenderableWidget(resetViewBtn)

        // Moves the view onto the best available trainer and selects it (see centerOnNextTarget).
        centerTargetBtn = Button.builder(Component.literal("🎯")) {
            centerOnNextTarget()
        }
            .bounds(ctrlX + 68, topY, 22, btnH)
            .build()
        centerTargetBtn.tooltip = Tooltip.create(Component.literal("Centrer sur le prochain dresseur à battre"))
        addRenderableWidget(centerTargetBtn)

        // 5. Bouton de fermeture
        val closeBtn = Button.builder(Component.literal("✕")) { onClose() }
            .bounds(width - 28, topY, 20, btnH)
            .build()
        addRenderableWidget(closeBtn)

        // Sélectionner le premier Trainer par défaut si vide
        if (selectedNode == null) {
            // Defaults to the first AVAILABLE node, or else the first node. It stays null when the
            // graph is null or has no nodes.
            selectedNode = graph?.nodes?.firstOrNull { it.status == RctProgressionStatus.AVAILABLE }
                ?: graph?.nodes?.firstOrNull()
        }
    }

    /**
     * The label shows the mode currently active, not the mode the button will switch to.
     */
    private fun getKeyFilterButtonText(): Component {
        return if (onlyKeyTrainers) {
            Component.literal("⭐ Clés & Arènes")
        } else {
            Component.literal("⭐ Tous dresseurs")
        }
    }

    /**
     * Matches are recomputed because the set of node ids can change with the series or the filter.
     * selectedNode is not touched here; the callers replace it themselves.
     */
    private fun reloadGraph() {
        graph = RctProgressionService.buildTreeGraph(currentSeriesId, onlyKeyTrainers)
        recomputeSearchMatches()
    }

    /**
     * A trainer matches when the normalized query is a substring of its normalized name, type,
     * team species or nickname. For example, the query "Léon" becomes "leon" and matches a trainer
     * named "LEON".
     */
    private fun recomputeSearchMatches() {
        matchingTrainerIds.clear()
        // searchQuery is trimmed, so a blank query is empty and the set stays empty, which
        // renderNode reads as "show everything".
        if (searchQuery.isBlank()) return
        val q = normalizeString(searchQuery)

        graph?.nodes?.forEach { node ->
            val t = node.trainer
            // Test dresseur
            if (normalizeString(t.name).contains(q) || normalizeString(t.type).contains(q)) {
                // Once the name or type matches, the team scan is skipped and the loop moves to
                // the next node.
                matchingTrainerIds.add(t.id)
                return@forEach
            }
            // Test Pokémons dans l'équipe
            val matchPoke = t.team.any { p ->
                normalizeString(p.species).contains(q) ||
                        (p.nickname != null && normalizeString(p.nickname).contains(q))
            }
            if (matchPoke) {
                matchingTrainerIds.add(t.id)
            }
        }
    }

    /**
     * Steps through the series in getAllSeries order and wraps around. With 3 series and the
     * current one at index 2, (2 + 1) % 3 = 0. An unknown current id gives indexOfFirst = -1, so
     * the first series is picked.
     */
    private fun cycleSeries() {
        val all = RctDataLoader.getAllSeries()
        if (all.isEmpty()) return
        val currentIndex = all.indexOfFirst { it.id == currentSeriesId }
        val nextIndex = (currentIndex + 1) % all.size
        val nextSeries = all[nextIndex]
        currentSeriesId = nextSeries.id
        RctProgressionService.selectedSeriesId = currentSeriesId

        seriesBtn.message = Component.literal("Série : ${nextSeries.title} ▾")
        reloadGraph()
        // The old selection belongs to the previous graph, so the default pick is redone and the
        // drawer is scrolled back to the top.
        selectedNode = graph?.nodes?.firstOrNull { it.status == RctProgressionStatus.AVAILABLE }
            ?: graph?.nodes?.firstOrNull()
        detailScrollOffset = 0.0

        // The new graph starts at the default view.
        resetView()
    }

    /**
     * Zoom 1.0 with the origin at (50, 70) puts the graph just below the 46 px header.
     */
    private fun resetView() {
        zoom = 1.0
        panX = 50.0
        panY = 70.0
    }

    /**
     * The target is the mandatory AVAILABLE node with the lowest rank, with ties broken by the
     * lower level cap. If there is none, the optional AVAILABLE nodes are tried the same way, then
     * the first node. With no nodes at all, nothing changes.
     */
    private fun centerOnNextTarget() {
        val nodes = graph?.nodes ?: return
        // Cible : Trainer obligatoire disponible par rank, sinon optionnel disponible, sinon premier de la liste
        val target = nodes
            .filter { !it.trainer.optional && it.status == RctProgressionStatus.AVAILABLE }
            .minWithOrNull(compareBy({ it.rank }, { it.trainer.computedLevelCap }))
            ?: nodes.filter { it.trainer.optional && it.status == RctProgressionStatus.AVAILABLE }
                .minWithOrNull(compareBy({ it.rank }, { it.trainer.computedLevelCap }))
            ?: nodes.firstOrNull() ?: return

        // The drawer is 240 px wide, so centring uses only the part of the canvas the drawer does
        // not cover.
        val drawerWidth = if (isDetailDrawerOpen) 240.0 else 0.0
        val visibleW = width - drawerWidth
        val visibleH = height - 60.0

        zoom = 1.05
        // Places the card's centre in the middle of the visible width. For example, with width
        // 480, the drawer closed, and a card at x = 100 and 160 wide: the centre is 180, which
        // scaled is 189, so panX = 240 - 189 = 51.
        panX = (visibleW / 2.0) - (target.x + target.width / 2.0) * zoom
        // Adds a 60 px top offset and centres within height - 60, so the card sits in the middle
        // of the area below that offset.
        panY = 60.0 + (visibleH / 2.0) - (target.y + target.height / 2.0) * zoom

        selectedNode = target
        detailScrollOffset = 0.0
    }

    /**
     * Keeps the graph point under (cx, cy) fixed on screen. Before zooming, that point sits (cx -
     * panX) / oldZoom graph units from the origin. Scaling the distance cx - panX by newZoom /
     * oldZoom keeps it at cx. For example, cx = 200, panX = 50 and zoom 1 → 1.2 give panX = 200 -
     * 150 × 1.2 = 20.
     */
    private fun zoomAt(cx: Double, cy: Double, factor: Double) {
        val oldZoom = zoom
        // Zoom is clamped to 0.35..2.5. At a limit the ratio becomes 1, so the pan does not move
        // either.
        val newZoom = (zoom * factor).coerceIn(0.35, 2.5)

        panX = cx - (cx - panX) * (newZoom / oldZoom)
        panY = cy - (cy - panY) * (newZoom / oldZoom)
        zoom = newZoom
    }

    /**
     * Draw order: background and bars, widgets, the clipped canvas with edges under cards, then
     * the drawer, header and footer texts, and finally the hover tooltip.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Adds partialTick every frame, so the speed of the pulse follows frame timing.
        animTick += partialTick

        val headerH = 46
        val footerH = 22
        // The canvas loses the 240 px drawer width while the drawer is open, for both clipping and
        // hover tests.
        val canvasW = if (isDetailDrawerOpen) width - 240 else width
        val canvasH = height - headerH - footerH

        // The solid fill drawn right after covers the whole screen anyway.
        renderTransparentBackground(guiGraphics)

        // 1. Fond de base sombre (-15724008 représente un Gris Ardoise Très Foncé)
        guiGraphics.fill(0, 0, width, height, -15724008)

        // 2. Barre d'en-tête supérieure
        guiGraphics.fill(0, 0, width, headerH, -15460576)
        guiGraphics.fill(0, headerH - 1, width, headerH, -14144196)

        // 3. Barre de pied-de-page inférieure
        guiGraphics.fill(0, height - footerH, width, height, -15460576)
        guiGraphics.fill(0, height - footerH, width, height - footerH + 1, -14144196)

        // Widgets are drawn before the canvas. The canvas is clipped to start below the 46 px
        // header, so cards can never paint over the toolbar buttons, which sit at y 12 to 32.
        super.render(guiGraphics, mouseX, mouseY, partialTick)

        // --- Culling optimisé (AABB) ---
        val visibleMinX = (0.0 - panX) / zoom - 30.0
        val visibleMaxX = (canvasW - panX) / zoom + 30.0
        val visibleMinY = (headerH - panY) / zoom - 30.0
        val visibleMaxY = (height - footerH - panY) / zoom + 30.0

        // Clips card and edge drawing to the canvas area, between header and footer and left of
        // the drawer.
        guiGraphics.enableScissor(0, headerH, canvasW, height - footerH)

        val pose = guiGraphics.pose()
        pose.pushPose()
        // Translate then scale, so a graph point p lands at pan + p × zoom. This is the inverse of
        // the mouse mapping used for hit tests.
        pose.translate(panX.toFloat(), panY.toFloat(), 0f)
        pose.scale(zoom.toFloat(), zoom.toFloat(), 1f)

        // 1. Dessin des liens de progression en pixels plats (Contours perpendiculaires ⎯)
        graph?.edges?.forEach { edge ->
            val eMinX = Math.min(edge.fromNode.x, edge.toNode.x)
            val eMaxX = Math.max(edge.fromNode.x + edge.fromNode.width, edge.toNode.x + edge.toNode.width)
            val eMinY = Math.min(edge.fromNode.y, edge.toNode.y)
            val eMaxY = Math.max(edge.fromNode.y + edge.fromNode.height, edge.toNode.y + edge.toNode.height)

            if (eMaxX < visibleMinX || eMinX > visibleMaxX || eMaxY < visibleMinY || eMinY > visibleMaxY) {
                return@forEach
            }

            renderEdge(guiGraphics, edge)
        }

        // Cleared each frame so the tooltip disappears once the cursor leaves every card.
        hoveredNode = null
        // Screen to graph units: (mouse - pan) / zoom.
        val worldMouseX = (mouseX - panX) / zoom
        val worldMouseY = (mouseY - panY) / zoom

        // 2. Dessin des dresseurs sous forme de cartes plates (opaques et graphiques)
        graph?.nodes?.forEach { node ->
            if (node.x + node.width < visibleMinX || node.x > visibleMaxX ||
                node.y + node.height < visibleMinY || node.y > visibleMaxY) {
                return@forEach
            }

            // The cursor must also be inside the canvas area, so cards clipped away under the
            // header, footer or drawer are not hovered. Card edges count as inside.
            val isHovered = mouseX in 0 until canvasW && mouseY in headerH until (height - footerH) &&
                    worldMouseX in node.x..(node.x + node.width) &&
                    worldMouseY in node.y..(node.y + node.height)

            if (isHovered) {
                hoveredNode = node
            }

            // A card can be both selected and hovered; renderNode gives selection priority.
            renderNode(guiGraphics, node, node == selectedNode, isHovered)
        }

        // The transform is popped and the clip removed before the drawer and texts, which use
        // plain screen coordinates.
        pose.popPose()
        guiGraphics.disableScissor()

        // 3. Tiroir Latéral Droit des Détails
        if (isDetailDrawerOpen && selectedNode != null) {
            renderDetailDrawer(guiGraphics, width - 240, headerH, 240, height - headerH, mouseX, mouseY)
        }

        // --- Textes statiques au-dessus ---
        renderHeaderTexts(guiGraphics, headerH)
        renderFooterTexts(guiGraphics, height - footerH, footerH)

        // Tooltip si on survole une tuile de dresseur
        if (hoveredNode != null && !isDetailDrawerOpen) {
            renderNodeTooltip(guiGraphics, hoveredNode!!, mouseX, mouseY)
        }
    }

    /**
     * Draws a three-segment right-angle connector from the middle of the source card's right edge
     * to the middle of the target card's left edge, in graph units under the render transform.
     */
    private fun renderEdge(guiGraphics: GuiGraphics, edge: RctTreeEdge) {
        val from = edge.fromNode
        val to = edge.toNode

        val startX = (from.x + from.width).toInt()
        val startY = (from.y + from.height / 2.0).toInt()
        val endX = to.x.toInt()
        val endY = (to.y + to.height / 2.0).toInt()

        // A complete edge takes the solid colour even when it is also ready.
        val color = when {
            edge.isComplete -> -13710223 // Vert Éclatant
            edge.isReady -> {
                // Animation du halo rouge-orangé
                val pulse = (215 + sin(animTick * 0.15) * 40).toInt().coerceIn(150, 255)
                (0xFF shl 24) or (pulse shl 16) or ((pulse * 0.8).toInt() shl 8) or (0x0F)
            }
            else -> 0x336C7A89 // Gris bleuté très discret
        }

        // Active links are 2 px wide and the rest 1 px.
        val thickness = if (edge.isComplete || edge.isReady) 2 else 1

        // Optimisation plate rapide des bezier avec segments en escalier ⎯
        val midX = startX + (endX - startX) / 2

        // 1. Segment horizontal en sortie
        guiGraphics.fill(startX, startY - thickness / 2, midX, startY + (thickness + 1) / 2, color)
        // 2. Segment vertical de liaison
        val vTopY = Math.min(startY, endY)
        val vBotY = Math.max(startY, endY)
        guiGraphics.fill(midX - thickness / 2, vTopY, midX + (thickness + 1) / 2, vBotY, color)
        // 3. Segment horizontal en entrée
        guiGraphics.fill(midX, endY - thickness / 2, endX, endY + (thickness + 1) / 2, color)

        // Petit point de jonction d'arrivée sur la tuile cible
        guiGraphics.fill(endX - 3, endY - 3, endX, endY + 3, color)
    }

    /**
     * Draws one card in graph units: the background tinted by status and search match, a border, a
     * selection glow, the avatar with a status badge, then the name, cap badge, team size and a
     * status or optional label.
     */
    private fun renderNode(guiGraphics: GuiGraphics, node: RctTreeNode, isSelected: Boolean, isHovered: Boolean) {
        val t = node.trainer
        val nx = node.x.toInt()
        val ny = node.y.toInt()
        val nw = node.width.toInt()
        val nh = node.height.toInt()

        // True for every card when there is no query; otherwise only for cards whose trainer id is
        // in matchingTrainerIds.
        val isMatchQuery = searchQuery.isEmpty() || matchingTrainerIds.contains(t.id)

        // Couleurs nettes et SOLIDES (COMPLETELY OPAQUE / ALPHA 0xFF)
        val (bgColor, borderColor) = when (node.status) {
            RctProgressionStatus.DEFEATED -> Pair(-15457766, -13710223) // Cartes vaincues : Fond Vert Olive solide, Contour Vert Éclatant
            RctProgressionStatus.AVAILABLE -> {
                // Pulse Opaque pour un rendu rétro premium sans aucune transparence
                val pulse = (220 + sin(animTick * 0.12) * 35).toInt().coerceIn(180, 255)
                val pulseColor = (0xFF shl 24) or (pulse shl 16) or ((pulse * 0.8).toInt() shl 8) or 0x10
                Pair(-14541292, pulseColor) // Fond Rubis Opaque
            }
            RctProgressionStatus.LOCKED -> Pair(-15394785, -14143682) // Fond Ardoise Bleu solide
        }

        // Priority is selected, then hovered, then the status colour.
        val finalBorder = if (isSelected) -13330213 else if (isHovered) -1 else borderColor
        // Non-matching cards get a translucent background; their borders keep the usual colours.
        val finalBg = if (!isMatchQuery) 0x66101218 else bgColor

        // Dessin de la boîte plate opaque
        guiGraphics.fill(nx, ny, nx + nw, ny + nh, finalBg)

        // Bordures plates ultra-fines de 1px pour un rendu graphique épuré d'outil technique
        guiGraphics.fill(nx, ny, nx + nw, ny + 1, finalBorder) // Haut
        guiGraphics.fill(nx, ny + nh - 1, nx + nw, ny + nh, finalBorder) // Bas
        guiGraphics.fill(nx, ny, nx + 1, ny + nh, finalBorder) // Gauche
        guiGraphics.fill(nx + nw - 1, ny, nx + nw, ny + nh, finalBorder) // Droite

        // Cadre lueur externe si la carte est sélectionnée par le curseur
        if (isSelected) {
            guiGraphics.fill(nx - 1, ny - 1, nx + nw + 1, ny, -13330213)
            guiGraphics.fill(nx - 1, ny + nh, nx + nw + 1, ny + nh + 1, -13330213)
            guiGraphics.fill(nx - 1, ny, nx, ny + nh, -13330213)
            guiGraphics.fill(nx + nw, ny, nx + nw + 1, ny + nh, -13330213)
        }

        // --- Avatar ---
        val faceSize = 36
        val faceX = nx + 8
        val faceY = ny + (nh - faceSize) / 2

        guiGraphics.fill(faceX - 1, faceY - 1, faceX + faceSize + 1, faceY + faceSize + 1, -14407112)
        guiGraphics.fill(faceX, faceY, faceX + faceSize, faceY + faceSize, -15921388)

        // Any failure while drawing the face falls back to a glyph, so one bad texture does not
        // abort the frame.
        try {
            PlayerFaceRenderer.draw(guiGraphics, t.textureLocation, faceX, faceY, faceSize)
        } catch (e: Throwable) {
            guiGraphics.drawString(font, "👤", faceX + 12, faceY + 12, -7829368, false)
        }

        // Petit indicateur de statut (pastille) sur l'avatar en bas à droite
        when (node.status) {
            RctProgressionStatus.DEFEATED -> {
                // Pastille verte "Vaincu !"
                guiGraphics.fill(faceX + faceSize - 9, faceY + faceSize - 9, faceX + faceSize, faceY + faceSize, -13710223)
                guiGraphics.drawString(font, "✓", faceX + faceSize - 7, faceY + faceSize - 8, -1, false)
            }
            RctProgressionStatus.AVAILABLE -> {
                // Pastille orange/éclatante "À Battre !"
                guiGraphics.fill(faceX + faceSize - 9, faceY + faceSize - 9, faceX + faceSize, faceY + faceSize, -932849)
                guiGraphics.drawString(font, "⚔", faceX + faceSize - 8, faceY + faceSize - 8, -16777216, false)
            }
            RctProgressionStatus.LOCKED -> {
                // Pastille grise "Verrouillé"
                guiGraphics.fill(faceX + faceSize - 9, faceY + faceSize - 9, faceX + faceSize, faceY + faceSize, -12303292)
                guiGraphics.drawString(font, "🔒", faceX + faceSize - 8, faceY + faceSize - 8, -3355444, false)
            }
        }

        // --- Textes ---
        val textX = nx + faceSize + 14
        val maxTextW = nw - (faceSize + 18)

        // Nom du dresseur
        val truncatedName = font.plainSubstrByWidth(t.name, maxTextW)
        val nameColor = if (node.status == RctProgressionStatus.LOCKED) -5592406 else -1
        guiGraphics.drawString(font, truncatedName, textX, ny + 8, nameColor, false)

        // Badge niveau cap du Top (ex: "Cap 12")
        val capY = ny + 22
        val capText = "Cap ${t.computedLevelCap}"
        val capW = font.width(capText) + 8
        val capColor = getCapBadgeColor(t.computedLevelCap)

        // The badge colour comes from getCapBadgeColor's level bands.
        guiGraphics.fill(textX, capY, textX + capW, capY + 11, capColor)
        guiGraphics.drawString(font, capText, textX + 4, capY + 2, -1, false)

        // Taille d'équipe du Top
        val teamText = "${t.team.size} Poké"
        val teamColor = -7826768
        guiGraphics.drawString(font, teamText, textX + capW + 4, capY + 2, teamColor, false)

        // Indicateur d'optionnalité, état de vaincu ou d'objectif
        val statusY = ny + 38

        // Optional trainers show "Optionnel" instead of their status label.
        if (t.optional) {
            guiGraphics.drawString(font, "★ Optionnel", textX, statusY, -1671646, false)
        } else {
            // Libellés d'état en français
            val statusLabel = when (node.status) {
                RctProgressionStatus.DEFEATED -> "✓ Vaincu"
                RctProgressionStatus.AVAILABLE -> "⚔ À battre"
                RctProgressionStatus.LOCKED -> "🔒 Bloqué"
            }
            val labelColor = when (node.status) {
                RctProgressionStatus.DEFEATED -> -13710223
                RctProgressionStatus.AVAILABLE -> -932849
                RctProgressionStatus.LOCKED -> -8418163
            }
            guiGraphics.drawString(font, statusLabel, textX, statusY, labelColor, false)
        }
    }

    // Palette professionnelle de couleurs de niveaux caps par paliers
    private fun getCapBadgeColor(level: Int): Int {
        return when {
            level <= 20 -> -14176672  // Vert
            level <= 35 -> -14057287  // Bleu
            level <= 50 -> -7453523   // Violet
            level <= 70 -> -2927616   // Orange de sécurité
            else -> -4179669          // Rouge
        }
    }

    /**
     * Lowercases, then NFD splits accented letters into a base letter plus combining marks, which
     * the regex removes. For example, "Élise" becomes "elise", so searches ignore case and
     * accents.
     */
    private fun normalizeString(text: String): String {
        val s = text.lowercase()
        val norm = Normalizer.normalize(s, Normalizer.Form.NFD)
        return norm.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
    }

    /**
     * Draws at fixed x positions, so the layout assumes a screen wide enough for the bar ending at
     * x = 475.
     */
    private fun renderHeaderTexts(guiGraphics: GuiGraphics, headerH: Int) {
        // Titre en Or / Jaune
        guiGraphics.drawString(font, "⚔ Radical Trainers", 14, 34, -932849, true)

        // Métriques d'avancement dans la barre principale
        val g = graph
        if (g != null) {
            // The § sequences are Minecraft formatting codes that recolour part of the string and
            // then reset it.
            val capText = "Mon Cap Actuel : §aNv. ${g.playerLevelCap}§r"
            guiGraphics.drawString(font, capText, 130, 34, -1, false)

            val progText = "Progression : §e${g.defeatedCount} / ${g.totalCount}§r"
            guiGraphics.drawString(font, progText, 255, 34, -1, false)

            // Barre de progression plate et élégante
            val barX = 385
            val barY = 34
            val barW = 90
            val barH = 8

            // Guards against division by zero when the total is 0. For example, 3 of 12 gives
            // 0.25, so 90 × 0.25 = 22 px are filled.
            val pct = if (g.totalCount > 0) g.defeatedCount.toFloat() / g.totalCount else 0f
            val filledW = (barW * pct).toInt()

            guiGraphics.fill(barX, barY, barX + barW, barY + barH, -14539212) // fond sombre
            if (filledW > 0) {
                guiGraphics.fill(barX, barY, barX + filledW, barY + barH, -13710223) // barre verte
            }
            // The 1 px highlight is drawn over both the empty and the filled part.
            guiGraphics.fill(barX, barY, barX + barW, barY + 1, 0x44FFFFFF) // ligne claire au haut de la barre
        }
    }

    /**
     * The help text is left-aligned and the series and mode summary is centred, both 6 px below
     * the footer's top.
     */
    private fun renderFooterTexts(guiGraphics: GuiGraphics, y: Int, h: Int) {
        val helpText = "Glisser : Déplacer | Molette : Zoom | Clic dresseur : Voir équipe & détails"
        guiGraphics.drawString(font, helpText, 14, y + 6, -7826768, false)

        // The node count is shown only in the all-trainers mode.
        val countInfo = if (onlyKeyTrainers) {
            "Mode : Arènes & Dresseurs Clés"
        } else {
            val size = graph?.nodes?.size ?: 0
            "Mode : Tous les dresseurs ($size affichés)"
        }

        // Without a graph or a series, only the mode text is shown.
        val seriesInfo = graph?.series?.let { "${it.title} • $countInfo" } ?: countInfo
        guiGraphics.drawCenteredString(font, seriesInfo, width / 2, y + 6, -6247745)
    }

    /**
     * Builds the hover tooltip: the name, type, the team's highest level, the fight cap, the cap
     * unlocked by a win, team size and status, plus the prerequisite groups when the card is
     * locked.
     */
    private fun renderNodeTooltip(guiGraphics: GuiGraphics, node: RctTreeNode, mouseX: Int, mouseY: Int) {
        val t = node.trainer
        val lines = mutableListOf<Component>()

        lines.add(Component.literal("§6§l${t.name}§r"))
        val type = t.type
        // Capitalises only the first character; an empty type stays empty.
        val s = if (type.isNotEmpty()) type.substring(0, 1).uppercase() + type.substring(1) else type
        lines.add(Component.literal("§7Type : §f$s"))

        // With an empty team, this falls back to the trainer's own cap.
        val maxPokeLevel = t.team.maxOfOrNull { it.level } ?: t.computedLevelCap

        // Chercher la cap des dresseurs suivants pour montrer combien de niveaux gagnés après la défaite
        val nextSuccessorCap = node.successorIds.mapNotNull { RctDataLoader.getTrainer(it)?.computedLevelCap }
            .filter { it > t.computedLevelCap }
            .minOrNull()

        // With no higher successor cap, the current cap is shown as the unlocked cap.
        val unlockedCapAfterWin = nextSuccessorCap ?: t.computedLevelCap

        lines.add(Component.literal("§7Niveau max Pokémon : §bNv. $maxPokeLevel§r"))
        lines.add(Component.literal("§7Cap imposé combat : §eNv. ${t.computedLevelCap}§r"))
        lines.add(Component.literal("§7Cap débloqué après victoire : §aNv. $unlockedCapAfterWin§r"))
        lines.add(Component.literal("§7Équipe : §f${t.team.size} Pokémon"))

        when (node.status) {
            RctProgressionStatus.DEFEATED -> {
                lines.add(Component.literal("§a✓ Déjà vaincu !§r"))
            }
            RctProgressionStatus.AVAILABLE -> {
                lines.add(Component.literal("§e⚔ Prêt au duel (Prochain objectif)§r"))
            }
            RctProgressionStatus.LOCKED -> {
                lines.add(Component.literal("§c🔒 Verrouillé§r"))
                // Each group in requiredDefeats gets its own line, with its names joined by "ou".
                // Ids without a known trainer are shown raw.
                if (t.requiredDefeats.isNotEmpty()) {
                    lines.add(Component.literal("§7Prérequis nécessaires :"))
                    t.requiredDefeats.forEach { group ->
                        val names = group.joinToString(" ou ") { id ->
                            val trainer = RctDataLoader.getTrainer(id)
                            trainer?.name ?: id
                        }
                        lines.add(Component.literal("  §8• $names"))
                    }
                }
            }
        }

        // Drawn last in render, so it sits above everything else.
        guiGraphics.renderComponentTooltip(font, lines, mouseX, mouseY)
    }

    /**
     * Lays out sections from top to bottom with a running curY cursor that starts shifted up by
     * detailScrollOffset, all clipped to the panel's content area. The final cursor position sets
     * maxDetailScroll.
     */
    private fun renderDetailDrawer(
        guiGraphics: GuiGraphics,
        panelX: Int,
        panelY: Int,
        panelW: Int,
        panelH: Int,
        mouseX: Int,
        mouseY: Int
    ) {
        // render already checks the selection; this guard only satisfies the nullable type.
        val node = selectedNode ?: return
        val t = node.trainer

        // Fond opaque lisse sans flou
        guiGraphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, -15460576)
        guiGraphics.fill(panelX, panelY, panelX + 1, panelY + panelH, -14144196)

        // rendu piloté par la molette du tiroir sélectionné
        val contentY = panelY + 10
        val contentH = panelH - 20
        // Clips content to 10 px inside the panel's top and bottom edges while it scrolls.
        guiGraphics.enableScissor(panelX, contentY, panelX + panelW, contentY + contentH)

        // Starting above contentY by the scroll offset moves every section up together.
        var curY = (contentY - detailScrollOffset).toInt()

        // --- AVATAR ET HEADER ---
        val avatarSize = 44
        val avatarX = panelX + 14
        guiGraphics.fill(avatarX - 1, curY - 1, avatarX + avatarSize + 1, curY + avatarSize + 1, -14144196)
        guiGraphics.fill(avatarX, curY, avatarX + avatarSize, curY + avatarSize, -15921388)

        try {
            PlayerFaceRenderer.draw(guiGraphics, t.textureLocation, avatarX, curY, avatarSize)
        } catch (e: Throwable) {
            guiGraphics.drawString(font, "👤", avatarX + 16, curY + 16, -7829368, false)
        }

        val nameX = avatarX + avatarSize + 10
        guiGraphics.drawString(font, t.name, nameX, curY + 4, -1, true)

        val type = t.type
        val s = if (type.isNotEmpty()) type.substring(0, 1).uppercase() + type.substring(1) else type
        guiGraphics.drawString(font, "Type : $s", nameX, curY + 18, -7826768, false)
        guiGraphics.drawString(font, "Format : ${t.battleFormat}", nameX, curY + 28, -7826768, false)

        // Moves below the 44 px avatar plus a 14 px gap.
        curY += avatarSize + 14

        // --- BANDEAU DE STATUT SOLIDIFIÉ ---
        val statusBannerW = panelW - 28
        val statusBannerH = 20
        val statusBannerX = panelX + 14

        // Destructures the status banner's background, accent colour and text in one pick.
        val (statusBg, statusBorder, statusText) = when (node.status) {
            RctProgressionStatus.DEFEATED -> Triple(-14796245, -13710223, "✓ DRESSEUR VAINCU")
            RctProgressionStatus.AVAILABLE -> Triple(-12700136, -932849, "⚔ OBJECTIF ACTUEL (Prêt)")
            RctProgressionStatus.LOCKED -> Triple(-14473421, -8418163, "🔒 VERROUILLÉ (Prérequis manquants)")
        }

        guiGraphics.fill(statusBannerX, curY, statusBannerX + statusBannerW, curY + statusBannerH, statusBg)
        guiGraphics.fill(statusBannerX, curY, statusBannerX + 3, curY + statusBannerH, statusBorder)
        guiGraphics.drawString(font, statusText, statusBannerX + 8, curY + 6, statusBorder, true)

        curY += statusBannerH + 10

        // --- CAP INDICATORS ---
        val maxPokeLevel = t.team.maxOfOrNull { it.level } ?: t.computedLevelCap
        val nextSuccessorCap = node.successorIds.mapNotNull { RctDataLoader.getTrainer(it)?.computedLevelCap }
            .filter { it > t.computedLevelCap }
            .minOrNull()

        val unlockedCapAfterWin = nextSuccessorCap ?: t.computedLevelCap
        val capBannerH = 44

        // Fond premium de la grille de métriques
        guiGraphics.fill(panelX + 14, curY, panelX + panelW - 14, curY + capBannerH, -14933456)
        guiGraphics.fill(panelX + 14, curY, panelX + 17, curY + capBannerH, getCapBadgeColor(t.computedLevelCap))
        guiGraphics.drawString(font, "CAP DE NIVEAU DU COMBAT", panelX + 22, curY + 4, -6247745, false)

        guiGraphics.drawString(font, "Cap combat : §eNv. ${t.computedLevelCap}§r", panelX + 22, curY + 16, -1, false)
        guiGraphics.drawString(font, "Max adverse : §bNv. $maxPokeLevel§r", panelX + 120, curY + 16, -1, false)

        // Only the wording changes once the trainer is defeated; the value is the same.
        val unlockText = if (node.status == RctProgressionStatus.DEFEATED) {
            "Cap débloqué : §aNv. $unlockedCapAfterWin§r §7(Déjà acquis)§r"
        } else {
            "Cap après victoire : §aNv. $unlockedCapAfterWin§r"
        }
        guiGraphics.drawString(font, unlockText, panelX + 22, curY + 28, -1, false)

        curY += capBannerH + 12

        // --- ITEM DU SAC FAVORI ---
        guiGraphics.drawString(font, "OBJET FAVORI DU DRESSEUR", panelX + 14, curY, -1, true)
        guiGraphics.fill(panelX + 14, curY + 10, panelX + panelW - 14, curY + 11, -14144196)
        curY += 15

        // A null or blank id skips the item box and shows "Aucun objet spécifique".
        val signatureItem = t.signatureItem
        if (!signatureItem.isNullOrBlank()) {
            // Any id that fails to parse becomes AIR, and any result equal to Items.AIR is treated
            // as missing, so EMPTY is used.
            val itemRes = ResourceLocation.tryParse(signatureItem)
            val itemObj = if (itemRes != null) BuiltInRegistries.ITEM.get(itemRes) else Items.AIR
            val itemStack = if (itemObj != Items.AIR) ItemStack(itemObj) else ItemStack.EMPTY

            val itemBoxSize = 24
            val itemBoxX = panelX + 14
            val itemBoxY = curY

            guiGraphics.fill(itemBoxX, itemBoxY, itemBoxX + itemBoxSize, itemBoxY + itemBoxSize, -15921388)
            guiGraphics.fill(itemBoxX, itemBoxY, itemBoxX + itemBoxSize, itemBoxY + 1, -14144196)

            if (!itemStack.isEmpty) {
                guiGraphics.renderItem(itemStack, itemBoxX + 4, itemBoxY + 4)
            } else {
                guiGraphics.drawString(font, "✦", itemBoxX + 8, itemBoxY + 7, -932849, false)
            }

            val itemTextX = itemBoxX + itemBoxSize + 8
            // Without a real item, the name is made from the id. For example,
            // "minecraft:iron_sword" becomes "Iron sword".
            val rawName = if (!itemStack.isEmpty) {
                itemStack.hoverName.string
            } else {
                val label = signatureItem.substringAfter(':').replace('_', ' ')
                if (label.isNotEmpty()) label.substring(0, 1).uppercase() + label.substring(1) else label
            }

            val truncItemName = font.plainSubstrByWidth(rawName, panelW - (itemBoxSize + 30))
            guiGraphics.drawString(font, truncItemName, itemTextX, curY + 2, -1, false)
            guiGraphics.drawString(font, "§7$signatureItem§r", itemTextX, curY + 13, -8418163, false)
            curY += itemBoxSize + 10
        } else {
            guiGraphics.drawString(font, "Aucun objet spécifique", panelX + 18, curY, -8418163, false)
            curY += 16
        }

        // --- BIOMES & SPAWN ---
        guiGraphics.drawString(font, "CONDITIONS D'APPARITION (SPAWN)", panelX + 14, curY, -1, true)
        guiGraphics.fill(panelX + 14, curY + 10, panelX + panelW - 14, curY + 11, -14144196)
        curY += 15

        // Spawn eligibility is derived here only from the status: any status other than LOCKED
        // counts as eligible.
        val canSpawnNow = node.status != RctProgressionStatus.LOCKED
        val spawnStatusText = if (canSpawnNow) "✓ Éligible à l'apparition" else "✗ Bloqué (Prérequis non satisfaits)"
        val spawnStatusColor = if (canSpawnNow) -13710223 else -1618884

        guiGraphics.drawString(font, spawnStatusText, panelX + 14, curY, spawnStatusColor, true)
        curY += 12

        // The factor is scaled by 100 and truncated. For example, 0.755 shows as "75%".
        val weightPct = (t.spawnWeightFactor * 100).toInt().toString() + "%"
        guiGraphics.drawString(font, "Poids de spawn : §f$weightPct§r", panelX + 14, curY, -6247745, false)
        curY += 12

        // Biomes Autorisés du dresseur
        guiGraphics.drawString(font, "§aBiomes autorisés :§r", panelX + 14, curY, -1, false)
        curY += 11
        // Every tag is shown with exactly one leading #, whether or not the stored value had one.
        val whiteText = if (t.biomeTagWhitelist.isNotEmpty()) {
            t.biomeTagWhitelist.joinToString(", ") { "#${it.removePrefix("#")}" }
        } else {
            "Tous les biomes autorisés"
        }
        // font.split wraps the text to the panel width minus 32, and each wrapped line moves the
        // cursor down 10 px.
        val whiteLines = font.split(Component.literal("§7$whiteText§r"), panelW - 32)
        whiteLines.forEach { line ->
            guiGraphics.drawString(font, line, panelX + 18, curY, -3355444, false)
            curY += 10
        }
        curY += 3

        // Biomes Interdits
        if (t.biomeTagBlacklist.isNotEmpty()) {
            guiGraphics.drawString(font, "§cBiomes interdits :§r", panelX + 14, curY, -1, false)
            curY += 11
            val blackText = t.biomeTagBlacklist.joinToString(", ") { "#${it.removePrefix("#")}" }
            val blackLines = font.split(Component.literal("§8$blackText§r"), panelW - 32)
            blackLines.forEach { line ->
                guiGraphics.drawString(font, line, panelX + 18, curY, -6710887, false)
                curY += 10
            }
            curY += 3
        }

        // Prérequis de Trainer spécifiques par groupe (AND-of-OR sets)
        if (t.requiredDefeats.isNotEmpty()) {
            guiGraphics.drawString(font, "Dresseurs préalables requis :", panelX + 14, curY, -932849, false)
            curY += 11
            t.requiredDefeats.forEach { group ->
                val anyBeaten = group.any { RctProgressionService.isTrainerDefeated(it) }
                val prefix = if (anyBeaten) "§a✓ " else "§c✗ "
                val names = group.joinToString(" §7ou§r ") { reqId ->
                    val reqTrainer = RctDataLoader.getTrainer(reqId)
                    val isBeaten = RctProgressionService.isTrainerDefeated(reqId)
                    val color = if (isBeaten) "§a" else "§c"
                    val name = reqTrainer?.name ?: reqId
                    "$color$name§r"
                }
                val line = "$prefix$names"
                // Lines are cut to the panel width rather than wrapped, so long groups lose their
                // tail.
                val truncLine = font.plainSubstrByWidth(line, panelW - 32)
                guiGraphics.drawString(font, truncLine, panelX + 18, curY, -1, false)
                curY += 11
            }
        }

        // --- EQUIPE DU COMBAT ---
        curY += 8
        val teamTitle = "ÉQUIPE ADVERSE (${t.team.size} Pokémon)"
        guiGraphics.drawString(font, teamTitle, panelX + 14, curY, -1, true)
        guiGraphics.fill(panelX + 14, curY + 10, panelX + panelW - 14, curY + 11, -14144196)
        curY += 16

        // Each team member takes a 46 px card plus a 5 px gap.
        t.team.forEach { pokemon ->
            val cardH = 46
            val cardW = panelW - 28
            val cardX = panelX + 14

            // Cadre de la carte Pokémon
            guiGraphics.fill(cardX, curY, cardX + cardW, curY + cardH, -15197146)
            guiGraphics.fill(cardX, curY, cardX + cardW, curY + 1, -14407112)
            guiGraphics.fill(cardX, curY, cardX + 1, curY + cardH, -14407112)

            // The stack comes from the per-screen cache, so an item is not rebuilt on every frame.
            val stack = getPokemonStack(pokemon.species, pokemon.aspects, pokemon.shiny)
            val spriteBoxSize = 34
            val spriteX = cardX + 5
            val spriteY = curY + 6

            guiGraphics.fill(spriteX, spriteY, spriteX + spriteBoxSize, spriteY + spriteBoxSize, -15921388)
            if (!stack.isEmpty) {
                guiGraphics.renderItem(stack, spriteX + 9, spriteY + 9)
            } else {
                guiGraphics.drawString(font, "●", spriteX + 13, spriteY + 13, -7829368, false)
            }

            // First tries the name after the namespace colon, then the full string parsed as a
            // resource id.
            val cleanSpecies = pokemon.species.substringAfter(':').lowercase()
            val cobbleSpecies = PokemonSpecies.getByName(cleanSpecies)
                ?: ResourceLocation.tryParse(pokemon.species.lowercase())?.let {
                    PokemonSpecies.getByIdentifier(it)
                }

            // Without a known species, the label is made from the raw id, capitalised.
            val translatedName = cobbleSpecies?.translatedName?.string ?: run {
                val label = pokemon.species.substringAfter(':').replace('_', ' ')
                if (label.isNotEmpty()) label.substring(0, 1).uppercase() + label.substring(1) else label
            }

            // A nickname is shown first, with the species name in parentheses.
            val pokeDisplayName = if (!pokemon.nickname.isNullOrBlank()) {
                "${pokemon.nickname} ($translatedName)"
            } else {
                translatedName
            }

            val infoX = spriteX + spriteBoxSize + 8
            val truncName = font.plainSubstrByWidth(pokeDisplayName, cardW - (spriteBoxSize + 16))
            guiGraphics.drawString(font, truncName, infoX, curY + 5, -1, false)

            val lvlText = "Nv. ${pokemon.level}"
            guiGraphics.drawString(font, lvlText, infoX, curY + 18, -13710223, false)
            // Type badges flow to the right after the level text, with 4 px between badges.
            var typeBadgeX = infoX + font.width(lvlText) + 8

            // Types come from the species' standard form, not from the member's aspects.
            val primType = cobbleSpecies?.standardForm?.primaryType
            if (primType != null) {
                val tName = primType.displayName.string.uppercase()
                val tColor = CobblemonOverlayManager.getElementColor(primType.name)
                val badgeW = font.width(tName) + 6
                guiGraphics.fill(typeBadgeX, curY + 17, typeBadgeX + badgeW, curY + 27, tColor)
                guiGraphics.drawString(font, tName, typeBadgeX + 3, curY + 18, -1, false)
                typeBadgeX += badgeW + 4
            }

            // The secondary badge is last in the row, so the cursor is not advanced after it.
            val secType = cobbleSpecies?.standardForm?.secondaryType
            if (secType != null) {
                val tName = secType.displayName.string.uppercase()
                val tColor = CobblemonOverlayManager.getElementColor(secType.name)
                val badgeW = font.width(tName) + 6
                guiGraphics.fill(typeBadgeX, curY + 17, typeBadgeX + badgeW, curY + 27, tColor)
                guiGraphics.drawString(font, tName, typeBadgeX + 3, curY + 18, -1, false)
            }

            // Ability and held item are shown without their namespace, with underscores turned
            // into spaces; the item gets an @ prefix.
            val detailParts = mutableListOf<String>()
            pokemon.ability?.let { detailParts.add(it.substringAfter(':').replace('_', ' ')) }
            pokemon.heldItem?.let { detailParts.add("@${it.substringAfter(':').replace('_', ' ')}") }

            // The line is omitted when the member has neither an ability nor a held item.
            val subText = detailParts.joinToString(" | ")
            if (subText.isNotBlank()) {
                val truncSub = font.plainSubstrByWidth(subText, cardW - (spriteBoxSize + 16))
                guiGraphics.drawString(font, truncSub, infoX, curY + 31, -8418163, false)
            }

            curY += cardH + 5
        }

        // --- SAC D'OBJETS ---
        if (t.bag.isNotEmpty()) {
            curY += 8
            guiGraphics.drawString(font, "OBJETS EN SAC", panelX + 14, curY, -1, true)
            guiGraphics.fill(panelX + 14, curY + 10, panelX + panelW - 14, curY + 11, -14144196)
            curY += 16

            t.bag.forEach { item ->
                val label = item.item.substringAfter(':').replace('_', ' ')
                val itemName = if (label.isNotEmpty()) label.substring(0, 1).uppercase() + label.substring(1) else label
                guiGraphics.drawString(font, "• $itemName x${item.quantity}", panelX + 18, curY, -4340793, false)
                curY += 12
            }
        }

        // 20 px of bottom padding so the last line can scroll clear of the edge.
        curY += 20
        // curY already includes -detailScrollOffset, so adding the offset back gives the
        // unscrolled content bottom. For example, contentY 56, contentH 400, offset 0 and final
        // curY 656 give 656 - 56 - 400 = 200 px of scroll.
        maxDetailScroll = Math.max(0.0, curY.toDouble() - contentY + detailScrollOffset - contentH)
        // The close button is drawn after the clip is removed, so it stays fixed while the content
        // scrolls.
        guiGraphics.disableScissor()

        // --- Bouton de fermeture du tiroir flottant (X) ---
        val closeDrawerBtnX = panelX + panelW - 24
        val closeDrawerBtnY = panelY + 8
        guiGraphics.fill(closeDrawerBtnX, closeDrawerBtnY, closeDrawerBtnX + 16, closeDrawerBtnY + 16, -14539212)
        guiGraphics.drawCenteredString(font, "✕", closeDrawerBtnX + 8, closeDrawerBtnY + 4, -1)
    }

    /**
     * The key joins species, aspects and the shiny flag. EMPTY results are cached too, so an
     * unknown species or a failed build is not retried for the life of the screen.
     */
    private fun getPokemonStack(speciesName: String, aspects: List<String>, shiny: Boolean): ItemStack {
        val cacheKey = "$speciesName#${aspects.joinToString(",")}#$shiny"
        return pokeItemCache.computeIfAbsent(cacheKey) {
            try {
                // Nettoyer le préfixe Cobblemon
                val cleanName = speciesName.substringAfter(':').lowercase()
                // An unknown name returns EMPTY from the lambda, and that EMPTY is what gets
                // cached.
                val species = PokemonSpecies.getByName(cleanName) ?: return@computeIfAbsent ItemStack.EMPTY
                // Copies the aspects into a mutable set so "shiny" can be added without changing
                // the caller's list.
                val aspectSet = aspects.toMutableSet()
                if (shiny) aspectSet.add("shiny")
                PokemonItem.from(species, aspectSet, 1)
            } catch (e: Throwable) {
                ItemStack.EMPTY
            }
        }
    }

    /**
     * Click order: the drawer area first, then cards on the canvas, then starting a canvas drag,
     * and anything else goes to the widgets.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val headerH = 46
        val footerH = 22
        val canvasW = if (isDetailDrawerOpen) width - 240 else width

        // 1. Clic sur le bouton de fermeture du tiroir latéral droit
        if (isDetailDrawerOpen && mouseX >= width - 240 && mouseY >= headerH) {
            val closeBtnX = width - 24
            val closeBtnY = headerH + 8
            if (mouseX in closeBtnX.toDouble()..(closeBtnX + 16).toDouble() &&
                mouseY in closeBtnY.toDouble()..(closeBtnY + 16).toDouble()) {
                isDetailDrawerOpen = false
                Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            return true
        }

        // 2. Clic de sélection sur une tuile de Trainer
        if (mouseX in 0.0..canvasW.toDouble() && mouseY in headerH.toDouble()..(height - footerH).toDouble()) {
            val worldMouseX = (mouseX - panX) / zoom
            val worldMouseY = (mouseY - panY) / zoom

            graph?.nodes?.forEach { node ->
                if (worldMouseX in node.x..(node.x + node.width) &&
                    worldMouseY in node.y..(node.y + node.height)) {
                    selectedNode = node
                    isDetailDrawerOpen = true
                    detailScrollOffset = 0.0
                    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                    return true
                }
            }

            // 3. Initiation du déplacement de vue (Drag canvas)
            if (button == 0 || button == 2) {
                isDraggingCanvas = true
                dragStartMouseX = mouseX
                dragStartMouseY = mouseY
                dragStartPanX = panX
                dragStartPanY = panY
                return true
            }
        }

        // Reached for clicks in the header or footer, so the toolbar widgets get their clicks.
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * The pan is the start pan plus the total mouse movement since the press; dragX and dragY are
     * not used.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (isDraggingCanvas) {
            panX = dragStartPanX + (mouseX - dragStartMouseX)
            panY = dragStartPanY + (mouseY - dragStartMouseY)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * Any button release ends a drag, whichever button started it.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        isDraggingCanvas = false
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * Scrolling over the drawer scrolls its content; scrolling elsewhere between header and footer
     * zooms around the cursor.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        val headerH = 46
        val footerH = 22

        if (isDetailDrawerOpen && mouseX >= width - 240) {
            // Each notch moves 18 px, and scrolling up (positive scrollY) lowers the offset. The
            // clamp uses the limit measured on the last frame.
            detailScrollOffset = (detailScrollOffset - scrollY * 18.0).coerceIn(0.0, maxDetailScroll)
            return true
        }

        // Only the vertical band is checked here; the drawer case has already been handled above.
        if (mouseY in headerH.toDouble()..(height - footerH).toDouble()) {
            // Any scrollY that is not positive, including 0, zooms out by 0.85.
            val factor = if (scrollY > 0.0) 1.15 else 0.85
            zoomAt(mouseX, mouseY, factor)
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    /**
     * With no parent screen, this passes null to setScreen.
     */
    override fun onClose() {
        minecraft?.setScreen(parentScreen)
    }
}

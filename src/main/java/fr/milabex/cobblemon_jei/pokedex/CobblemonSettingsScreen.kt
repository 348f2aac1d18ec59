/*
 * Builds a three-tab settings and diagnostics panel that opens on top of an optional parent
 * screen. init() lays out the tab bar, a return button and the widgets of the active tab. Each
 * button callback changes shared config or screen state, then calls init() again so every label is
 * rebuilt from the new values. render() redraws the panel each frame, lets the base class draw the
 * widgets, then paints the active tab's text from live state read from CobblemonModConfig,
 * GlobalScanService, ChunkBiomeTagCache and other singletons. init() and render() compute the
 * panel geometry with the same formulas, so the two must change together.
 */
package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies

import fr.milabex.cobblemon_jei.application.scan.GlobalScanService
import fr.milabex.cobblemon_jei.config.CobblemonModConfig
import fr.milabex.cobblemon_jei.data.repository.PokemonDataRepository
import fr.milabex.cobblemon_jei.domain.session.WorldSessionManager
import fr.milabex.cobblemon_jei.infrastructure.persistence.DiskChunkCacheStorage
import fr.milabex.cobblemon_jei.journeymap.ChunkBiomeTagCache
import fr.milabex.cobblemon_jei.journeymap.CobblemonJourneyMapPlugin

import kotlin.math.min

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.level.Level

/**
 * Écran principal de configuration et d'informations du mod.
 * Affiche les options de notification, le radar d'IVs, les statistiques, et l'avancement du scan.
 */
class CobblemonSettingsScreen(private val parentScreen: Screen? = null) : Screen(Component.literal("Paramètres & Diagnostic Cobblemon JEI")) {
    
    // Onglets du panneau de configuration
    enum class SettingsTab(val label: String, val icon: String) {
        /**
         * Enum order sets the tab buttons from left to right, and each button's text is the icon,
         * a space and the label.
         */
        OPTIONS("Options & Radar", "⚙"),
        GLOBAL_SCAN("Cartographie & Scan", "🌍"),
        INFO("Informations & Statut", "ℹ")
    }
    
    /**
     * Selects both which widgets init() builds and which text render() draws. Each new instance of
     * the screen starts on OPTIONS.
     */
    private var currentTab: SettingsTab = SettingsTab.OPTIONS
    /**
     * Belongs to this screen instance, so the deep-scan choice is not stored in config and goes
     * back to true whenever a new settings screen is created. It is read only when the scan button
     * is pressed.
     */
    private var forceDeepScan = true

    override fun init() {
        super.init()
        // init() is re-entered from the button callbacks. Without clearing first, each click would
        // stack another copy of every widget.
        clearWidgets()
        
        // The panel is capped at 560x360 and otherwise keeps a margin: for a 400x300 GUI it
        // becomes 376x268 placed at (12, 16). render() repeats these four formulas and relies on
        // the same results to put its text beside the widgets.
        val modalW = min(560, width - 24)
        val modalH = min(360, height - 32)
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2
        
        val tabY = modalY + 28
        // The three tabs split the width minus 8 px on each side. With modalW 376 each slot is 120
        // px wide and each button 118 px, which leaves a 2 px gap between them.
        val tabW = (modalW - 16) / 3
        val tabH = 20
        
        // Boutons d'onglets
        SettingsTab.entries.forEachIndexed { index, tab ->
            val tabX = modalX + 8 + index * tabW
            val label = "${tab.icon} ${tab.label}"
            
            val btn = Button.builder(Component.literal(label)) {
                currentTab = tab
                // The rebuild swaps the content widgets for those of the selected tab, and the
                // click sound plays after it.
                init()
                // Jouer un petit son de clic UI
                minecraft?.soundManager?.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
            }.bounds(tabX, tabY, tabW - 2, tabH).build()
            
            addRenderableWidget(btn)
        }
        
        // Bouton de retour / Fermer
        val returnBtnW = 100
        val returnBtnH = 20
        // Centres the 100 px button: with modalX 12 and modalW 376 it sits at x 150, with its
        // bottom 8 px above the panel's bottom edge.
        val returnBtnX = modalX + (modalW - returnBtnW) / 2
        val returnBtnY = modalY + modalH - returnBtnH - 8
        
        val returnBtn = Button.builder(Component.literal("⬅ Retour")) {
            onClose()
        }.bounds(returnBtnX, returnBtnY, returnBtnW, returnBtnH).build()
        addRenderableWidget(returnBtn)
        
        // Works out to modalY + 56. render() hardcodes modalY + 28 + 20 + 8 for the same value, so
        // a change to the tab height or spacing must be made in both places.
        val contentY = tabY + tabH + 8
        
        // Initialisation des boutons/inputs suivant l'onglet actif
        when (currentTab) {
            SettingsTab.OPTIONS -> initOptionsWidgets(modalX, contentY, modalW)
            SettingsTab.GLOBAL_SCAN -> initScanWidgets(modalX, contentY, modalW)
            SettingsTab.INFO -> initInfoWidgets(modalX, contentY, modalW)
        }
    }
    
    private fun initOptionsWidgets(modalX: Int, contentY: Int, modalW: Int) {
        val rowH = 24
        var y = contentY + 4
        val btnW = 90
        val btnH = 18
        // All option buttons share a right-aligned column 16 px inside the panel edge. Rows are 24
        // px apart from contentY + 4, which lines them up with the eight label rows that
        // renderOptions draws, so the button order must match that label list.
        val btnX = modalX + modalW - btnW - 16
        
        // 1. Activer notifications HUD
        addRenderableWidget(Button.builder(
            Component.literal(if (CobblemonModConfig.hudNotificationsEnabled) "§aACTIVÉ" else "§7DÉSACTIVÉ")
        ) {
            // The two HUD toggles call PokemonTrackingManager.saveConfig() after flipping; the
            // glow, particle, hidden-ability, IV and size buttons below make no such call here.
            CobblemonModConfig.hudNotificationsEnabled = !CobblemonModConfig.hudNotificationsEnabled
            PokemonTrackingManager.saveConfig()
            init()
        }.bounds(btnX, y, btnW, btnH).build())
        
        y += rowH
        
        // 2. Activer sons HUD
        addRenderableWidget(Button.builder(
            Component.literal(if (CobblemonModConfig.hudSoundEnabled) "§aACTIVÉ" else "§7DÉSACTIVÉ")
        ) {
            CobblemonModConfig.hudSoundEnabled = !CobblemonModConfig.hudSoundEnabled
            PokemonTrackingManager.saveConfig()
            init()
        }.bounds(btnX, y, btnW, btnH).build())
        
        y += rowH
        
        // 3. Activer surbrillance In-World
        addRenderableWidget(Button.builder(
            Component.literal(if (CobblemonModConfig.inWorldGlowing) "§aACTIVÉ" else "§7DÉSACTIVÉ")
        ) {
            CobblemonModConfig.inWorldGlowing = !CobblemonModConfig.inWorldGlowing
            init()
        }.bounds(btnX, y, btnW, btnH).build())
        
        y += rowH
        
        // 4. Activer Particules In-World
        addRenderableWidget(Button.builder(
            Component.literal(if (CobblemonModConfig.inWorldParticles) "§aACTIVÉ" else "§7DÉSACTIVÉ")
        ) {
            CobblemonModConfig.inWorldParticles = !CobblemonModConfig.inWorldParticles
            init()
        }.bounds(btnX, y, btnW, btnH).build())
        
        y += rowH
        
        // 5. Filtre Talent Caché
        addRenderableWidget(Button.builder(
            Component.literal(if (CobblemonModConfig.filterOnlyHiddenAbility) "§dOUI" else "§7NON")
        ) {
            CobblemonModConfig.filterOnlyHiddenAbility = !CobblemonModConfig.filterOnlyHiddenAbility
            init()
        }.bounds(btnX, y, btnW, btnH).build())
        
        y += rowH
        
        // 6. Filtre IVs minimum
        val ivText = when (val v = CobblemonModConfig.filterMinPerfectIvs) {
            0 -> "Tous"
            6 -> "6 IVs (Parfait)"
            else -> "$v+ IVs"
        }
        addRenderableWidget(Button.builder(
            Component.literal(ivText)
        ) {
            // Each click adds one and wraps modulo 7, so the threshold cycles 0, 1, …, 6 and back
            // to 0. A stored value above 6 comes back into range after one click, e.g. 9 becomes
            // 3.
            CobblemonModConfig.filterMinPerfectIvs = (CobblemonModConfig.filterMinPerfectIvs + 1) % 7
            init()
        }.bounds(btnX, y, btnW, btnH).build())
        
        y += rowH
        
        // 7. Filtre de Taille
        val sizeText = when (CobblemonModConfig.filterSize) {
            SizeFilter.ANY -> "Toutes"
            SizeFilter.RARE_ONLY -> "Rares"
            SizeFilter.ONLY_MICROSCOPIC -> "Micro"
            SizeFilter.ONLY_GIGANTIC -> "Géant"
        }
        addRenderableWidget(Button.builder(
            Component.literal(sizeText)
        ) {
            // next() belongs to SizeFilter. The when above is used as an expression with one
            // branch per constant, so adding a constant to SizeFilter requires adding a label here
            // too.
            CobblemonModConfig.filterSize = CobblemonModConfig.filterSize.next()
            init()
        }.bounds(btnX, y, btnW, btnH).build())
        
        y += rowH
        
        // 8. Bouton de suppression de la watchlist
        val clearBtn = Button.builder(Component.literal("🗑 Vider")) {
            // The watchlist count in renderOptions is read every frame, so it updates at once.
            // Passing true to displayClientMessage shows the message above the hotbar instead of
            // in chat.
            PokemonTrackingManager.clearWatchlist()
            minecraft?.player?.displayClientMessage(Component.literal("§eWatchlist vidée."), true)
            init()
        }.bounds(btnX, y, btnW, btnH).build()
        clearBtn.tooltip = Tooltip.create(Component.literal("Retire tous les Pokémon de la liste personnalisée"))
        addRenderableWidget(clearBtn)
    }
    
    /**
     * Every scan-tab widget is centred horizontally. The deep-scan toggle sits at contentY + 76,
     * the main action button at contentY + 110, and the cache wipe button 32 px below that.
     */
    private fun initScanWidgets(modalX: Int, contentY: Int, modalW: Int) {
        val actionBtnW = 200
        val actionBtnH = 22
        val actionBtnX = modalX + (modalW - actionBtnW) / 2
        var y = contentY + 110
        
        // Toggle Force Deep Scan
        val deepBtnW = 160
        val deepBtnX = modalX + (modalW - deepBtnW) / 2
        val deepBtn = Button.builder(
            Component.literal(if (forceDeepScan) "§a✔ Scan approfondi" else "§7✕ Scan incrémental")
        ) {
            forceDeepScan = !forceDeepScan
            init()
        }.bounds(deepBtnX, contentY + 76, deepBtnW, 18).build()
        deepBtn.tooltip = Tooltip.create(Component.literal("Si activé, force l'analyse intégrale de tous les fichiers de région sur disque."))
        addRenderableWidget(deepBtn)
        
        // isScanning is read only when init() runs. The choice between the cancel and start
        // buttons therefore reflects the state at the last rebuild (tab switch, toggle or button
        // press) and does not change by itself when a scan ends.
        if (GlobalScanService.isScanning) {
            // Bouton d'annulation
            val cancelBtn = Button.builder(Component.literal("✕ Interrompre le Scan")) {
                GlobalScanService.cancelScan()
                init()
            }.bounds(actionBtnX, y, actionBtnW, actionBtnH).build()
            addRenderableWidget(cancelBtn)
        } else {
            // Bouton de démarrage
            val scanBtn = Button.builder(Component.literal("🔄 Lancer un Scan Global")) {
                // Passes the current deep-scan choice and two empty lambdas as callbacks. The
                // immediate init() lets the cancel button appear if startScan has already set
                // isScanning.
                GlobalScanService.startScan(forceDeepScan, {}, {})
                init()
            }.bounds(actionBtnX, y, actionBtnW, actionBtnH).build()
            scanBtn.tooltip = Tooltip.create(Component.literal("Scanne l'ensemble des chunks explorés pour mettre à jour la base de biomes et sous-sols."))
            addRenderableWidget(scanBtn)
            
            y += actionBtnH + 10
            
            // Bouton pour effacer le cache de scan in-memory
            val wipeBtnW = 160
            val wipeBtnX = modalX + (modalW - wipeBtnW) / 2
            val wipeBtn = Button.builder(Component.literal("🗑 Vider le cache mémoire")) {
                // This button is built only while no scan is running, so the cache cannot be
                // cleared from this screen in the middle of a scan.
                GlobalScanService.clearCache()
                minecraft?.player?.displayClientMessage(Component.literal("§6Cache de biomes réinitialisé."), true)
                init()
            }.bounds(wipeBtnX, y, wipeBtnW, 18).build()
            wipeBtn.tooltip = Tooltip.create(Component.literal("Efface les données de biomes en mémoire pour forcer une réévaluation propre."))
            addRenderableWidget(wipeBtn)
        }
    }
    
    private fun initInfoWidgets(modalX: Int, contentY: Int, modalW: Int) {
        // Aucun widget interactif dans l'onglet d'informations. Les données s'affichent dans le rendu.
    }

    /**
     * Returning false keeps the game running behind the screen in single-player instead of pausing
     * it.
     */
    override fun isPauseScreen(): Boolean = false

    /**
     * Left empty because render() paints its own full-screen backdrop; otherwise super.render
     * would draw the default background over the panel.
     */
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Pas de fond par défaut : le fond est dessiné dans render
    }

    /**
     * Order matters here. The backdrop, panel, borders and title bar are filled first,
     * super.render then draws the widgets on top, and the title, version text and tab content come
     * last so nothing covers them.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // Fond semi-transparent global
        guiGraphics.fill(0, 0, width, height, 0xF00E121B.toInt())
        
        val modalW = min(560, width - 24)
        val modalH = min(360, height - 32)
        val modalX = (width - modalW) / 2
        val modalY = (height - modalH) / 2
        
        // Fond de la fenêtre
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + modalH, 0xFF141724.toInt())
        
        // Bordures
        val edgeColor = 0xFF353D52.toInt()
        // These four one-pixel fills form a frame just outside the panel rectangle: top, bottom,
        // left and right edges.
        guiGraphics.fill(modalX - 1, modalY - 1, modalX + modalW + 1, modalY, edgeColor)
        guiGraphics.fill(modalX - 1, modalY + modalH, modalX + modalW + 1, modalY + modalH + 1, edgeColor)
        guiGraphics.fill(modalX - 1, modalY, modalX, modalY + modalH, edgeColor)
        guiGraphics.fill(modalX + modalW, modalY, modalX + modalW + 1, modalY + modalH, edgeColor)
        
        // Barre de titre de la modale
        guiGraphics.fill(modalX, modalY, modalX + modalW, modalY + 24, 0xFF1B2030.toInt())
        // A one-pixel separator at the bottom of the 24 px title bar. The tab buttons start 4 px
        // below it, at modalY + 28.
        guiGraphics.fill(modalX, modalY + 23, modalX + modalW, modalY + 24, 0xFF2B334C.toInt())
        
        super.render(guiGraphics, mouseX, mouseY, partialTick)
        
        // Rendu du titre
        guiGraphics.drawString(font, "§6§lPARAMÈTRES & DIAGNOSTIC DU MOD§r", modalX + 10, modalY + 8, 0xFFFFAA00.toInt(), false)
        
        val verText = "§7Cobblemon & JourneyMap • v1.6.1"
        val verW = font.width(verText)
        // Right-aligned by measuring the string, so it ends 10 px from the panel's right edge.
        guiGraphics.drawString(font, verText, modalX + modalW - verW - 10, modalY + 8, 0xFFAAAAAA.toInt(), false)
        
        // Must equal the contentY computed in init() (tabY + tabH + 8) so the text lines up with
        // the widgets.
        val contentY = modalY + 28 + 20 + 8
        
        // Rendu du contenu suivant l'onglet sélectionné
        when (currentTab) {
            SettingsTab.OPTIONS -> renderOptions(guiGraphics, modalX, contentY, modalW)
            SettingsTab.GLOBAL_SCAN -> renderScan(guiGraphics, modalX, contentY, modalW)
            SettingsTab.INFO -> renderInfo(guiGraphics, modalX, contentY, modalW)
        }
    }

    private fun renderOptions(guiGraphics: GuiGraphics, modalX: Int, contentY: Int, modalW: Int) {
        val rowH = 24
        var y = contentY + 8
        
        // Eight rows, one for each option widget, in the same order as initOptionsWidgets. The
        // last description reads the watchlist size every frame, so it follows additions and
        // removals without a rebuild.
        val labels = listOf(
            "Bandeau HUD de capture & scan" to "Affiche la notification dynamique en haut de l'écran",
            "Effets sonores du bandeau HUD" to "Joue le jingle Pokédex lors des captures et scans",
            "Surbrillance in-world des cibles" to "Entoure les Pokémon ciblés d'un halo lumineux lumineux",
            "Particules in-world autour des cibles" to "Fait scintiller les Pokémon recherchés dans le monde",
            "Radar : Talents Cachés uniquement" to "Filtre uniquement les spécimens avec leur talent rare",
            "Radar : Seuil minimum d'IVs parfaits" to "Cible les Pokémon ayant au moins X statistiques à 31",
            "Radar : Filtre de taille Cobblemon" to "Recherche spécifiquement les tailles rares, micro ou géant",
            "Liste personnalisée (Watchlist)" to "${PokemonTrackingManager.customWatchlist.size} espèces actuellement enregistrées"
        )
        
        for ((title, desc) in labels) {
            // The title starts 2 px below the top of the matching 18 px button and the description
            // 10 px lower, so both lines sit beside it.
            guiGraphics.drawString(font, "§f$title", modalX + 14, y - 2, 0xFFFFFFFF.toInt(), false)
            guiGraphics.drawString(font, "§8$desc", modalX + 14, y + 8, 0xFF888888.toInt(), false)
            y += rowH
        }
    }

    private fun renderScan(guiGraphics: GuiGraphics, modalX: Int, contentY: Int, modalW: Int) {
        var y = contentY + 6
        
        // Texte explicatif
        guiGraphics.drawString(font, "§e§lCartographie & Analyse des Fichiers Régions§r", modalX + 14, y, 0xFFFFAA00.toInt(), false)
        y += 14
        guiGraphics.drawString(font, "§7Scanne les fichiers de régions Anvil (.mca) et caches JourneyMap pour", modalX + 14, y, 0xFFCCCCCC.toInt(), false)
        y += 10
        guiGraphics.drawString(font, "§7répertorier les biomes de surface et les cavités (Lush Caves, Deep Dark...).", modalX + 14, y, 0xFFCCCCCC.toInt(), false)
        y += 20
        
        // Informations sur l'état du cache
        val dim = minecraft?.level?.dimension() ?: Level.OVERWORLD
        // Counts the surface chunk profiles of the current dimension; when no level is loaded, the
        // overworld is used.
        val surfaceChunks = ChunkBiomeTagCache.getChunkProfilesForDimension(dim).size
        val subProfiles = ChunkBiomeTagCache.getAllSubterraneanProfiles(dim)
        // Subterranean profiles come as a map of lists, so the count shown is the sum of all list
        // sizes; lists of 3 and 5 give 8.
        val subCount = subProfiles.values.fold(0) { acc, list -> acc + list.size }
        
        // Boîte de statut
        val statusBoxX = modalX + 14
        val statusBoxW = modalW - 28
        val statusBoxH = 68
        guiGraphics.fill(statusBoxX, y, statusBoxX + statusBoxW, y + statusBoxH, 0xFF1B2230.toInt())
        guiGraphics.fill(statusBoxX, y, statusBoxX + statusBoxW, y + 1, 0xFF2C394F.toInt())
        guiGraphics.fill(statusBoxX, y + statusBoxH - 1, statusBoxX + statusBoxW, y + statusBoxH, 0xFF2C394F.toInt())
        guiGraphics.fill(statusBoxX, y, statusBoxX + 1, y + statusBoxH, 0xFF2C394F.toInt())
        guiGraphics.fill(statusBoxX + statusBoxW - 1, y, statusBoxX + statusBoxW, y + statusBoxH, 0xFF2C394F.toInt())
        
        guiGraphics.drawString(font, "§b📍 Dimension : §f${dim.location()}", statusBoxX + 8, y + 6, 0xFFFFFFFF.toInt(), false)
        guiGraphics.drawString(font, "§a✔ Chunks surface en mémoire : §f$surfaceChunks", statusBoxX + 8, y + 18, 0xFFFFFFFF.toInt(), false)
        guiGraphics.drawString(font, "§6⛏ Chunks sous-sol (Lush, Deep Dark) : §f$subCount", statusBoxX + 8, y + 30, 0xFFFFFFFF.toInt(), false)
        
        // Statut du scan
        val scanMsg = "§7Statut : §e${GlobalScanService.statusMessage}"
        guiGraphics.drawString(font, scanMsg, statusBoxX + 8, y + 46, 0xFFFFAA00.toInt(), false)
        
        // Barre de progression du scan
        if (GlobalScanService.isScanning || GlobalScanService.progressPercent > 0) {
            // The bar stays visible after a scan ends as long as progressPercent is above zero.
            // The filled width is barW scaled by the percentage and clamped to the bar: with barW
            // 348, 50% fills 174 px and any value over 100 fills exactly 348.
            val barY = y + statusBoxH + 8
            val barH = 10
            val barW = statusBoxW
            
            // Fond de la barre
            guiGraphics.fill(statusBoxX, barY, statusBoxX + barW, barY + barH, 0xFF10141D.toInt())
            
            // Zone remplie
            val filledW = (barW * (GlobalScanService.progressPercent / 100.0)).toInt().coerceIn(0, barW)
            guiGraphics.fill(statusBoxX, barY, statusBoxX + filledW, barY + barH, 0xFF2ECC71.toInt())
            
            // Pourcentage sur la barre
            guiGraphics.drawCenteredString(font, "${GlobalScanService.progressPercent}%", statusBoxX + barW / 2, barY + 1, 0xFFFFFFFF.toInt())
        }
    }

    private fun renderInfo(guiGraphics: GuiGraphics, modalX: Int, contentY: Int, modalW: Int) {
        var y = contentY + 6
        val dim = minecraft?.level?.dimension() ?: Level.OVERWORLD
        // When no session is active, the world id is resolved from the current world. The same id
        // and dimension select the disk cache file listed below.
        val worldId = WorldSessionManager.activeSessionId ?: WorldSessionManager.resolveCurrentWorldId()
        
        val stats = PokemonTrackerService.getStats()
        val snapshot = PokemonDataRepository.snapshot
        val jmConnected = CobblemonJourneyMapPlugin.clientApi != null
        
        // The file is only queried for its name, existence and length; nothing is created here.
        val cacheFile = DiskChunkCacheStorage.getCacheFile(worldId, dim)
        
        // Rebuilt every frame, so the species counts, Pokédex progress and cache size are live.
        // The size uses integer division by 1024: a 1536-byte file reads as 1 Ko, and anything
        // under 1024 bytes reads as 0 Ko.
        val infoItems = listOf(
            "Identifiant du Mod" to "cobblemon_jei",
            "Version" to "1.6.1 (Minecraft 1.21.1)",
            "Auteur" to "DevAuteur",
            "Intégration JourneyMap" to (if (jmConnected) "§aConnectée (API v2 active)" else "§cNon détectée"),
            "Monde / Session active" to "§e$worldId",
            "Dimension courante" to dim.location().toString(),
            "Espèces Cobblemon chargées" to "${PokemonSpecies.getSpecies().size} espèces (${snapshot.allSpawns.size} règles de spawn)",
            "Progression Pokédex" to "§a${stats.caughtCount} capturés§7 / §e${stats.encounteredCount} vus§7 sur §f${stats.totalSpecies}",
            "Fichier de cache disque" to "${cacheFile.name} (${if (cacheFile.exists()) "${cacheFile.length() / 1024} Ko" else "non créé"})"
        )
        
        // Labels go in a column at x + 16 and values at a fixed x + 175, one row every 18 px.
        for ((label, value) in infoItems) {
            guiGraphics.drawString(font, "§6• $label :", modalX + 16, y, 0xFFFFAA00.toInt(), false)
            guiGraphics.drawString(font, "§f$value", modalX + 175, y, 0xFFFFFFFF.toInt(), false)
            y += 18
        }
    }

    /**
     * Goes back to the screen given at construction. With no parent, setScreen(null) closes the
     * GUI and returns to the game.
     */
    override fun onClose() {
        this.minecraft?.setScreen(parentScreen)
    }
}

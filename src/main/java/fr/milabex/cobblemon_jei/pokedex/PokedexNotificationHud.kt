package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.CobblemonSounds
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.application.progression.ProgressionService
import fr.milabex.cobblemon_jei.config.CobblemonModConfig
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * Overlay HUD : affiche une notification animée dès qu'un Pokémon est capturé ou scanné,
 * et joue un son Cobblemon si le son est activé dans la configuration.
 */
object PokedexNotificationHud {
    private val logger = LoggerFactory.getLogger("CobblemonJEI/NotificationHud")
    private data class ActiveNotification(
        val type: NotificationType,
        val species: Species,
        val form: FormData?,
        val shiny: Boolean,
        val stack: ItemStack,
        val stats: PokedexTrackerStats,
        val startTime: Long,
        val durationMs: Long = 5500L
    )

    private var currentNotification: ActiveNotification? = null

    // Dédoublonnage avec cooldown de 3.5 secondes (évite les doublons de l'event post-capture vs data-changed)
    private val recentNotifications = mutableMapOf<String, Long>()

    // Miroir local de la connaissance Pokédex du client pour détecter les nouvelles captures/scans
    private var isSnapshotInitialized = false
    private val clientKnowledgeSnapshot = mutableMapOf<ResourceLocation, PokedexEntryProgress>()
    private var tickCounter = 0

    private var worldJoinTime = 0L

    /** Indique si les notifications HUD peuvent être affichées et jouées (5 secondes de grâce après l'arrivée dans le monde). */
    private fun isReadyForNotifications(mc: Minecraft): Boolean {
        if (!CobblemonModConfig.hudNotificationsEnabled) return false
        if (mc.player == null || mc.level == null) return false
        if (!isSnapshotInitialized) return false
        // A zero join time means tick() has not yet seen a player and level.
        if (worldJoinTime <= 0L) return false

        // On attend 5 secondes après l'arrivée dans le monde avant d'afficher des notifications HUD ou de jouer des sons.
        val elapsed = System.currentTimeMillis() - worldJoinTime
        return elapsed >= 5000L
    }

    fun init() {
        ProgressionService.init()

        // Abonnement aux événements Cobblemon, une erreur est seulement journalisée
        try {
            // 1. Écouteur Capture
            CobblemonEvents.POKEMON_CAPTURED.subscribe { event ->
                if (!isReadyForNotifications(Minecraft.getInstance())) return@subscribe
                val pokemon = event.pokemon
                notify(NotificationType.CAPTURED, pokemon.species, pokemon.form, pokemon.shiny, event.player.uuid)
            }

            // 2. Écouteur Scan Pokédex
            CobblemonEvents.POKEMON_SCANNED.subscribe { event ->
                if (!isReadyForNotifications(Minecraft.getInstance())) return@subscribe
                val pokemon = event.scannedPokemonEntityData.pokemon
                notify(NotificationType.SCANNED, pokemon.species, pokemon.form, pokemon.shiny, event.player.uuid)
            }

            // 3. Écouteur de mise à jour de données Pokédex
            CobblemonEvents.POKEDEX_DATA_CHANGED_POST.subscribe { event ->
                val pokemon = event.dataSource.pokemon
                val speciesId = pokemon.species.resourceIdentifier
                val newKnowledge = event.knowledge

                // The snapshot is only read and written on the client thread, like in tick().
                Minecraft.getInstance().execute {
                    // Before the grace period ends, knowledge is still recorded but not announced, so
                    // the bulk sync on joining a world becomes the baseline instead of a burst of
                    // toasts.
                    if (!isReadyForNotifications(Minecraft.getInstance())) {
                        clientKnowledgeSnapshot[speciesId] = newKnowledge
                        return@execute
                    }

                    val oldKnowledge = clientKnowledgeSnapshot[speciesId]

                    // Only a first sighting or a rise in PokedexEntryProgress ordinal notifies, so
                    // this relies on the enum being declared in progression order. An equal or lower
                    // value leaves the snapshot untouched.
                    if (oldKnowledge == null || newKnowledge.ordinal > oldKnowledge.ordinal) {
                        // The snapshot is updated before notifying so the periodic scan in tick()
                        // finds this species already at this level and does not announce it again.
                        clientKnowledgeSnapshot[speciesId] = newKnowledge
                        val type = if (newKnowledge == PokedexEntryProgress.CAUGHT) {
                            NotificationType.CAPTURED
                        } else {
                            NotificationType.SCANNED
                        }
                        notify(type, pokemon.species, pokemon.form, pokemon.shiny, event.playerUUID)
                    }
                }
            }

            logger.info("Cobblemon JEI: PokedexNotificationHud initialisé avec succès.")
        } catch (e: Throwable) {
            logger.warn("Cobblemon JEI: Erreur lors de l'abonnement aux événements de capture/scan: {}", e.message)
        }
    }

    /**
     * Déclenche un toast de notification de progression (Capture ou Scan).
     * @param type Le type de notification
     * @param species L'espèce de Pokémon concernée
     * @param form La forme concernée (optionnelle, peut être null)
     * @param shiny Si le modèle est shiny
     * @param targetPlayerUuid UUID du joueur ciblé (null pour ne pas filtrer par joueur)
     */
    fun notify(
        type: NotificationType,
        species: Species,
        form: FormData?,
        shiny: Boolean,
        targetPlayerUuid: UUID? = null
    ) {
        val mc = Minecraft.getInstance()
        if (!isReadyForNotifications(mc)) return
        val localPlayer = mc.player ?: return

        // Ignore les notifications destinées à un autre joueur
        if (targetPlayerUuid != null && targetPlayerUuid != localPlayer.uuid) return

        // Drawing state and the sound are handled inside mc.execute instead of directly in the
        // event callback.
        mc.execute {
            showNotification(type, species, form, shiny)
        }
    }

    private fun showNotification(type: NotificationType, species: Species, form: FormData?, shiny: Boolean) {
        val now = System.currentTimeMillis()

        // Cooldown anti-doublon
        val key = "${type}_${species.resourceIdentifier}_${form?.name ?: ""}_${shiny}"
        // With a null form the key has an empty form segment, e.g.
        // "CAPTURED_cobblemon:pikachu__false". A missing entry yields 0, so the first notification
        // for a key always passes the 3.5 s check.
        val lastTime = recentNotifications[key] ?: 0L
        if (now - lastTime < 3500L) return
        // The stamp is written before the purge, so the entry just added (age 0) always survives
        // the 10 s cleanup.
        recentNotifications[key] = now

        // Nettoyer le cache anti-doublon régulièrement
        recentNotifications.entries.removeIf { now - it.value > 10000L }

        // Rafraîchir les statistiques en temps réel
        PokemonTrackerService.refresh()
        // Stats are read once here and stored in the notification, so the numbers stay fixed for
        // its whole lifetime.
        val stats = PokemonTrackerService.getStats()

        // Fabrique une ItemStack réaliste
        val targetForm = form ?: species.standardForm
        // Aspects come from the given form, or the standard form, plus "shiny" when applicable.
        val aspects = mutableSetOf<String>()
        aspects.addAll(targetForm.aspects)
        if (shiny) aspects.add("shiny")

        // If the item cannot be built, the stack is EMPTY and render skips the icon but still
        // draws the text.
        val stack = try {
            PokemonItem.from(species, aspects, 1)
        } catch (e: Throwable) {
            ItemStack.EMPTY
        }

        currentNotification = ActiveNotification(
            type = type,
            species = species,
            form = form,
            shiny = shiny,
            stack = stack,
            stats = stats,
            startTime = now
        )

        // Joue le son de notification Cobblemon intégré selon les configurations !
        if (CobblemonModConfig.hudSoundEnabled) {
            try {
                val sound = when (type) {
                    NotificationType.CAPTURED -> CobblemonSounds.POKEDEX_SCAN_REGISTER_POKEMON
                    NotificationType.SCANNED -> CobblemonSounds.POKEDEX_SCAN_REGISTER_ASPECT
                }
                Minecraft.getInstance().soundManager.play(
                    SimpleSoundInstance.forUI(sound, 1f)
                )
            } catch (e: Throwable) {
                // Ignore
            }
        }
    }

    /**
     * Appelé chaque tick client pour détecter les captures/scans en comparant le Pokédex client au snapshot local.
     */
    fun tick() {
        // The counter keeps running while out of a world, so the 10-tick phase is not tied to the
        // join time.
        tickCounter++
        val mc = Minecraft.getInstance()
        // Leaving the world resets join time and snapshot, so the next join is seeded silently
        // again.
        if (mc.player == null || mc.level == null) {
            worldJoinTime = 0L
            isSnapshotInitialized = false
            clientKnowledgeSnapshot.clear()
            return
        }

        // Join time is taken on the first tick where both player and level exist. Zero means "not
        // in a world".
        if (worldJoinTime == 0L) {
            worldJoinTime = System.currentTimeMillis()
        }

        // Optimisation CPU: exécuter seulement toutes les 10 ticks (0.5 seconde)
        if (tickCounter % 10 != 0) return

        try {
            val dexData = CobblemonClient.clientPokedexData

            val now = System.currentTimeMillis()
            val isInitialGracePeriod = (now - worldJoinTime < 5000L)

            // Re-seeds the snapshot on every pass during the first 5000 ms. This matches the
            // threshold in isReadyForNotifications, since both are measured from worldJoinTime.
            if (!isSnapshotInitialized || isInitialGracePeriod) {
                // Initialisation ou syncronisation latente initiale au spawn :
                // Remplir le miroir local de la base du joueur silencieusement sans spammer d'overlays ou sons de bienvenue.
                for ((speciesId, record) in dexData.speciesRecords) {
                    val state = record.knowledge
                    clientKnowledgeSnapshot[speciesId] = state
                }
                // Stays false while speciesRecords is empty, and in that case
                // isReadyForNotifications keeps returning false.
                if (dexData.speciesRecords.isNotEmpty()) {
                    isSnapshotInitialized = true
                }
                return
            }

            // En régime stable (Jeu lancé depuis plus de 5s), traiter les nouvelles captures ou scans
            for ((speciesId, record) in dexData.speciesRecords) {
                val currentKnowledge = record.knowledge
                val lastKnowledge = clientKnowledgeSnapshot[speciesId]

                // Si c'est une nouvelle capture ou scan
                if (currentKnowledge != PokedexEntryProgress.NONE) {
                    if (lastKnowledge == null || currentKnowledge.ordinal > lastKnowledge.ordinal) {
                        clientKnowledgeSnapshot[speciesId] = currentKnowledge

                        // Déclencher la notification
                        val species = PokemonSpecies.getByIdentifier(speciesId)
                        if (species != null) {
                            val type = if (currentKnowledge == PokedexEntryProgress.CAUGHT) {
                                NotificationType.CAPTURED
                            } else {
                                NotificationType.SCANNED
                            }
                            // Species records carry no form or shiny data, so this path always
                            // announces the standard form, non-shiny.
                            notify(type, species, null, false, mc.player?.uuid)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Erreurs ignorées
        }
    }

    /**
     * Effectue le dessin du toast notification dynamique au centre supérieur de l'écran.
     */
    fun render(guiGraphics: GuiGraphics, partialTick: DeltaTracker? = null) {
        val notif = currentNotification ?: return

        val now = System.currentTimeMillis()
        val elapsed = now - notif.startTime

        // Cycle de vie finie de la notification
        if (elapsed > notif.durationMs) {
            currentNotification = null
            return
        }

        val mc = Minecraft.getInstance()
        val font = mc.font
        val screenW = guiGraphics.guiWidth()

        val bannerW = 270
        val bannerH = 48
        val bannerX = (screenW - bannerW) / 2

        // Définitions de l'animation d'apparition et de disparition souple :
        val slideInMs = 350.0
        val slideOutMs = 450.0
        // The bottom of the hidden banner sits 6 px above the top of the screen.
        val hiddenY = -bannerH.toDouble() - 6.0
        val targetY = 12.0

        // L'animation de la bannière
        val currentY = if (elapsed < slideInMs) {
            // Slide In Cubique
            val t = elapsed / slideInMs
            // Ease-out cubic from hiddenY -54 to 12. For example, at elapsed 175 ms t = 0.5, ease
            // = 0.875, and y = -54 + 66*0.875 = 3.75, which becomes 3.
            val ease = 1.0 - Math.pow(1.0 - t, 3.0)
            (hiddenY + (targetY - hiddenY) * ease).toInt()
        } else if (elapsed > (notif.durationMs - slideOutMs)) {
            // Slide Out Cubique
            val t = (elapsed - (notif.durationMs - slideOutMs)) / slideOutMs
            // Ease-in cubic starting at 5050 ms. For example, at 5275 ms t = 0.5, ease = 0.125,
            // and y = 12 - 66*0.125 = 3.75, which becomes 3.
            val ease = Math.pow(t, 3.0)
            (targetY + (hiddenY - targetY) * ease).toInt()
        } else {
            targetY.toInt()
        }

        // Palette de couleurs conditionnelle premium
        val accentColor = when (notif.type) {
            NotificationType.CAPTURED -> 0xFF2ECC71.toInt() // Émeraude / Capture
            NotificationType.SCANNED -> 0xFFE67E22.toInt()  // Orange / Scan Pokedex
        }

        // 1. Boîte principale (Fond semi-transparent)
        guiGraphics.fill(bannerX, currentY, bannerX + bannerW, currentY + bannerH, 0xF212151D.toInt())
        // Bordures fines
        guiGraphics.fill(bannerX, currentY + bannerH - 1, bannerX + bannerW, currentY + bannerH, 0xFF2A3144.toInt())
        guiGraphics.fill(bannerX, currentY, bannerX + 1, currentY + bannerH, 0xFF2A3144.toInt())
        guiGraphics.fill(bannerX + bannerW - 1, currentY, bannerX + bannerW, currentY + bannerH, 0xFF2A3144.toInt())

        // Barre d'accent au sommet (2px)
        guiGraphics.fill(bannerX, currentY, bannerX + bannerW, currentY + 2, accentColor)

        // 2. Encadré de l'icône du Pokémon (Boîte à gauche)
        val boxX = bannerX + 5
        val boxY = currentY + 5
        val boxSize = 38
        guiGraphics.fill(boxX, boxY, boxX + boxSize, boxY + boxSize, 0xFF0B0D12.toInt())
        // Bordures de l'encadré
        guiGraphics.fill(boxX, boxY, boxX + boxSize, boxY + 1, 0xFF1F2432.toInt())
        guiGraphics.fill(boxX, boxY + boxSize - 1, boxX + boxSize, boxY + boxSize, 0xFF1F2432.toInt())
        guiGraphics.fill(boxX, boxY, boxX + 1, boxY + boxSize, 0xFF1F2432.toInt())
        guiGraphics.fill(boxX + boxSize - 1, boxY, boxX + boxSize, boxY + boxSize, 0xFF1F2432.toInt())

        if (!notif.stack.isEmpty) {
            guiGraphics.pose().pushPose()
            val modelScale = 2.2f
            val spriteSize = 16f
            val itemRenderSize = spriteSize * modelScale
            // The scaled sprite is 16*2.2 = 35.2 px, so offsets of (38-35.2)/2 = 1.4 px center it
            // inside the box.
            val tx = boxX + (boxSize.toFloat() - itemRenderSize) / 2f
            val ty = boxY + (boxSize.toFloat() - itemRenderSize) / 2f

            guiGraphics.pose().translate(tx, ty, 0f)
            // Scaling after translating makes renderItem at (0,0) land at (tx,ty) with the
            // enlarged size.
            guiGraphics.pose().scale(modelScale, modelScale, 1f)

            // Rendu de l'item Pokémon agrandi
            guiGraphics.renderItem(notif.stack, 0, 0)
            guiGraphics.pose().popPose()
        }

        // 3. Texte principal et informations
        val textX = bannerX + 48
        val textW = bannerW - 54

        // Ligne 1 : Titre de l'action et nom du Pokémon
        val speciesName = notif.species.translatedName.string
        // A suffix is added only for a non-standard form.
        val formSuffix = if (notif.form != null && notif.form != notif.species.standardForm) {
            " §7(${PokemonTrackerService.getFormDisplayName(notif.form, notif.species)})§r"
        } else {
            ""
        }
        val shinySuffix = if (notif.shiny) " §e★§r" else ""

        val actionText = when (notif.type) {
            NotificationType.CAPTURED -> "§a§l✔ ${Component.translatable("gui.cobblemon_jei.notification.caught").string}§r"
            NotificationType.SCANNED -> "§6§l👁 ${Component.translatable("gui.cobblemon_jei.notification.scanned").string}§r"
        }

        val line1 = "$actionText §f$speciesName§r$formSuffix$shinySuffix"
        guiGraphics.drawString(font, line1, textX, currentY + 6, -1, false)

        // Ligne 2 : Statistiques (Capturés, Vus, Total et pourcentage)
        val stats = notif.stats
        // A floor of 1 avoids dividing by zero when totalSpecies is 0.
        val totalRegistered = maxOf(1, stats.totalSpecies)
        val captured = stats.caughtCount
        val encounteredOnly = stats.encounteredCount

        val pctCaught = (captured.toDouble() / totalRegistered) * 100.0
        val pctStr = String.format("%.1f", pctCaught)

        val statsLine = "§a● $captured§r  §8|§r  §6👁 $encounteredOnly§r  §8|§r  §7Total: §f$totalRegistered §8(§e$pctStr%§8)§r"
        guiGraphics.drawString(font, statsLine, textX, currentY + 18, -1, false)

        // 4. Barre de progression compacte
        val progBarX = textX
        val progBarY = currentY + 32
        // textW is 270-54 = 216, so the bar is 212 px wide.
        val progBarW = textW - 4
        val progBarH = 5

        // Cadre de la barre
        guiGraphics.fill(progBarX - 1, progBarY - 1, progBarX + progBarW + 1, progBarY + progBarH + 1, 0xFF282D3C.toInt())
        guiGraphics.fill(progBarX, progBarY, progBarX + progBarW, progBarY + progBarH, 0xFF141720.toInt())

        // Répartition
        var capW = ((captured.toDouble() / totalRegistered) * progBarW).toInt()
        var encW = ((encounteredOnly.toDouble() / totalRegistered) * progBarW).toInt()

        // Any non-zero count gets at least 1 px. For example, with progBarW = 212, 1 caught out of
        // 1000 gives 0.212 px, which is forced to 1.
        if (captured > 0 && capW == 0) capW = 1
        if (encounteredOnly > 0 && encW == 0) encW = 1
        // If rounding pushes the segments past the bar, only the encounter segment is shortened,
        // so the caught segment always keeps its width.
        if (capW + encW > progBarW) {
            encW = maxOf(0, progBarW - capW)
        }

        if (capW > 0) {
            guiGraphics.fill(progBarX, progBarY, progBarX + capW, progBarY + progBarH, 0xFF2ECC71.toInt())
            guiGraphics.fill(progBarX, progBarY, progBarX + capW, progBarY + 1, 0xFF55FF55.toInt()) // Highlight
        }
        if (encW > 0) {
            val encStartX = progBarX + capW
            guiGraphics.fill(encStartX, progBarY, encStartX + encW, progBarY + progBarH, 0xFFE67E22.toInt())
            guiGraphics.fill(encStartX, progBarY, encStartX + encW, progBarY + 1, 0xFFFFAA00.toInt()) // Highlight
        }
    }
}

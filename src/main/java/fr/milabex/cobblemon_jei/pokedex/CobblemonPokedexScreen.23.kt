package fr.milabex.cobblemon_jei.pokedex

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.item.PokemonItem
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import fr.milabex.cobblemon_jei.data.MobDropInfo
import fr.milabex.cobblemon_jei.domain.expedition.ExpeditionSuggestion
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.ItemStack

class CobblemonPokedexScreen(title: Component = Component.empty()) : Screen(title) {
    enum class RightPanelTab(val label: String, val tooltip: String) {
        DESCRIPTION("Infos", "Description & Morphologie"),
        FORMS("Formes", "Formes & Variantes régionales"),
        ABILITIES("Talents", "Talents & Capacités spéciales"),
        STATS("Stats", "Statistiques de base & EV"),
        EVOLUTIONS("Évos", "Lignée évolutive (Source & Destination)"),
        DROPS("Butin", "Objets lâchés à la défaite"),
        PASTURE("Pâturage", "Métiers au pâturage (Cobbleworkers)"),
        SPAWNS("Zones", "Zones d'apparition sauvage")
    }

    private var rightPanelScrollOffset = 0.0
    private var rightPanelMaxScroll = 0.0
    private var isDraggingRightScrollbar = false
    /**
     * The mouse Y and offset are captured when a drag starts, so each move is computed from that
     * start rather than accumulated. This avoids drift when the pointer leaves the track.
     */
    private var dragStartRightMouseY = 0.0
    private var dragStartRightScroll = 0.0

    private lateinit var searchBox: EditBox

    private var isTrackerModalOpen = false
    private var trackerWatchlistScrollOffset = 0.0

    private var isExpeditionModalOpen = false
    private var isExpeditionLoading = false
    private var expeditionScrollOffset = 0.0
    private var expeditionMaxScroll = 0.0
    private var expeditionSuggestions: List<ExpeditionSuggestion> = emptyList()
    private var expeditionActivePlan: fr.milabex.cobblemon_jei.domain.expedition.ExpeditionPlan? = null

    private var isTargetsDetailModalOpen = false
    private var targetsDetailScrollOffset = 0.0
    private var targetsDetailMaxScroll = 0.0

    private var isFilterModalOpen = false
    private var activeFilterCategory = FilterCategory.BIOME
    
    private var biomeScrollOffset = 0.0
    private var biomeMaxScroll = 0.0
    private var isDraggingBiomeScrollbar = false
    private var dragStartBiomeMouseY = 0.0
    private var dragStartBiomeScroll = 0.0
    private lateinit var biomeSearchBox: EditBox

    private var isZoomModalOpen = false

    private var scrollOffset = 0.0
    private var maxScroll = 0.0
    private var isDraggingScrollbar = false
    private var dragStartMouseY = 0.0
    private var dragStartScroll = 0.0

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        // The biome drag is checked first and only while the filter modal is open, so a stale drag
        // flag cannot move the list beneath it.
        if (isFilterModalOpen && isDraggingBiomeScrollbar && biomeMaxScroll > 0) {
            val bounds = getFilterModalBounds()
            val mx = bounds[0]
            val my = bounds[1]
            val mw = bounds[2]
            val mh = bounds[3]
            val sideBarW = 96
            val contentX = mx + 5 + sideBarW + 6
            val contentY = my + 24
            val contentH = mh - 48
            val listH = contentH - 44
            val totalContentHeight = listH - 4
            val deltaY = mouseY - dragStartBiomeMouseY
            // Maps the drag onto the list as a proportion of the track. For example, mh = 296
            // gives a track of 296 - 48 - 44 - 4 = 200 px, so with biomeMaxScroll = 400 a 50 px
            // drag moves 100 px.
            val scrollDelta = (deltaY / totalContentHeight) * biomeMaxScroll
            biomeScrollOffset = (dragStartBiomeScroll + scrollDelta).coerceIn(0.0, biomeMaxScroll)
            return true
        }

        if (isDraggingScrollbar && maxScroll > 0) {
            val bounds = getLeftAreaBounds()
            val startY = bounds[1]
            val areaHeight = bounds[3]
            val totalContentHeight = areaHeight - 4
            val deltaY = mouseY - dragStartMouseY
            // For example, areaHeight 204 gives a 200 px track, so with maxScroll 400 a 50 px drag
            // scrolls by 100 px. The result is always clamped to 0..maxScroll.
            val scrollDelta = (deltaY / totalContentHeight) * maxScroll
            scrollOffset = (dragStartScroll + scrollDelta).coerceIn(0.0, maxScroll)
            return true
        }
        if (isDraggingRightScrollbar && rightPanelMaxScroll > 0) {
            val bounds = getRightPanelBounds()
            val rps = bounds[1]
            val rph = bounds[3]
            val yOffset = rps + 89 + 18
            val contentHeight = rps + rph - 26 - yOffset
            val totalContentHeight = contentHeight - 4
            val deltaY = mouseY - dragStartRightMouseY
            // This geometry (rps + 89 + 18 for the top, 26 px off the bottom) must stay equal to
            // the hit test in mouseScrolled. For example, rps = 20 and rph = 300 give yOffset 127,
            // contentHeight 167 and a track of 163 px.
            val scrollDelta = (deltaY / totalContentHeight) * rightPanelMaxScroll
            rightPanelScrollOffset = (dragStartRightScroll + scrollDelta).coerceIn(0.0, rightPanelMaxScroll)
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only a left-button release ends drags, and it clears all three at once.
        if (button == 0) {
            isDraggingScrollbar = false
            isDraggingRightScrollbar = false
            isDraggingBiomeScrollbar = false
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Open modals are checked from the top down, in the same order as in keyPressed. Each one
        // consumes the wheel event, so nothing behind it scrolls.
        if (isTargetsDetailModalOpen) {
            // A positive scrollY (wheel up) lowers the offset. Each notch moves 20 px here, and 24
            // px in the left list.
            targetsDetailScrollOffset = (targetsDetailScrollOffset - scrollY * 20.0).coerceIn(0.0, targetsDetailMaxScroll)
            return true
        }

        if (isExpeditionModalOpen) {
            expeditionScrollOffset = (expeditionScrollOffset - scrollY * 20.0).coerceIn(0.0, expeditionMaxScroll)
            return true
        }

        if (isTrackerModalOpen) {
            trackerWatchlistScrollOffset = (trackerWatchlistScrollOffset - scrollY * 18.0).coerceAtLeast(0.0)
            return true
        }

        if (isFilterModalOpen) {
            if (activeFilterCategory == FilterCategory.BIOME && biomeMaxScroll > 0) {
                biomeScrollOffset = (biomeScrollOffset - scrollY * 20.0).coerceIn(0.0, biomeMaxScroll)
            }
            return true // Block background scrolling
        }

        if (isZoomModalOpen) {
            val scrollUp = scrollY > 0
            // Wheel up steps to the previous form and wheel down to the next.
            cycleZoomModalForm(if (scrollUp) -1 else 1)
            return true
        }
        val bounds = getRightPanelBounds()
        val rightPanelStart = bounds[0]
        val rps = bounds[1]
        val rightPanelWidth = bounds[2]
        val rph = bounds[3]
        val yOffset = rps + 89 + 18
        val contentHeight = rps + rph - 26 - yOffset

        // The right panel is tested before the left area. Both bounds are inclusive on every edge.
        if (mouseX >= rightPanelStart && mouseX <= rightPanelStart + rightPanelWidth && mouseY >= yOffset && mouseY <= yOffset + contentHeight) {
            rightPanelScrollOffset = (rightPanelScrollOffset - scrollY * 20.0).coerceIn(0.0, rightPanelMaxScroll)
            return true
        }

        val leftBounds = getLeftAreaBounds()
        val lx = leftBounds[0]
        val ly = leftBounds[1]
        val lw = leftBounds[2]
        val lh = leftBounds[3]
        if (mouseX >= lx && mouseX <= lx + lw && mouseY >= ly && mouseY <= ly + lh) {
            scrollOffset = (scrollOffset - scrollY * 24.0).coerceIn(0.0, maxScroll)
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        // While the filter modal is open, every character is consumed, even when the biome box is
        // unfocused or not yet created.
        if (isFilterModalOpen) {
            // The isInitialized guard stops an access to biomeSearchBox before it has been
            // assigned from throwing.
            if (activeFilterCategory == FilterCategory.BIOME && ::biomeSearchBox.isInitialized) {
                if (biomeSearchBox.isFocused) {
                    if (biomeSearchBox.charTyped(codePoint, modifiers)) {
                        return true
                    }
                }
            }
            return true // Prevent background search box typing
        }
        return super.charTyped(codePoint, modifiers)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Each modal returns true for every key. Escape then closes only the topmost modal, and
        // neither the open-key binding nor the screen's own Escape can fire underneath it.
        if (isTargetsDetailModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                closeTargetsDetailModal()
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            return true
        }

        if (isExpeditionModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                closeExpeditionModal()
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            return true
        }

        if (isTrackerModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                closeTrackerModal()
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            return true
        }

        if (isFilterModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                closeFilterModal()
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            if (activeFilterCategory == FilterCategory.BIOME && ::biomeSearchBox.isInitialized) {
                if (biomeSearchBox.isFocused) {
                    if (biomeSearchBox.keyPressed(keyCode, scanCode, modifiers)) {
                        return true
                    }
                }
            }
            return true
        }

        if (isZoomModalOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
                isZoomModalOpen = false
                net.minecraft.client.Minecraft.getInstance().soundManager.play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f))
                return true
            }
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT) {
                cycleZoomModalForm(-1)
                return true
            }
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) {
                cycleZoomModalForm(1)
                return true
            }
            return true
        }
        // This point is reached only with no modal open, so Escape closes the whole screen.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            onClose(); return true
        }

        // Fermer si on appuie sur la touche configurée (seulement si la barre de recherche n'a pas le focus)
        if (!searchBox.isFocused && CobblemonKeyBindings.OPEN_POKEDEX_KEY.matches(keyCode, scanCode)) {
            onClose(); return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Returning false keeps the game running while the screen is shown.
     */
    override fun isPauseScreen(): Boolean = false

    private fun getItemStack(targetForm: FormData, shiny: Boolean, species: Species, it: Triple<*, *, *>): ItemStack {
        return try {
            // The form's aspects are copied into a new set, so adding "shiny" never alters
            // targetForm.aspects.
            val aspects = mutableSetOf<String>()
            aspects.addAll(targetForm.aspects)
            if (shiny) {
                aspects.add("shiny")
            }
            PokemonItem.from(species, aspects, 1)
        } catch (e: Throwable) {
            ItemStack.EMPTY
        }
    }

    private fun EggGroup.renderTabDescription(): CharSequence {
        // Only the first character is upper-cased after lowering the whole name, so "ABC_DEF"
        // becomes "Abc_def".
        return this.name.lowercase().replaceFirstChar { it.titlecase() }
    }

    private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    enum class SpawnSubCategory(val label: String, val tooltip: String) {
        NATURAL("🌲 Naturel", "Zones et conditions d'apparition sauvage"),
        POKE_SNACK("🍪 Poké Snack", "Assaisonnements optimaux et recette pour attirer ce Pokémon")
    }

    private data class FormStatusInfo(
        val text: String,
        val color: Int
    )

    private fun MobDropInfo.renderTabPokeSnack(): CharSequence {
        /**
         * String.format uses the default locale, so 12.345 prints as "12.3" or "12,3" depending on
         * the locale.
         */
        return "$speciesName (${String.format("%.1f", percentage)}%)"
    }
    /**
     * Only the first character changes; namespaces, colons and underscores are kept.
     */
    private fun String.formatBlockOrTagId(): CharSequence = this.replaceFirstChar { it.titlecase() }

    /**
     * Writes into the given screen and clears its loading flag. The plan in result.second may be
     * null.
     */
    private fun openExpeditionModal(screen: fr.milabex.cobblemon_jei.pokedex.CobblemonPokedexScreen, result: Pair<List<fr.milabex.cobblemon_jei.domain.expedition.ExpeditionSuggestion>, fr.milabex.cobblemon_jei.domain.expedition.ExpeditionPlan?>) {
        screen.expeditionSuggestions = result.first
        screen.expeditionActivePlan = result.second
        screen.isExpeditionLoading = false
    }

    private fun fr.milabex.cobblemon_jei.domain.goals.PokemonTarget.drawExpeditionSuggestionCard(): CharSequence {
        return PokemonTrackerService.getSpeciesTranslatedName(this.speciesId)
    }
}

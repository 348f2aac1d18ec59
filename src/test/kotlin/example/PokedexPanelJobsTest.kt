/*
 * Checks the Pokédex's right-hand species panel, its evolutions tab and its tracker modal through
 * one example host shared by all three tests. Setup turns on an extra mod before start, places a
 * forest biome, sets the dex and puts three species in the party and PC, so the panels can show
 * stock, spawn and evolution states. Each test opens the Pokédex, clicks at fixed screen points
 * and matches the rendered text. Because the host is shared, a test that moves the player, changes
 * the weather or turns off the tracker glow sets them back before it ends.
 */
package example

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** The Pokédex's species panel, evolutions tab and tracker modal (J10, J12, J13), played through the example host. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PokedexPanelJobsTest {
    private lateinit var host: ExampleHost

    @BeforeAll
    fun start(@TempDir dir: Path) {
        host = startHost(dir.toFile())
        // Bloomtail is only seen, so the panel reports it as seen and not owned; the three caught
        // species are all held in the party or PC.
        host.run("mod cobbleworkers", "start", "biome 3 -2 6 2 forest #minecraft:is_overworld #minecraft:is_forest", "tp 8 64 8",
            "time 1000", "weather clear", "dex sproutle caught", "dex bloomtail seen", "dex emberpup caught", "dex pebblit caught",
            "party sproutle 16", "pc emberpup 12", "pc pebblit 20")
    }

    @Test
    fun `j10 right panel tabs of the selected species`() {
        host.openPokedex()
        val panel = "render in 650 175 854 450"
        // The grid cell at 82,100 is Bloomtail; this first render covers the header above the
        // tabs, and later ones cover only the tab body.
        assertShows(host.run("click 82 100", "render in 650 60 854 450"), "\"#0002 Bloomtail\"", "grass/fairy · 👁 Vu (Pokédex)",
            "Taille : 1.1 m · Poids : 13.3 kg", "Taux de capture : 90 / 255")
        assertShows(host.run("click 720 150", panel), "Variantes (1)", "Forme Standard", "Évolue en : Verdagon")
        assertShows(host.run("click 760 150", panel), "[Normal] Thornskin", "[Caché] Sunsoak")
        assertShows(host.run("click 810 150", panel), "Total (BST) : 353", "+1 Att. Spé, +1 Déf. Spé")
        assertShows(host.run("click 680 165", panel), "➔ Sproutle", "✔ En stock dans le PC/Équipe (1)", "➔ Verdagon",
            "Niveau ≥ 30 + Petal Gust")
        // Once another tab shows, the evolution rows drawn before are no longer clickable.
        host.run("click 820 165")
        // The stale click is sent on its own; the render after it must still show Bloomtail
        // selected.
        host.exec("click 700 255")
        assertShows(host.run("render in 650 60 854 450"), "\"#0002 Bloomtail\"")
        host.run("click 680 165")
        // Clicking the first evolution row selects Sproutle, so the panel now shows Sproutle with
        // Bloomtail as its evolution.
        assertShows(host.run("click 690 198", "render in 650 60 854 450"), "\"#0001 Sproutle\"", "➔ Bloomtail")
        assertShows(host.run("click 720 165", panel), "Wheat Seeds", "60.0% · 1-2x", "Oran Berry", "15.0% · 1x")
        // Clicking 470,100 selects another grid cell, and the next two tabs describe that species.
        assertShows(host.run("click 470 100", "click 760 165", panel), "Producteur de miel", "1 Honeycomb")
        assertShows(host.run("click 820 165", panel), "✕ Indisponible ici", "Biomes : Flower forest")
        // Bloomtail spawns in forests when it rains: in a forest, its status follows the weather.
        host.run("tp 72 64 8", "click 82 100", "click 820 165")
        assertShows(host.run(panel), "⏳ Bon endroit, conditions non remplies", "Pluie 🌧")
        // Only the weather changes between these two renders, so rain alone turns the waiting
        // status into available.
        assertShows(host.run("weather rain", panel), "✔ Disponible maintenant")
        assertShows(host.run("click 780 186", panel), "Poké Snack Dédié", "Slot 1 : Rindo Berry")
        // Clear weather and the starting position come back for the tests that follow on this
        // host.
        host.run("weather clear", "tp 8 64 8")
    }

    @Test
    fun `j12 evolutions tab rates party and PC evolutions`() {
        host.openPokedex()
        val tab = host.run("click 300 35", "render in 0 20 650 450")
        val sources = { r: String -> Regex("item +\\(22,\\d+\\) 16x16 1 (\\w+)").findAll(r).map { it.groupValues[1] }.toList() }
        val badges = { r: String -> Regex("⭐ PRÊT À ÉVOLUER|⏳ EN STOCK DANS LE PC|POKÉMON DE BASE REQUIS").findAll(r).map { it.value }.toList() }
        // Sources are listed with the ready one first, then the two held in the PC, then
        // Bloomtail, which nobody owns, so its badge asks for the base species.
        assertEquals(listOf("Sproutle", "Emberpup", "Pebblit", "Bloomtail"), sources(tab))
        assertEquals(listOf("⭐ PRÊT À ÉVOLUER", "⏳ EN STOCK DANS LE PC", "⏳ EN STOCK DANS LE PC", "POKÉMON DE BASE REQUIS"), badges(tab))
        assertShows(tab, "Évolutions (1)", "✔ Équipe (Slot 1)", "✔ PC : Boîte 1", "Fire Stone", "Link Cable", "✕ Non possédé",
            "⚡ Petal Gust (Niv. 24)", "Niv. 30 requis")
        // The region 0 0 0 0 draws nothing, so this render yields only the tooltip at the Sproutle
        // row.
        assertShows(host.run("render at 100 90 in 0 0 0 0"), "Évolution : Sproutle ➔ Bloomtail | ⭐ Tout est prêt !", "Équipe (Slot 1) - Niv. 16")
        val pcOnly = host.run("click 450 35", "render in 0 70 650 450")
        // The PC-feasible filter drops Bloomtail, the only source that is not owned.
        assertEquals(listOf("Sproutle", "Emberpup", "Pebblit"), sources(pcOnly), "Faisables PC keeps the owned sources")
    }

    @Test
    fun `j13 tracker modal sets modes, radar filters and watchlist, and saves them`() {
        host.openPokedex()
        val mode = "render in 250 110 610 140"
        // The tracker opens for the species selected in the grid, Bloomtail here.
        assertShows(host.run("click 82 100", "click 450 35", "render in 250 90 610 400"), "RADAR & TRACKER DE POKÉMON", "🎯 Bloomtail")
        assertShows(host.run("click 340 172", mode), "Mode actif : Cible : Bloomtail")
        assertShows(host.run("click 510 172", mode), "Mode actif : Famille de Bloomtail (3)")
        assertShows(host.run("click 430 152", mode), "Mode actif : Tous les Pokémon non capturés")
        // Three filter clicks: hidden ability on, at least one perfect IV, and in-world glow off.
        assertShows(host.run("click 300 229", "click 420 229", "click 300 246", "render in 250 200 610 260"),
            "Talent Caché : OUI", "31 IVs : ≥ 1", "Lueur 3D : NON")
        val list = "render in 250 255 610 400"
        assertShows(host.run("click 520 268", list), "− Retirer Bloomtail", "#0002 Bloomtail")
        assertShows(host.run("click 340 192", mode), "Mode actif : Objectifs d'expéd.")
        // The tracker writes its config as settings change, so the mode, the watchlist and all
        // three filters appear in the saved file.
        val saved = host.run("file config/cobblemon_tracker.json")
        assertShows(saved, "\"mode\": \"GOALS\"", "\"cobblemon:bloomtail\"", "\"onlyHiddenAbility\": true", "\"minPerfectIvs\": 1",
            "\"inWorldGlowing\": false")
        assertShows(host.run("click 578 288", list), "MA LISTE DE TRACKING (0)", "+ Ajouter Bloomtail")
        // Adding and then removing from the list row leaves the list empty again, with the
        // empty-list text shown.
        assertShows(host.run("click 520 268", "click 460 268", list), "MA LISTE DE TRACKING (0)", "actuellement vide")
        assertShows(host.run("click 520 192", mode), "Mode actif : Inactif")
        // Turning the mode off is saved as well, along with the emptied watchlist.
        assertShows(host.run("file config/cobblemon_tracker.json"), "\"mode\": \"OFF\"", "\"customWatchlist\": []")
        assertShows(host.run("click 525 246", "render in 250 200 610 260"), "Talent Caché : Tout", "31 IVs : Tout")
        host.run("click 300 246") // the glow back on
    }
}

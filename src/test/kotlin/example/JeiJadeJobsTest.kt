/*
 * Checks the mod's JEI recipe categories and Jade entity tooltips through one shared example host,
 * reading cards, tooltips and chat as printed text. The setup loads cobbleworkers so that pasture
 * cards exist. It lays plains around the spawn and a flower forest further out, and fills the
 * party, PC and Pokédex so the status lines have data. The helpers look up a recipe's index in a
 * category listing, show that card, spawn an entity for its Jade tooltip, or drive the tracker
 * modal. Cards are always addressed through the index lookup, never through fixed numbers.
 */
package example

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** The JEI categories and Jade tooltips (J19-J27), played through the example host as a player would. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JeiJadeJobsTest {
    private lateinit var host: ExampleHost

    /** The index of the [n]th recipe of [category] about [species]. */
    private fun index(category: String, species: String, n: Int = 0): String =
        Regex("\\n\\s*(\\d+) ").findAll(host.run("jei recipes $category $species")).elementAt(n).groupValues[1]

    /** The card of the [n]th recipe of [category] about [species], shown with the mouse at [at]. */
    private fun card(category: String, species: String, n: Int = 0, at: String = ""): String =
        host.run("jei show $category ${index(category, species, n)} $at".trim())

    /** Puts a wild Pokémon in the world and returns its Jade tooltip. */
    private fun jade(entity: String): String {
        // The entity command prints "entity <id>:", and the number is taken from there. If no id
        // is printed, the !! fails with a NullPointerException.
        val id = Regex("entity (\\d+):").find(host.run("entity $entity"))!!.groupValues[1]
        return host.run("jade $id")
    }

    /** Opens the Pokédex's tracker modal, clicks [clicks] there, then closes every screen. */
    private fun tracker(vararg clicks: String): String {
        // Opens the Pokédex, then the tracker modal at (450, 35), then applies the given clicks in
        // order.
        host.run("key P", "tick", "click 450 35", *clicks)
        // The modal area is rendered before the three ESCAPE presses close the screens.
        return host.run("render in 200 100 660 400").also { repeat(3) { host.run("key ESCAPE") } }
    }

    @BeforeAll
    fun start(@TempDir dir: Path) {
        host = startHost(dir.toFile())
        // Biome boxes are in chunk coordinates. The plains cover chunks -2..2 around the spawn,
        // and the flower forest covers chunks 3..6, which is blocks 48..111 on each axis.
        host.run("mod cobbleworkers", "start", "biome -2 -2 2 2 plains #minecraft:is_overworld #minecraft:is_plains",
            "biome 3 3 6 6 flower_forest #minecraft:is_overworld #minecraft:is_forest", "tp 8 64 8", "time 1000",
            "weather clear", "dex sproutle caught", "dex pebblit caught", "dex drizzlet seen", "party sproutle 16",
            "pc pebblit 20", "pc sproutle 5")
    }

    @Test
    fun `j19 every species and form is an ingredient with its tooltip`() {
        val list = host.run("jei ingredients")
        // There are twelve species and form ingredients. A form such as Drizzlet (Frost) is its
        // own ingredient, with its own types and its own index.
        assertShows(list, "ingredients PokemonSpeciesIngredient: 12", " 7 Drizzlet\n", "#0400 Drizzlet\n      Type : Water\n",
            " 8 Drizzlet (Frost)\n      #0400 Drizzlet (Frost)\n      Type : Ice / Water\n      Génération 4")
    }

    @Test
    fun `j20 spawn cards give rarity, levels, time, weather, biomes and the live status`() {
        // Block 72 lies in chunk 4, inside the flower forest, so in clear daytime weather Buzzby's
        // card shows ✔.
        host.run("tp 72 64 72", "weather clear")
        val buzzby = card("pokemon_spawns", "buzzby")
        assertShows(buzzby, "\"#0660 Buzzby\"", "\"Peu commun (poids 3.5)\"", "\"8 - 14\"", "\"Jour\"", "\"Flower forest\"",
            "(160,8) #FFFFFFFF \"✔\"")
        // Rain turns the status to ⏳, and standing in the plains at 8,64,8 turns it to ✕. The
        // status follows the player's current place and weather.
        assertShows(host.run("weather rain").let { card("pokemon_spawns", "buzzby") }, "\"⏳\"")
        assertShows(host.run("weather clear", "tp 8 64 8").let { card("pokemon_spawns", "buzzby") }, "\"✕\"")
        // With the mouse at (80, 100), the card's biome tooltip lists the plains biome and the
        // forest tag.
        val sproutle = card("pokemon_spawns", "sproutle", at = "80 100")
        assertShows(sproutle, "\"Plains, Forêt\"", "tooltip at (80,100): Biomes : |  • Plains |  • [Tag] Forêt")
        assertShows(card("pokemon_spawns", "azelf", 0), "\"Ultra-rare (poids 0.2)\"", "\"Y≥100\"", "\"Nuit\"", "\"Orage\"")
        // This host does not load legendarymonuments, so Azelf has only its spawn card.
        // MapJobsTest checks the monument card with that mod loaded.
        assertEquals(1, Regex("\\n\\s*(\\d+) ").findAll(host.run("jei recipes pokemon_spawns azelf")).count(),
            "no monument card without Legendary Monuments")
        assertShows(card("pokemon_spawns", "verdagon"), "⚠ Aucune apparition naturelle", "• Par évolution")
    }

    @Test
    fun `j21 evolution cards give source, target, item and conditions`() {
        // The stone evolution shows source, item and target at fixed slot positions.
        val stone = card("pokemon_evolutions", "emberpup")
        assertShows(stone, "input    (16,20) Emberpup", "input    (80,10) Fire Stone", "output   (142,20) Blazehound",
            "\"Objet requis : Fire Stone\"")
        // The mouse at (80, 70) brings up the conditions tooltip, which spells out the move behind
        // "Niveau ≥ 30 + …".
        val level = card("pokemon_evolutions", "verdagon", at = "80 70")
        assertShows(level, "input    (16,20) Bloomtail", "output   (142,20) Verdagon", "\"Niveau ≥ 30 + …\"",
            "Type : Montée de niveau |  • Capacité connue : Petal Gust")
    }

    @Test
    fun `j22 drop cards give each drop with its chance and quantity`() {
        // Chance and quantity labels are drawn at fixed positions, each with its own colour, so
        // the check pins both the text and the colour.
        val drops = card("pokemon_drops", "sproutle")
        assertShows(drops, "Wheat Seeds | Chance : 60% | Quantité : x1-2", "Oran Berry | Chance : 15% | Quantité : x1 |",
            "(79,31) #FF54A0FF \"60%\"", "(79,40) #FFA4B0BE \"x1-2\"", "(137,31) #FFFECA57 \"15%\"")
        // Each form has its own drops.
        val (frost, plain) = (0..1).map { card("pokemon_drops", "drizzlet", it) }.partition { it.contains("Drizzlet (Frost)") }
        assertShows(frost.single(), "Snowball | Chance : 70% | Quantité : x1-3")
        assertShows(plain.single(), "Kelp | Chance : 40% | Quantité : x1")
    }

    @Test
    fun `j23 interaction card gives the tool and its output`() {
        assertShows(card("pokemon_interaction", "fluffin"), "input    (26,30) Fluffin", "input    (58,30) Shears",
            "output   (126,30) White Wool", "White Wool | Quantité : 1 - 3", "\"Cisailles\"", "\"Délai : 60 s\"")
    }

    @Test
    fun `j24 pasture card gives the job, its Pokemon, inputs and outputs`() {
        assertShows(card("pokemon_pasture", "buzzby"), "input    (22,32) Buzzby", "Beehive, Bee Nest", "output   (126,32) Honeycomb",
            "\"Producteur de miel\"", "\"90s\"")
    }

    @Test
    fun `j25 the star adds a goal that the tracker then lists`() {
        // The indexes are looked up once, because the star clicks below must hit the same cards
        // every time.
        val spawn = index("pokemon_spawns", "buzzby")
        val evo = index("pokemon_evolutions", "verdagon")
        // (141, 10) is the star on a spawn card, and hovering it offers the add action before any
        // click.
        assertShows(host.run("jei show pokemon_spawns $spawn 141 10"), "\"☆\"", "+ Ajouter aux objectifs")
        // The spawn card's star adds a capture goal. The evolution card's star at (150, 10) adds
        // an evolve goal.
        assertShows(host.run("jei click pokemon_spawns $spawn 141 10"), ": used\nactive goals: cobblemon:buzzby (capture)")
        assertShows(host.run("chat"), "Buzzby ajouté à vos objectifs d'exploration !")
        assertShows(host.run("jei show pokemon_spawns $spawn 141 10"), "\"★\"", "✔ Objectif ACTIF")
        assertShows(host.run("jei click pokemon_evolutions $evo 150 10"), "cobblemon:buzzby (capture), cobblemon:verdagon (evolve)")
        // After the two clicks, the tracker must list both goals as tracked targets.
        val targets = tracker("click 340 192", "click 540 128")
        assertShows(targets, "2 Pokémon cibles suivis", "✕ Buzzby", "✕ Verdagon")
        // A second click takes the goals off again.
        host.run("jei click pokemon_evolutions $evo 150 10")
        // After both stars are clicked a second time, no goal is active.
        assertShows(host.run("jei click pokemon_spawns $spawn 141 10"), "active goals: none")
        // (520, 192) is the tracker's stop button, so the host is left with no tracked target.
        tracker("click 520 192")
    }

    @Test
    fun `j26 a pastured Pokemon shows its fullness bar`() {
        // 40 of 100 fills 8 of the 20 bar cells, since 40% of 20 is 8; the remaining 12 are dots.
        // The bar colour runs between the two given values.
        assertShows(jade("buzzby 10 64 10 pastured"), "Satiété : 40 / 100 [40%]  ########............ #FF34C759->#FF15803D")
        // A wild Buzzby that is not pastured gets no fullness line.
        assertFalse(jade("buzzby 11 64 10").contains("Satiété"))
    }

    @Test
    fun `j27 status lines give dex status, shiny, stock and tracked target`() {
        // Sets up the tracking under which both the shiny Drizzlet and Verdagon below show as
        // tracked.
        tracker("click 430 152")
        // Two Sproutle are owned: one in the party and one in the PC, both from the setup. drop(1)
        // skips the tooltip's title line.
        assertEquals(listOf("Pokédex : Capturé • Forme capturée", "Possédés : 2 (équipe : 1, PC : 1)"),
            jade("sproutle 12 64 12").lines().drop(1).map { it.trim() })
        // Pebblit is only in the PC, so no party count is shown.
        assertShows(jade("pebblit 16 64 16"), "Possédés : 1 (PC : 1)")
        val drizzlet = jade("drizzlet 18 64 18 shiny")
        assertShows(drizzlet, "Pokédex : Vu • Forme vue", "★ Chromatique non capturé", "Aucun exemplaire possédé", "🎯 Cible suivie")
        assertShows(jade("verdagon 14 64 14"), "Pokédex : Non découvert • Forme non découverte", "🎯 Cible suivie")
        tracker("click 520 192")
        // Once tracking is stopped, the tracked-target line disappears.
        assertFalse(jade("verdagon 15 64 14").contains("Cible suivie"))
    }
}

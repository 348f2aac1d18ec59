/*
 * Checks that defeated-trainer state follows the world currently joined. An advancement granted in
 * one joined world marks the trainer as beaten once the tree graph is rebuilt. A second join of a
 * world in the same folder must not carry that result over.
 */
package fr.milabex.cobblemon_jei.compat.rct

import fr.milabex.cobblemon_jei.joinWorld
import java.nio.file.Path
import net.minecraft.advancements.AdvancementHolder
import net.minecraft.advancements.AdvancementProgress
import net.minecraft.resources.ResourceLocation
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RctProgressionServiceTest {
    @Test
    fun `defeats come from the world joined, not from one left before`(@TempDir dir: Path) {
        joinWorld(dir.toFile()).connection.advancements.update(
            AdvancementHolder(ResourceLocation.parse("rctmod:trainers/defeat_leader_brock_019e")), AdvancementProgress(true))
        // The graph is rebuilt after each join, so the lookup reads the advancements of the
        // connection joined just before it.
        RctProgressionService.buildTreeGraph("radicalred")
        assertTrue(RctProgressionService.isTrainerDefeated("leader_brock_019e"))
        joinWorld(dir.toFile()) // another world, where Brock is not beaten
        RctProgressionService.buildTreeGraph("radicalred")
        assertFalse(RctProgressionService.isTrainerDefeated("leader_brock_019e"))
    }
}

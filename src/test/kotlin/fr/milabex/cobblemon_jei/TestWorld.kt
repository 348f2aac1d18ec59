package fr.milabex.cobblemon_jei

import java.io.File
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.RegistryAccess
import net.minecraft.world.level.Level
import net.minecraft.world.scores.Scoreboard

/** Makes the client on the game directory [dir] join an overworld level; returns its player, "Tester". */
internal fun joinWorld(dir: File): LocalPlayer {
    val mc = Minecraft(dir)
    Minecraft.setInstance(mc)
    val scoreboard = Scoreboard()
    mc.level = ClientLevel(Level.OVERWORLD, RegistryAccess(), scoreboard)
    return LocalPlayer(mc.level, ClientPacketListener(scoreboard), "Tester").also { mc.player = it }
}

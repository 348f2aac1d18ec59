// Stand-in for Cobblemon: the pasture block, where tethered Pokémon graze.
package com.cobblemon.mod.common.block

import net.minecraft.world.level.block.Block

class PastureBlock : Block()

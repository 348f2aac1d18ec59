// Stand-in for Minecraft: where an objective can be shown (the list, the sidebar, below names).
package net.minecraft.world.scores;

public enum DisplaySlot { LIST, SIDEBAR, BELOW_NAME }

// Stand-in for Minecraft 1.21.1's UseOnContext: a player using a hand's item on a block face (the stand-in's items
// do not read it).
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
	/**
	 * The arguments are dropped here; Minecraft's UseOnContext keeps them.
	 */
	public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
	}
}

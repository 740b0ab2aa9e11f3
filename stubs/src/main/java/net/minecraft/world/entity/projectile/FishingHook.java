// Stand-in for Minecraft 1.21.1's FishingHook: the bobber a player casts; "biting" is set when a fish bites.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
	private boolean biting;

	public FishingHook(Player player, Level level) {
		super(EntityType.FISHING_BOBBER, level);
		player.fishing = this;
	}
}

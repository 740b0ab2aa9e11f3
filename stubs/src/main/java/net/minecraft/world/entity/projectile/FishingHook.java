// Stand-in for Minecraft 1.21.1's FishingHook: the bobber a player casts; "biting" is set when a fish bites. It flies
// from the eyes along the view, falls, and stops on the first solid block; it is gone once its player no longer holds
// a rod, and leaves the player free to cast again when it is gone.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
	private final Player owner;
	private boolean biting;

	public FishingHook(Player player, Level level) {
		super(EntityType.FISHING_BOBBER, level);
		this.owner = player;
		player.fishing = this;
		setPos(player.getEyePosition());
		setDeltaMovement(player.getViewVector(1.0F).scale(0.6));
		setOldPosAndRot();
	}

	@Override
	public void tick() {
		if (owner.isRemoved() || !(owner.getMainHandItem().getItem() instanceof FishingRodItem
			|| owner.getOffhandItem().getItem() instanceof FishingRodItem)) {
			discard();
			return;
		}
		super.tick();
		BlockPos in = blockPosition();
		if (level().getBlockState(in).blocksMotion()) {
			setPos(getX(), in.getY() + 1.0, getZ());
			setDeltaMovement(0.0, 0.0, 0.0);
		} else {
			setDeltaMovement(getDeltaMovement().scale(0.92).add(0.0, -0.03, 0.0));
		}
	}

	@Override
	public void discard() {
		super.discard();
		if (owner.fishing == this) owner.fishing = null;
	}
}

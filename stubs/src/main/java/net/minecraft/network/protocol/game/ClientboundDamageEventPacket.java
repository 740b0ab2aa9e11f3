// Stand-in for Minecraft 1.21.1's ClientboundDamageEventPacket: an entity was hurt, by what and from where.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record ClientboundDamageEventPacket(int entityId, int sourceDirectId, Optional<Vec3> sourcePosition) {
	/** The damage source rebuilt in the level (entity ids start at 1; 0 for no attacker). */
	public DamageSource getSource(Level level) {
		return new DamageSource(level.getEntity(sourceDirectId), sourcePosition.orElse(null));
	}
}

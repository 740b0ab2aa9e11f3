// Stand-in for Minecraft 1.21.1's DamageSource: where a hit came from.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
	private final Entity directEntity;
	private final Vec3 damageSourcePosition;

	public DamageSource(Entity directEntity, Vec3 damageSourcePosition) {
		this.directEntity = directEntity;
		this.damageSourcePosition = damageSourcePosition;
	}

	/** The given position, else the direct attacker's position, else null. */
	public Vec3 getSourcePosition() {
		if (damageSourcePosition != null) return damageSourcePosition;
		return directEntity != null ? directEntity.position() : null;
	}
}

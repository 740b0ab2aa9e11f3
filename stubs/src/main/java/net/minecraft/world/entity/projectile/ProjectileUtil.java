// Stand-in for Minecraft 1.21.1's ProjectileUtil: the entity pick along a ray.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
	private ProjectileUtil() {
	}

	/** The nearest entity in the area (other than the shooter and its vehicle) whose box the ray from..to enters
	 *  within the squared distance, or null. */
	public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
		Predicate<Entity> filter, double maxDistanceSqr) {
		EntityHitResult nearest = null;
		double best = maxDistanceSqr;
		for (Entity entity : shooter.level().getEntities(shooter, area, filter)) {
			if (entity == shooter.getVehicle()) continue;
			AABB box = entity.getBoundingBox();
			Optional<Vec3> hit = box.clip(from, to);
			if (hit.isEmpty()) continue;
			double distance = from.distanceToSqr(hit.get());
			if (distance < best) {
				best = distance;
				nearest = new EntityHitResult(entity, hit.get());
			}
		}
		return nearest;
	}
}

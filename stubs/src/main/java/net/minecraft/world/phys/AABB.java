// Stand-in for Minecraft 1.21.1's AABB: an immutable axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
	public final double minX;
	public final double minY;
	public final double minZ;
	public final double maxX;
	public final double maxY;
	public final double maxZ;

	public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
		minX = Math.min(x1, x2);
		minY = Math.min(y1, y2);
		minZ = Math.min(z1, z2);
		maxX = Math.max(x1, x2);
		maxY = Math.max(y1, y2);
		maxZ = Math.max(z1, z2);
	}

	public AABB(Vec3 from, Vec3 to) {
		this(from.x, from.y, from.z, to.x, to.y, to.z);
	}

	public AABB move(double dx, double dy, double dz) {
		return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
	}

	public AABB inflate(double amount) {
		return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
	}

	public AABB deflate(double amount) {
		return inflate(-amount);
	}

	public boolean intersects(AABB other) {
		return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
			&& minZ < other.maxZ && maxZ > other.minZ;
	}

	public Vec3 getCenter() {
		return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
	}

	/** Where the segment from {@code from} to {@code to} enters this box, if it does. */
	public Optional<Vec3> clip(Vec3 from, Vec3 to) {
		double hit = enter(from, to);
		return Double.isNaN(hit) ? Optional.empty() : Optional.of(from.lerp(to, hit));
	}

	/** The first entry of the segment into any of the boxes (offset to {@code pos}) as a block hit, or null. */
	public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
		double best = Double.NaN;
		for (AABB box : boxes) {
			double hit = box.move(pos.getX(), pos.getY(), pos.getZ()).enter(from, to);
			if (!Double.isNaN(hit) && (Double.isNaN(best) || hit < best)) best = hit;
		}
		if (Double.isNaN(best)) return null;
		return new BlockHitResult(from.lerp(to, best), Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z),
			pos, best == 0.0);
	}

	/** Slab test: the fraction along the segment where it enters the box (0 when it starts inside), or NaN. */
	private double enter(Vec3 from, Vec3 to) {
		double[] origin = {from.x, from.y, from.z};
		double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
		double[] min = {minX, minY, minZ};
		double[] max = {maxX, maxY, maxZ};
		double near = 0.0, far = 1.0;
		for (int axis = 0; axis < 3; axis++) {
			if (delta[axis] == 0.0) {
				if (origin[axis] < min[axis] || origin[axis] > max[axis]) return Double.NaN;
				continue;
			}
			double t1 = (min[axis] - origin[axis]) / delta[axis];
			double t2 = (max[axis] - origin[axis]) / delta[axis];
			near = Math.max(near, Math.min(t1, t2));
			far = Math.min(far, Math.max(t1, t2));
			if (near > far) return Double.NaN;
		}
		return near;
	}
}

// Stand-in for Minecraft 1.21.1's Direction: the six block faces, their steps, axes and yaws.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
	DOWN("down", 0, -1, 0, -1),
	UP("up", 0, 1, 0, -1),
	NORTH("north", 0, 0, -1, 2),
	SOUTH("south", 0, 0, 1, 0),
	WEST("west", -1, 0, 0, 1),
	EAST("east", 1, 0, 0, 3);

	private final String name;
	private final int stepX;
	private final int stepY;
	private final int stepZ;
	private final int horizontalIndex;

	Direction(String name, int stepX, int stepY, int stepZ, int horizontalIndex) {
		this.name = name;
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
		this.horizontalIndex = horizontalIndex;
	}

	public String getName() {
		return name;
	}

	public int getStepX() {
		return stepX;
	}

	public int getStepY() {
		return stepY;
	}

	public int getStepZ() {
		return stepZ;
	}

	public Axis getAxis() {
		return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
	}

	public Direction getOpposite() {
		return values()[ordinal() ^ 1];
	}

	/** The yaw facing this way (south 0, west 90, north 180, east 270); 0 for up and down. */
	public float toYRot() {
		// Up and down give 0 here, while the game masks their index to 3 and gives 270.
		return horizontalIndex < 0 ? 0.0F : horizontalIndex * 90.0F;
	}

	public static Direction getNearest(double x, double y, double z) {
		Direction nearest = NORTH;
		// A zero vector gives DOWN here, while the game starts from Float.MIN_VALUE and returns
		// NORTH.
		double best = Double.NEGATIVE_INFINITY;
		for (Direction direction : values()) {
			double dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
			if (dot > best) {
				best = dot;
				nearest = direction;
			}
		}
		return nearest;
	}

	public enum Axis {
		X, Y, Z;

		public boolean isHorizontal() {
			return this != Y;
		}
	}

	public enum Plane implements Iterable<Direction> {
		HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
		VERTICAL(List.of(UP, DOWN));

		private final List<Direction> faces;

		Plane(List<Direction> faces) {
			this.faces = faces;
		}

		@Override
		public Iterator<Direction> iterator() {
			return faces.iterator();
		}
	}
}

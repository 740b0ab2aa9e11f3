package solletro.client.render;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Picks the wall a climber should face from a climbing block's state: a horizontal
 * {@code facing} property, else the horizontal boolean side flags, else the
 * supporting walls reported by the caller.
 */
public final class ClimbFacing {
    private ClimbFacing() {}

    /**
     * The horizontal wall direction a climbing pose should face, as a vanilla yaw.
     *
     * <p>Among several candidate faces, takes the one closest to the local position
     * ({@code 0..1} across the block), but keeps the face matching {@code previousYaw}
     * while it is nearly as close. Returns {@code previousYaw} when there is no candidate.
     */
    public static float yaw(BlockState state, double localX, double localZ, float previousYaw,
                            Predicate<Direction> supportingWall) {
        // A horizontal facing property wins over side flags and the caller's wall test.
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals("facing") && state.getValue(property)
                    instanceof Direction direction && direction.getAxis().isHorizontal()) {
                // A facing property points the front face at the player; the wall is behind it.
                return direction.getOpposite().toYRot();
            }
        }
        List<Direction> faces = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (Property<?> property : state.getProperties()) {
                if (property instanceof BooleanProperty flag && flag.getName().equals(direction.getName())
                        && state.getValue(flag)) {
                    faces.add(direction);
                }
            }
        }
        // The caller's wall test is consulted only when no side flag is set.
        if (faces.isEmpty()) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (supportingWall.test(direction)) faces.add(direction);
            }
        }
        if (faces.isEmpty()) return previousYaw;

        // Clamped so positions just outside the block still rank the faces.
        double x = Math.max(0.0, Math.min(1.0, localX));
        double z = Math.max(0.0, Math.min(1.0, localZ));
        // The strict comparison keeps the earlier face in HORIZONTAL order on ties.
        Direction nearest = faces.get(0);
        for (Direction direction : faces) {
            if (distance(direction, x, z) < distance(nearest, x, z)) nearest = direction;
        }
        for (Direction direction : faces) {
            // Hysteresis: keep the previous facing while it is within 0.075 of the nearest face.
            if (Math.abs(wrapDegrees(direction.toYRot() - previousYaw)) < 0.01F
                    && distance(direction, x, z) <= distance(nearest, x, z) + 0.075) {
                return direction.toYRot();
            }
        }
        return nearest.toYRot();
    }

    /**
     * Distance from the local position to each side. At x = 0.2, WEST is 0.2 and EAST is 0.8.
     */
    private static double distance(Direction face, double x, double z) {
        return switch (face) {
            case NORTH -> z;
            case SOUTH -> 1.0 - z;
            case WEST -> x;
            case EAST -> 1.0 - x;
            // Vertical faces never win.
            default -> Double.POSITIVE_INFINITY;
        };
    }

    /**
     * Wraps into [-180, 180). For example, 350 becomes -10 and -350 becomes 10.
     */
    private static float wrapDegrees(float degrees) {
        return (degrees % 360.0F + 540.0F) % 360.0F - 180.0F;
    }
}

/*
 * Scans the blocks under the given bounds, shrunk slightly, from the bottom layer up to one block
 * above the minimum. It keeps water that has no water directly above or below and stands on a
 * block that blocks motion. It returns the highest such surface lying above the bounds' bottom, or
 * NaN if there is none.
 */
package solletro.client.animation;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/** Finds the highest surface of one-block-deep water on solid ground within the bounds. */
final class ShallowWaterGeometry {
    private ShallowWaterGeometry() {
    }

    static double occupiedSurface(BlockGetter level, AABB bounds) {
        // Shrinking by 0.001 keeps faces that only touch a neighbouring block from pulling that
        // block into the scan.
        AABB contact = bounds.deflate(1.0E-3D);
        double surface = Double.NaN;
        for (int x = Mth.floor(contact.minX); x <= Mth.floor(contact.maxX); x++) {
            for (int z = Mth.floor(contact.minZ); z <= Mth.floor(contact.maxZ); z++) {
                // The upper y bound is capped at the block containing minY + 1, so only the lowest
                // slice of the bounds is scanned.
                for (int y = Mth.floor(contact.minY); y <= Mth.floor(Math.min(
                        contact.maxY, bounds.minY + 1.0D)); y++) {
                    BlockPos position = new BlockPos(x, y, z);
                    FluidState fluid = level.getFluidState(position);
                    if (!fluid.is(FluidTags.WATER)
                            || level.getFluidState(position.above()).is(FluidTags.WATER)
                            || level.getFluidState(position.below()).is(FluidTags.WATER)
                            || !level.getBlockState(position.below()).blocksMotion()) continue;
                    double candidate = y + fluid.getHeight(level, position);
                    // A surface at or below the feet, or a block starting at or above the top of
                    // the bounds, is not counted.
                    if (candidate <= contact.minY || y >= contact.maxY) continue;
                    // The result starts as NaN, so the first candidate found replaces it directly.
                    surface = Double.isFinite(surface) ? Math.max(surface, candidate) : candidate;
                }
            }
        }
        return surface;
    }
}

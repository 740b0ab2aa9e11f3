package solletro.client.animation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** Client-side movement sources for the same remote player. One authoritative frame must not mix two of them per axis. */
final class ClientPlayerMotion {
    private ClientPlayerMotion() {
    }

    static Vec3 velocity(AbstractClientPlayer player) {
        // The local player updates `deltaMovement`. Remote players often have a stale value,
        // so their position difference is used instead.
        return select(player instanceof LocalPlayer, player.getDeltaMovement(), new Vec3(
                player.getX() - player.xo, player.getY() - player.yo, player.getZ() - player.zo));
    }

    /**
     * A non-finite step or a step longer than 8 blocks (64 squared) counts as no motion.
     */
    static Vec3 select(boolean local, Vec3 physics, Vec3 displacement) {
        if (local) return physics;
        if (!Double.isFinite(displacement.x) || !Double.isFinite(displacement.y) || !Double.isFinite(displacement.z)
                // Dimension changes can legitimately move farther in one frame than this ordinary-motion bound.
                || displacement.lengthSqr() > 64) return Vec3.ZERO;
        return displacement;
    }
}

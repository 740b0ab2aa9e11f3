// Stand-in for Minecraft 1.21.1's LocalPlayer: the client's own player, walked by the movement keys: it walks,
// sprints and sneaks along its view, jumps, falls, and stands on the level's blocks; the body follows the head.
// Riding, it hands the movement keys to the boat it rows.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    public final ClientPacketListener connection;
    public Input input = new Input();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void tick() {
        input.tick(minecraft.options);
        if (isPassenger()) {
            if (getVehicle() instanceof Boat boat) boat.setInput(input.left, input.right, input.up, input.down);
            super.tick();
            yHeadRot = getYRot();
            return;
        }
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setShiftKeyDown(input.shiftKeyDown);
        setSprinting(zza > 0.0F && !input.shiftKeyDown && (isSprinting() || minecraft.options.keySprint.isDown()));
        float speed = isSprinting() ? 0.13F : 0.1F;
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        double dx = (xxa * cos - zza * sin) * speed * 2.2;
        double dz = (zza * cos + xxa * sin) * speed * 2.2;
        double dy = onGround() ? (input.jumping ? 0.42 : 0.0) : (getDeltaMovement().y - 0.08) * 0.98;
        setDeltaMovement(dx, dy, dz);
        super.tick();
        land();
        yHeadRot = getYRot();
        if (dx * dx + dz * dz > 1.0E-4 || Math.abs(Mth.wrapDegrees(yHeadRot - yBodyRot)) > 50.0F)
            yBodyRot += Mth.wrapDegrees(yHeadRot - yBodyRot) * 0.3F;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** Stands on the block below the feet, or on top of a block the feet went into. */
    private void land() {
        Vec3 feet = position();
        BlockPos in = BlockPos.containing(feet);
        if (level().getBlockState(in).blocksMotion()) {
            setPos(feet.x, in.getY() + 1.0, feet.z);
            setDeltaMovement(getDeltaMovement().x, 0.0, getDeltaMovement().z);
            setOnGround(true);
            fallDistance = 0.0F;
            return;
        }
        boolean standing = feet.y - in.getY() < 1.0E-3 && level().getBlockState(in.below()).blocksMotion();
        if (!standing && getDeltaMovement().y < 0.0) fallDistance -= (float) getDeltaMovement().y;
        else if (standing) fallDistance = 0.0F;
        setOnGround(standing);
    }

    /** Turns the view by mouse movement (0.15 degrees a pixel), as the game's mouse handler asks. */
    public void turn(double yaw, double pitch) {
        setYRot(getYRot() + (float) yaw * 0.15F);
        setXRot(Mth.clamp(getXRot() + (float) pitch * 0.15F, -90.0F, 90.0F));
        yRotO += (float) yaw * 0.15F;
        xRotO += (float) pitch * 0.15F;
    }
}

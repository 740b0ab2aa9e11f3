package solletro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import solletro.client.PlayerAnimationEngine;
import solletro.client.PlayerPoseState;
import solletro.client.compat.SpatialGuiCompat;
import solletro.client.compat.TouchMotionBridge;
import solletro.mixin.client.AvatarRendererAccessor;

/**
 * Boat rowing pose. Poses the controlling player of a vanilla boat so the arms
 * follow the paddles, and carries a captured rower pose onto other models drawn
 * with the same render state.
 */
public final class BoatRowingPose {
    /**
     * One model pixel, 1/16 block; the seat offsets below are counted in these.
     */
    private static final float PIXEL = 0.0625F;

    private BoatRowingPose() {}

    // One sampler per renderer.
    private static final Map<PlayerRenderer, Sampler> SAMPLERS = new WeakHashMap<>();

    /** Non-null while a sampler is being posed, carrying its partial tick. */
    private static final ThreadLocal<Float> SAMPLING = new ThreadLocal<>();
    /**
     * Keyed by identity, so a pose is found only for the exact render state object it was captured
     * with. beginFrame empties it, so entries never outlive a frame.
     */
    private static final Map<PlayerPoseState, Drawn> DRAWN = new IdentityHashMap<>();

    /** Pose captured for a rower this frame, keyed by its render state. */
    private record Drawn(PlayerModel source, HumanoidPose pose) {}

    /** True while {@link #solve} is posing its own sampler model. */
    public static boolean sampling() {
        return SAMPLING.get() != null;
    }

    /** The sampler's partial tick, or {@code fallback} outside it. */
    public static float partialTick(float fallback) {
        Float partial = SAMPLING.get();
        return partial == null ? fallback : partial;
    }

    /** Drops every sampler and captured pose, and resets the paddle animation. */
    public static void reset() {
        SAMPLERS.clear();
        DRAWN.clear();
        BoatPaddleAnimation.reset();
    }

    /** Forget the last frame's captured avatars. */
    static void beginFrame() {
        DRAWN.clear();
    }

    /**
     * After drawing a rower, capture its pose so another model drawn with the same
     * render state can inherit it. Only rowers are captured.
     */
    public static void remember(AbstractClientPlayer player, PlayerModel model, PlayerPoseState state) {
        // Skipped while a sampler is posed, so the sampler's own model never replaces the captured
        // rower pose. GUI dolls are never captured.
        if (!sampling() && isRower(player) && !AvatarRenderStateTracker.isGuiDoll(state)) {
            DRAWN.put(state, new Drawn(model, HumanoidPose.capture(model)));
        }
    }

    /**
     * Copies the pose captured for {@code state} onto {@code model}, unless
     * {@code model} is the one it was captured from. The counterpart of {@link #remember}.
     * Returns {@code true} if a carry was performed.
     */
    public static boolean carry(PlayerModel model, PlayerPoseState state) {
        Drawn drawn = DRAWN.get(state);
        // The model the pose came from is left alone, since it already holds that pose.
        if (sampling() || AvatarRenderStateTracker.isGuiDoll(state) || drawn == null || drawn.source() == model) {
            return false;
        }
        drawn.pose().apply(model);
        return true;
    }

    /**
     * Living, non-spectating controllers of a vanilla boat, not seen in first person
     * and not posed by a compat mod.
     */
    public static boolean isRower(AbstractClientPlayer player) {
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && player.getVehicle() instanceof Boat boat
                && boat.getControllingPassenger() == player
                && BuiltInRegistries.ENTITY_TYPE.getKey(boat.getType()).getNamespace().equals("minecraft")
                && (player != Minecraft.getInstance().player
                        || !Minecraft.getInstance().options.getCameraType().isFirstPerson())
                && !SpatialGuiCompat.posesAvatar(player)
                && !TouchMotionBridge.ridesBoats();
    }

    /** The seat offset for this rider, scaled by the paddle weight, or ZERO where it isn't active. */
    public static Vec3 riderRenderOffset(AbstractClientPlayer player, float partialTick) {
        // GUI doll draws get no seat offset, even for a rower.
        if (!isRower(player) || AvatarRenderStateTracker.inGuiDoll()) {
            return Vec3.ZERO;
        }
        // The cast holds because isRower already matched the vehicle as a Boat.
        Boat boat = (Boat) player.getVehicle();
        // Scaled by paddle weight: full offset at weight 1, none at 0. Alone, 5 px gives 0.3125
        // blocks; with a chest, 2 px gives 0.125.
        return seatOffset(boat.getViewYRot(partialTick), boat instanceof ChestBoat, boat.getPassengers().size())
                .scale(BoatPaddleAnimation.weight(boat, partialTick));
    }

    /** The rower's seat offset, rotated by the boat's view yaw. */
    public static Vec3 seatOffset(float viewYRot, boolean chest, int passengers) {
        // A chest or a second passenger moves the rower's seat.
        float pixels = chest ? 2.0F : passengers > 1 ? 4.0F : 5.0F;
        // Boat yaw runs opposite the matrix's Y rotation.
        return new Vec3(0.0, 0.0, -pixels * PIXEL).yRot(-viewYRot * Mth.DEG_TO_RAD);
    }

    /**
     * Moves the arms onto the paddles for real draws only. Returns without change while sampling,
     * for non-rowers, for GUI dolls, or at zero weight.
     */
    public static void apply(
            AbstractClientPlayer player, PlayerModel model, PlayerPoseState state, float partialTick) {
        if (sampling() || !isRower(player) || AvatarRenderStateTracker.isGuiDoll(state)) {
            return;
        }
        BoatPaddleAnimation.Frame solution =
                BoatPaddleAnimation.frame((Boat) player.getVehicle(), partialTick, model, state);
        // Zero or negative weight leaves the model's existing pose untouched.
        if (solution == null || solution.weight() <= 0.0F) {
            return;
        }
        BoatRowingGeometry.apply(
                model, solution, player.getSkin().model() == PlayerSkin.Model.SLIM);
    }

    /**
     * Solves the arm targets for the boat's controlling player in model space.
     * When no {@code model} and {@code state} are supplied, a sampler is posed for
     * the player first. Returns null when there is no client player rowing or the
     * pose can't be solved.
     */
    static BoatPaddleAnimation.Frame solve(Boat boat, BoatPaddleAnimation.Pose left, BoatPaddleAnimation.Pose right, float turn, float partialTick,
                                           PlayerModel model, PlayerPoseState state, BoatPaddleAnimation.RiderMotion rider) {
        if (!(boat.getControllingPassenger() instanceof AbstractClientPlayer player)) {
            return null;
        }
        Minecraft game = Minecraft.getInstance();
        PlayerRenderer renderer = (PlayerRenderer)
                game.getEntityRenderDispatcher().getRenderer(player);
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;

        Sampler sampler;
        // A caller-supplied model and state are used as they are; otherwise a sampler is posed.
        if (model != null && state != null) {
            sampler = null;
        } else {
            // The slim flag is fixed by the first player sampled with this renderer.
            sampler = SAMPLERS.computeIfAbsent(renderer, key -> new Sampler(slim));
            // Set before extract and setupAnim so remember, carry and apply stay out of the
            // sampler pass. The finally clears it even when posing throws.
            SAMPLING.set(partialTick);
            try {
                sampler.state.extract(player, sampler.model, partialTick);
                sampler.model.setupAnim(
                        player,
                        sampler.state.walkAnimationPos,
                        sampler.state.walkAnimationSpeed,
                        sampler.state.ageInTicks,
                        sampler.state.yRot,
                        sampler.state.xRot);
            } finally {
                SAMPLING.remove();
            }
            model = sampler.model;
            state = sampler.state;
        }
        // The negated test also rejects NaN. A zero scale would make the stack below impossible to
        // invert.
        if (!(state.scale > 0.0001F)) {
            return null;
        }
        // Boat position relative to the rider's render origin.
        Vec3 relative = new Vec3(
                Mth.lerp(partialTick, boat.xOld, boat.getX()) - state.x,
                Mth.lerp(partialTick, boat.yOld, boat.getY()) - state.y,
                Mth.lerp(partialTick, boat.zOld, boat.getZ()) - state.z);

        // Example: hurt 2, damage 10, partial 0 gives sin(2)*2*10/10 ≈ 1.82, times the hurt
        // direction. Once the hurt time runs out the angle is 0.
        float hurt = (float) boat.getHurtTime() - partialTick;
        float hurtAngle = hurt > 0.0F
                ? Mth.sin(hurt)
                        * hurt
                        * Math.max(0.0F, boat.getDamage() - partialTick)
                        / 10.0F
                        * boat.getHurtDir()
                : 0.0F;
        // No bubble tilt underwater.
        float bubble = boat.isUnderWater() ? 0.0F : boat.getBubbleAngle(partialTick);

        // Rebuild the avatar renderer's transform down to the model root.
        Matrix4f hull = BoatRowingGeometry.boatTransform(relative, boat.getViewYRot(partialTick), hurtAngle, bubble);
        // These steps follow the avatar renderer's own order. Reordering them changes the inverse
        // below and misplaces the arm targets.
        PoseStack stack = new PoseStack();
        Vec3 offset = renderer.getRenderOffset(player, partialTick);
        stack.translate(offset.x, offset.y, offset.z);
        stack.scale(state.scale, state.scale, state.scale);
        AvatarRendererAccessor access = (AvatarRendererAccessor) renderer;
        access.solletro$setupRotations(player, stack, state.ageInTicks, state.bodyRot, partialTick, state.scale);
        stack.scale(-1.0F, -1.0F, 1.0F);
        access.solletro$scale(player, stack, partialTick);
        stack.translate(0.0F, -1.501F, 0.0F);
        PlayerModelRoot.root(model).translateAndRotate(stack);
        // A near-singular matrix has no usable inverse, so give up rather than produce NaN
        // targets.
        if (Math.abs(stack.last().pose().determinant()) < 1.0e-9F) {
            return null;
        }
        // The inverse of model-to-world times the hull transform maps boat space into model space.
        Matrix4f toModel = new Matrix4f(stack.last().pose()).invert().mul(hull);

        boolean raft = boat.getVariant() == Boat.Type.BAMBOO;
        float leftAction = PlayerAnimationEngine.ridingActionWeight(player, "left_arm", partialTick);
        float rightAction = PlayerAnimationEngine.ridingActionWeight(player, "right_arm", partialTick);

        // The last argument is the boat's age in seconds, at 20 ticks per second.
        return BoatRowingGeometry.solve(
                model,
                toModel,
                raft,
                slim,
                left,
                right,
                turn,
                leftAction,
                rightAction,
                rider,
                ((double) boat.tickCount + partialTick) / 20.0);
    }

    /** A private model and render state used for sampling. */
    private static final class Sampler {
        final PlayerPoseState state = new PlayerPoseState();
        final PlayerModel model;

        Sampler(boolean slim) {
            model = new PlayerModel(
                    Minecraft.getInstance().getEntityModels().bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER),
                    slim);
        }
    }
}

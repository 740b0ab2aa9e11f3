/*
 * Keeps per-boat paddle animation state for rendering a rowing player. It steps that state once
 * per boat tick and caches one solved render frame per render frame and partial tick.
 * animation(boat) is the shared entry point: it drops state when no rowing client player controls
 * the boat, rebuilds it after a tick gap or a rower change, and otherwise replays each elapsed
 * tick. Each replayed tick raises a seating weight and advances each side's phase from the boat's
 * paddle flags. Paddle blends leftover position and velocity error into the vanilla paddle curve
 * after a direction change. beginFrame must run once per render frame, or frame() keeps returning
 * the cached solution.
 */
package solletro.client.render;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

import solletro.client.PlayerPoseState;

/** Vanilla boat paddle targets plus a per-boat blend toward them. */
public final class BoatPaddleAnimation {
    /**
     * Phase advance per boat tick for a moving side; targetVelocity divides it by 0.05 seconds per
     * tick to get a rate.
     */
    private static final float STEP = 0.3926991f;
    /**
     * Weak keys let a boat's state go once the boat is otherwise unreachable; reset clears
     * everything explicitly.
     */
    private static final Map<Boat, Animation> BOATS = new WeakHashMap<>();
    /**
     * Render frame counter compared against Animation.frame to decide whether a cached solution is
     * still current.
     */
    private static long frame;

    private BoatPaddleAnimation() {
    }

    /** Arm pitch and swing around the axes used by the vanilla paddle models. */
    public record Pose(float pitch, float yaw) { }

    /** Solved paddle poses, grips, torso pitch and blend weight for rendering. */
    public record Frame(Pose left, Pose right, Vec3 leftGrip, Vec3 rightGrip,
            float torsoPitch, float weight) { }

    /** Clears all animation state. */
    public static void reset() {
        BOATS.clear();
    }

    /** Advances the frame counter used to cache solved frames. */
    public static void beginFrame() {
        frame += 1L;
        BoatRowingPose.beginFrame();
    }

    /** Vanilla paddle pose for the given side and rowing phase. */
    public static Pose vanillaPose(int side, float rotation) {
        // sin maps the phase into [-1, 1], and +1 then /2 turns it into a lerp factor. For
        // example, rotation 0 gives pitch -0.6544985 and yaw about 0.661, and side 1 mirrors that
        // yaw as PI - yaw.
        float pitch = Mth.lerp(((float) Math.sin(-rotation) + 1.0f) / 2.0f, -1.0471976f, -0.2617994f);
        float yaw = Mth.lerp(((float) Math.sin(-rotation + 1.0f) + 1.0f) / 2.0f, -0.7853982f, 0.7853982f);
        return new Pose(pitch, side == 1 ? Mth.PI - yaw : yaw);
    }

    private static Animation animation(Boat boat) {
        // Returns null and discards state unless a rowing client player controls the boat, so
        // every caller must handle null.
        if (!(boat.getControllingPassenger() instanceof AbstractClientPlayer player)
                || !BoatRowingPose.isRower(player)) {
            BOATS.remove(boat);
            return null;
        }
        Animation state = BOATS.computeIfAbsent(boat, Animation::new);
        int elapsed = boat.tickCount - state.tick;
        // A gap over 40 ticks or a backwards tick count gives a fresh Animation seeded from the
        // boat, with weight 0.
        if (elapsed < 0 || elapsed > 40 || state.rowerId != player.getId()) {
            // Start over after a time jump or when the rower changes.
            BOATS.put(boat, state = new Animation(boat));
            return state;
        }
        // Missed ticks are replayed one by one so weight and phase take the same steps as if each
        // tick had been seen; backing is sampled once for all of them.
        if (elapsed > 0) {
            boolean backing = backing(boat, player);
            for (int time = 0; time < elapsed; time++) {
                state.previousWeight = state.weight;
                // Weight rises by 0.2 per tick, reaching 1 after five ticks.
                state.weight = Math.min(1.0f, state.weight + 0.2f);
                for (int side = 0; side < 2; side++) {
                    // 1 when the paddle flag is set, -1 when it is not set and the rider is
                    // backing, otherwise 0 (idle).
                    int vanillaState = boat.getPaddleState(side) ? 1 : backing ? -1 : 0;
                    state.phase[side] += vanillaState * STEP;
                    // Wraps only past 16 turns; subtracting whole turns leaves sin and cos
                    // unchanged while keeping float precision, and % keeps the sign.
                    if (Math.abs(state.phase[side]) > 32.0f * Mth.PI) {
                        state.phase[side] %= Mth.TWO_PI;
                    }
                    state.paddles[side].tick(vanillaState, state.phase[side]);
                }
            }
            state.tick = boat.tickCount;
            // Dropping the cached solution forces the next frame() call to solve again with the
            // new tick state.
            state.solution = null;
        }
        return state;
    }

    /** Advance paddle rotation and grip recovery once per boat tick. */
    public static void tick(Boat boat) {
        // Called only for its side effect of advancing or discarding the boat's state.
        animation(boat);
    }

    /** Smootherstep seating weight between boat ticks. */
    public static float weight(Boat boat, float partialTick) {
        Animation state = animation(boat);
        if (state == null) {
            return 0.0f;
        }
        // Interpolates between the last two tick weights, then applies smootherstep
        // 6t^5-15t^4+10t^3; t = 0.5 gives 0.125*(10-6) = 0.5.
        float t = Mth.lerp(Mth.clamp(partialTick, 0.0f, 1.0f),
                state.previousWeight, state.weight);
        return t * t * t * (10.0f + t * (-15.0f + 6.0f * t));
    }

    /** Vanilla paddle targets plus the current blended sample. */
    public static Frame frame(Boat boat, float partialTick) {
        return frame(boat, partialTick, null, null);
    }

    /** Fully solved render frame, fitted to the rider model when one is supplied. */
    static Frame frame(Boat boat, float partialTick,
            PlayerModel model, PlayerPoseState state) {
        Animation animation = animation(boat);
        if (animation == null) {
            return null;
        }
        partialTick = Mth.clamp(partialTick, 0.0f, 1.0f);
        // The cache is keyed on the global frame counter and the clamped partial tick, so a second
        // call with a different partial in the same frame solves again.
        if (animation.frame != frame || animation.partial != partialTick
                || animation.solution == null) {
            // weight() calls animation() again, but no ticks have elapsed by then, so it returns
            // the same state.
            animation.solution = BoatRowingPose.solve(boat,
                    animation.paddles[0].sample(partialTick),
                    animation.paddles[1].sample(partialTick),
                    weight(boat, partialTick), partialTick, model, state, animation.motion);
            animation.frame = frame;
            animation.partial = partialTick;
        }
        return animation.solution;
    }

    /** Applies the resolved paddle pose. */
    public static void apply(ModelPart paddle, Pose pose) {
        paddle.xRot = pose.pitch();
        paddle.yRot = pose.yaw();
    }

    private static final class Animation {
        final Paddle[] paddles = {new Paddle(0, false, 0), new Paddle(1, false, 0)};
        final float[] phase = new float[2];
        int tick;
        final int rowerId;
        float previousWeight;
        float weight;
        float partial;
        long frame = -1L;
        Frame solution;
        final RiderMotion motion = new RiderMotion();

        Animation(Boat boat) {
            tick = boat.tickCount;
            // Assumes a controlling passenger exists; animation() only constructs after checking
            // for a rowing player.
            rowerId = boat.getControllingPassenger().getId();
            for (int side = 0; side < 2; side++) {
                // Seeds from the boat's own rowing time at partial 1.0 so the blend starts where
                // the vanilla paddle already is.
                phase[side] = boat.getRowingTime(side, 1.0f);
                paddles[side] = new Paddle(side, boat.getPaddleState(side), phase[side]);
            }
        }
    }

    /** Continuous rider-local boat-pitch and handle-pull response. */
    public static final class RiderMotion {
        /**
         * Torso pitch is kept between -45 and 35 degrees; both handle pulls stay within [-5, -1].
         */
        private final Response torso = new Response(16.0f,
                -0.7853982f, 0.61086524f);
        private final Response left = new Response(25.0f, -5.0f, -1.0f);
        private final Response right = new Response(25.0f, -5.0f, -1.0f);

        /** Returns the delayed upper-spine pitch. */
        public float torso(float targetPitch, double y) {
            return torso.update(targetPitch, y);
        }

        float handle(int side, float targetPull, double y) {
            // Side 0 drives the left response; any other value drives the right.
            return (side == 0 ? left : right).update(targetPull, y);
        }
    }

    /**
     * Follows a target with a critically damped spring, using the exact closed-form step for
     * elapsed time delta instead of a numeric integrator.
     */
    private static final class Response {
        private final float rate;
        private final float minimum;
        private final float maximum;
        /**
         * NaN marks that no sample has been taken yet, so the first update snaps to the target.
         */
        private double time = Double.NaN;
        private float value;
        private float velocity;

        Response(float rate, float minimum, float maximum) {
            this.rate = rate;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        float update(float target, double time) {
            // Non-finite input leaves the state untouched and returns the last value.
            if (!Float.isFinite(target) || !Double.isFinite(time)) {
                return value;
            }
            double delta = time - this.time;
            // The first call, time running backwards, or a gap over 0.5 snaps to the target with
            // zero velocity.
            if (!Double.isFinite(this.time) || delta < 0.0 || delta > 0.5) {
                this.time = time;
                value = target;
                velocity = 0.0f;
                return value;
            }
            if (delta == 0.0) {
                return value;
            }
            float error = value - target;
            float decay = (float) Math.exp(-rate * delta);
            float term = (velocity + rate * error) * (float) delta;
            // For example, rate 16, delta 0.05, error 1 from rest: decay is about 0.449, term is
            // 0.8, value becomes about target + 0.809, and velocity is about -5.75.
            value = target + (error + term) * decay;
            velocity = (velocity - rate * term) * decay;
            // Only the value is clamped; the velocity carries on unclamped.
            value = Mth.clamp(value, minimum, maximum);
            this.time = time;
            return value;
        }
    }

    /** One paddle's blend toward the vanilla cycle and its timing. */
    public static final class Paddle {
        private final int side;
        /**
         * -1 backing, 0 idle, 1 rowing, matching the vanillaState values.
         */
        private int direction;
        /**
         * Phase at the end of the current tick; phase(alpha) reaches back one STEP times direction
         * for the tick's start.
         */
        private float phaseEnd;
        // Remaining position and velocity error against the target curve.
        private Pose offset = new Pose(0.0f, 0.0f);
        private Pose velocityOffset = new Pose(0.0f, 0.0f);
        /**
         * Seconds since the last direction change, as the start and end of the current tick; 0.3
         * covers both blend durations, so the initial value means no blend is in progress.
         */
        private float previousTime = 0.3f;
        private float time = 0.3f;

        public Paddle(int side, boolean rowing, float phase) {
            this.side = side;
            this.direction = rowing ? 1 : 0;
            this.phaseEnd = phase;
        }

        /** Boolean vanilla state for the current boat tick. */
        public void tick(boolean paddling, float phase) {
            tick(paddling ? 1 : 0, phase);
        }

        /** Advances one boat tick, blending from the current pose when the direction changes. */
        public void tick(int direction, float phase) {
            if (direction != this.direction) {
                // Freeze both the actual and target position/velocity before the phase advances,
                // then rebase those exact curves so the remaining error keeps its value and slope.
                Pose position = sample(1.0f);
                Pose velocity = velocity(1.0f);
                this.direction = direction;
                this.phaseEnd = phase;
                Pose target = target(0.0f);
                Pose targetVelocity = targetVelocity(0.0f);
                offset = new Pose(position.pitch() - target.pitch(),
                        position.yaw() - target.yaw());
                velocityOffset = new Pose(velocity.pitch() - targetVelocity.pitch(),
                        velocity.yaw() - targetVelocity.yaw());
                // Restarts the blend clock, so this tick spans 0 to 0.05 seconds of the new blend.
                previousTime = 0.0f;
                time = 0.05f;
            } else {
                previousTime = time;
                // Adds 0.05 seconds per tick and caps at 0.3, which is past any blend's end.
                time = Math.min(0.3f, time + 0.05f);
            }
            phaseEnd = phase;
        }

        public Pose sample(float alpha) {
            alpha = Mth.clamp(alpha, 0.0f, 1.0f);
            Pose target = target(alpha);
            float x = progress(alpha);
            // The position weight falls from 1 to 0 by smootherstep. The velocity weight is the
            // quintic basis with unit starting slope, scaled by duration. Both are 0 with zero
            // slope at x = 1, so the pose lands on the target.
            float positionWeight = 1.0f - x * x * x * (10.0f + x * (-15.0f + 6.0f * x));
            float velocityWeight = duration() * (x - x * x * x * (6.0f + x * (-8.0f + 3.0f * x)));
            return new Pose(target.pitch() + offset.pitch() * positionWeight
                    + velocityOffset.pitch() * velocityWeight,
                    target.yaw() + offset.yaw() * positionWeight
                    + velocityOffset.yaw() * velocityWeight);
        }

        private Pose velocity(float alpha) {
            Pose target = targetVelocity(alpha);
            float x = progress(alpha);
            // Time derivatives of the two weights in sample(), used to carry the velocity error
            // across a direction change.
            float positionWeight = -30.0f * x * x * (1.0f - x) * (1.0f - x) / duration();
            float velocityWeight = 1.0f - x * x * (18.0f + x * (-32.0f + 15.0f * x));
            return new Pose(target.pitch() + offset.pitch() * positionWeight
                    + velocityOffset.pitch() * velocityWeight,
                    target.yaw() + offset.yaw() * positionWeight
                    + velocityOffset.yaw() * velocityWeight);
        }

        private float duration() {
            // A blend takes 0.15 seconds (three ticks) while paddling and 0.3 seconds (six ticks)
            // when coming to rest.
            return direction != 0 ? 0.15f : 0.3f;
        }

        private float progress(float alpha) {
            return Mth.clamp(Mth.lerp(alpha, previousTime, time) / duration(), 0.0f, 1.0f);
        }

        private float phase(float alpha) {
            return Mth.lerp(alpha, phaseEnd - direction * STEP, phaseEnd);
        }

        private Pose target(float alpha) {
            // An idle paddle targets the fixed rotation-0 pose.
            return vanillaPose(side, direction == 0 ? 0.0f : phase(alpha));
        }

        private Pose targetVelocity(float alpha) {
            if (direction == 0) {
                return new Pose(0.0f, 0.0f);
            }
            float rotation = phase(alpha);
            float speed = direction * STEP / 0.05f;
            // Chain rule on vanillaPose: half the pitch range, 0.3926991, times cos, times the
            // phase rate. Yaw uses half its range, 0.7853982, and side 1 negates yaw because PI -
            // yaw mirrors it.
            float pitch = -STEP * (float) Math.cos(-rotation) * speed;
            float yaw = -0.7853982f * (float) Math.cos(-rotation + 1.0f) * speed;
            return new Pose(pitch, side == 1 ? -yaw : yaw);
        }
    }

    private static boolean backing(Boat boat, AbstractClientPlayer player) {
        if (player instanceof LocalPlayer local) {
            // For the local player the keys decide: backing means back is held without forward.
            Input input = local.input;
            return input.down && !input.up;
        }
        // For other players, the last-tick displacement is projected onto the boat's facing (-sin
        // yaw, cos yaw). Below -0.01 blocks per tick counts as moving backwards.
        double radians = Math.toRadians(boat.getYRot());
        return -Math.sin(radians) * (boat.getX() - boat.xo)
                + Math.cos(radians) * (boat.getZ() - boat.zo) < -0.01;
    }
}

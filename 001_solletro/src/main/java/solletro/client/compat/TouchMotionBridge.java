/*
 * Couples the player renderer to the optional pose mod through a per-frame sequence keyed by
 * render state. capture() records which PlayerModel a state draws with. apply() runs the mod's
 * full pose on that model and stores a PendingPose. remember() then hands the result to the mod
 * and stores a LayerPose, which other models for the same state, such as armor and capes, copy.
 * FRAMES, APPLIED and DRAWN hold that per-state progress, and fail() clears all three. Linking is
 * lazy and happens once; after a failure, the pose entry points do nothing and the riding settings
 * read false.
 */
package solletro.client.compat;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.FishingRodItem;

import org.joml.Matrix4f;
import org.slf4j.Logger;

import solletro.client.PlayerAnimationEngine;
import solletro.client.PlayerPoseState;
import solletro.client.animation.ModelPose;
import solletro.client.animation.MotionSignals;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.HumanoidPose;
import solletro.client.render.PlayerModelRoot;

/**
 * Loosely couples Punchy after Touch &amp; Motion while reusing the mod's own
 * native model arbitration.
 */
public final class TouchMotionBridge {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The fishing window covers ticks 0 to 15 after a reel and closes at 16.
     */
    static final int REEL_TICKS = 16;
    /**
     * Weak keys let a discarded render state drop its entries without explicit cleanup.
     */
    private static final Map<PlayerPoseState, PlayerModel> FRAMES = new WeakHashMap<>();
    private static final Map<PlayerPoseState, PendingPose> APPLIED = new WeakHashMap<>();
    private static final Map<PlayerPoseState, LayerPose> DRAWN = new WeakHashMap<>();
    /**
     * For each player, the status messages already logged, so note() logs each distinct status
     * once per player.
     */
    private static final Map<AbstractClientPlayer, Set<String>> REPORTED =
            TweakerooCompat.playerStates();
    private static TouchMotionApi api;
    private static boolean initialized;
    /**
     * initialized makes the property check and class probe run once, even when they return null.
     * failed is never reset.
     */
    private static boolean failed;

    /**
     * Lives between apply and remember: the posed model, the torso matrix from begin, and the body
     * part's pose captured before the native pose.
     */
    private record PendingPose(PlayerModel model, Matrix4f baseTorso, ModelPose baseBody) {
    }

    /**
     * The whole humanoid pose after remember, plus the pre-native body pose that cape following
     * restores.
     */
    private record LayerPose(HumanoidPose pose, ModelPose baseBody) {
    }

    private TouchMotionBridge() {
    }

    private static TouchMotionApi api() {
        if (!initialized) {
            initialized = true;
            // The property defaults to "true". Any other value turns linking off for good, because
            // initialized is already set.
            if (!Boolean.parseBoolean(System.getProperty("solletro.touchMotion", "true"))) {
                return null;
            }
            try {
                ClassLoader loader = TouchMotionBridge.class.getClassLoader();
                // Probes without initializing the class, so an absent mod returns null quietly and
                // no static initializers run.
                Class.forName("strm.touchnmotion.interaction.InteractionRuntime", false, loader);
                api = new TouchMotionApi(name -> {
                    try {
                        return Class.forName(name, false, loader);
                    } catch (ClassNotFoundException e) {
                        // Wraps a missing class as IllegalStateException. That lands in the
                        // RuntimeException branch and disables the bridge, unlike the quiet probe
                        // miss above.
                        throw new IllegalStateException(e);
                    }
                });
                LOGGER.info("[Punchy Moves] Touch & Motion linked: original full-pose routine");
            } catch (ClassNotFoundException absent) {
                return null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                fail(incompatible);
            }
        }
        return failed ? null : api;
    }

    public static boolean manages(AbstractClientPlayer player) {
        // GUI doll renders are never managed.
        if (player == null || AvatarRenderStateTracker.inGuiDoll()) {
            return false;
        }
        TouchMotionApi bridge = api();
        if (bridge == null || Minecraft.getInstance() == null
                || !PlayerAnimationEngine.hasPlayerAnimations()) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The local player in first person is left alone.
        if (player == minecraft.player && minecraft.options.getCameraType().isFirstPerson()) {
            return false;
        }
        try {
            PlayerModel nativeModel = ((PlayerRenderer) minecraft.getEntityRenderDispatcher()
                    .getRenderer(player)).getModel();
            // A model that the customization check reports as customized is left to the mod's own
            // hook. The reason is logged once.
            boolean managed = !bridge.customized(nativeModel);
            if (!managed) {
                note(player, "custom EMF model: using Touch & Motion's existing hook");
            }
            return managed;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            fail(incompatible);
            return false;
        }
    }

    public static void capture(PlayerPoseState state, EntityModel<?> model) {
        // Entries from an earlier frame are dropped first, so an old pose cannot leak into this
        // frame even when the state turns out to be unmanaged.
        APPLIED.remove(state);
        DRAWN.remove(state);
        AbstractClientPlayer player = AvatarRenderStateTracker.get(state);
        if (AvatarRenderStateTracker.isGuiDoll(state)
                || !(model instanceof PlayerModel playerModel) || !manages(player)) {
            FRAMES.remove(state);
            return;
        }
        // Records the exact instance. apply() requires the same instance, and the carry methods
        // use it to tell the main model apart from layer models.
        FRAMES.put(state, playerModel);
    }

    public static void apply(AbstractClientPlayer player, PlayerModel model, PlayerPoseState state) {
        // Identity comparison: only the model captured for this state receives the native pose.
        if (FRAMES.get(state) != model || !manages(player)) {
            return;
        }
        APPLIED.remove(state);
        DRAWN.remove(state);
        TouchMotionApi bridge = api();
        try {
            if (!eligible(player)) {
                // In an exclusive state, the mod is told to suspend instead. No PendingPose is
                // stored, so remember and the carry methods do nothing for this state this frame.
                bridge.suspend(player.getUUID());
                note(player, "pose suspended for an exclusive player state");
                return;
            }
            // Order matters: begin records the parts and reads the torso, and baseBody is
            // captured, before applyPose changes anything.
            Matrix4f baseTorso = bridge.begin(player.getUUID(), parts(model));
            ModelPose baseBody = ModelPose.capture(model.body);
            applyPose(bridge, player.getUUID(), model);
            // Stored only after a successful apply. A failure leaves APPLIED without an entry.
            APPLIED.put(state, new PendingPose(model, baseTorso, baseBody));
            note(player, "original full pose applied after Punchy");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            fail(incompatible);
        }
    }

    public static void remember(AbstractClientPlayer player, PlayerModel model, PlayerPoseState state) {
        PendingPose pending = APPLIED.get(state);
        // Runs only for the model that apply posed. Removing the entry makes it run once per
        // apply.
        if (pending == null || pending.model != model) {
            return;
        }
        APPLIED.remove(state);
        TouchMotionApi bridge = api();
        if (bridge == null) {
            return;
        }
        try {
            bridge.remember(player.getUUID(), parts(model), pending.baseTorso);
            // The pose is captured after the mod's remember step, so layers copy exactly what the
            // main model drew.
            DRAWN.put(state, new LayerPose(HumanoidPose.capture(model), pending.baseBody));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            fail(incompatible);
        }
    }

    /** Reads Touch &amp; Motion's boat setting, defaulting ON if unreadable. */
    public static boolean ridesBoats() {
        return riding("ride.boat");
    }

    /** Reads Touch &amp; Motion's minecart setting, defaulting ON. */
    public static boolean ridesMinecarts() {
        return riding("ride.minecart");
    }

    /** Reads Touch &amp; Motion's minecart leg-clutch setting, defaulting ON. */
    public static boolean seatsMinecartLegs() {
        // Both the minecart key and the legs key must be on.
        return riding("ride.minecart") && riding("ride.minecart.legs");
    }

    private static boolean riding(String key) {
        TouchMotionApi bridge = api();
        // Checks the master toggle, then the global enabled setting, then the key. Each reads true
        // if it cannot be read, but with no linked API the result is false.
        return bridge != null && bridge.compatEnabled(true)
                && bridge.setting("touchnmotion.enabled", true)
                && bridge.setting(key, true);
    }

    public static boolean hasPose(PlayerPoseState state) {
        return !failed && DRAWN.containsKey(state);
    }

    public static boolean carryArmor(HumanoidModel<?> model, PlayerPoseState state) {
        // Returns false for the main model itself and when no drawn pose exists. Otherwise it
        // copies the stored full pose onto the given model, for example an armor model.
        if (FRAMES.get(state) == model || !hasPose(state)) {
            return false;
        }
        DRAWN.get(state).pose.apply(model);
        return true;
    }

    public static void carryCape(PlayerModel model, PlayerPoseState state) {
        // As with armor, the main model is excluded, and a state without a drawn pose is skipped.
        if (!hasPose(state) || FRAMES.get(state) == model) {
            return;
        }
        AbstractClientPlayer player = AvatarRenderStateTracker.get(state);
        TouchMotionApi bridge = api();
        if (player == null || bridge == null) {
            return;
        }
        try {
            // An EMF-customized model keeps its own pose.
            if (bridge.customized(model)) {
                return;
            }
            LayerPose pose = DRAWN.get(state);
            // Uses the drawn root and the pre-native body pose recorded for this state.
            carryCapePose(bridge, player.getUUID(), model, pose.pose.root(), pose.baseBody);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            fail(incompatible);
        }
    }

    static void carryCapePose(
            TouchMotionApi bridge,
            UUID player,
            PlayerModel model,
            ModelPose root,
            ModelPose baseBody)
            throws ReflectiveOperationException {
        // Snapshots every part so that a failing carry can restore them before rethrowing. On
        // success, the parts keep the restored root and body plus whatever carry changed.
        ModelPart[] affected = PlayerModelRoot.allParts(model).toArray(ModelPart[]::new);
        ModelPose[] before = new ModelPose[affected.length];
        for (int i = 0; i < affected.length; i++) {
            before[i] = ModelPose.capture(affected[i]);
        }
        try {
            // The drawn root and the pre-native body are put back so carry reads the same torso
            // pose that begin saw on the main model.
            root.apply(PlayerModelRoot.root(model));
            baseBody.apply(model.body);
            bridge.carry(player, parts(model));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            for (int i = 0; i < affected.length; i++) {
                before[i].apply(affected[i]);
            }
            throw failure;
        }
    }

    /**
     * A player is eligible only while alive and not sleeping, flying, swimming
     * or climbing.
     */
    static boolean eligible(
            boolean alive, boolean sleeping, boolean flying, boolean swimming, boolean climbing) {
        // For example, a live player who is swimming: eligible(true, false, false, true, false)
        // gives false.
        return alive && !sleeping && !flying && !swimming && !climbing;
    }

    /** Fishing lasts while the line is out, while swinging, and for a short window after a reel. */
    static boolean fishing(
            boolean rodInHand, boolean lineOut, boolean swinging, int ticksSinceReel) {
        return rodInHand && (lineOut || swinging || ticksSinceReel < REEL_TICKS);
    }

    private static boolean eligible(AbstractClientPlayer player) {
        return eligible(
                        player.isAlive() && !player.isSpectator(),
                        player.isSleeping(),
                        player.isFallFlying() || player.isAutoSpinAttack(),
                        player.getPose() == Pose.SWIMMING
                                || player.isInWater() && !player.isPassenger(),
                        player.onClimbable())
                && !fishing(player);
    }

    private static boolean fishing(AbstractClientPlayer player) {
        boolean rod = player.getMainHandItem().getItem() instanceof FishingRodItem
                || player.getOffhandItem().getItem() instanceof FishingRodItem;
        if (!rod) {
            return false;
        }
        MotionSignals signals = PlayerAnimationEngine.signals(player);
        // The line counts as out if the player's fishing hook is set or the animation signals
        // report fishing.
        boolean line = player.fishing != null || signals != null && signals.fishing;
        // Without signals, MAX_VALUE keeps the reel window closed. Otherwise, a reel 10 ticks ago
        // gives 10 < 16 and still counts as fishing.
        int sinceReel = signals == null
                ? Integer.MAX_VALUE : MotionSignals.since(signals.reeled, player.tickCount);
        return fishing(true, line, player.swinging, sinceReel);
    }

    static Function<String, ModelPart> parts(PlayerModel model) {
        // Any name other than these seven maps to null.
        return name -> switch (name) {
            case "root" -> PlayerModelRoot.root(model);
            case "head" -> model.head;
            case "body" -> model.body;
            case "left_arm" -> model.leftArm;
            case "right_arm" -> model.rightArm;
            case "left_leg" -> model.leftLeg;
            case "right_leg" -> model.rightLeg;
            default -> null;
        };
    }

    /**
     * Applies the model's complete forwarded pose and its visibility mutations
     * as one transaction. A partial failure would otherwise leave the native
     * drawn model half-overwritten.
     */
    static void applyPose(TouchMotionApi bridge, UUID player, PlayerModel model) {
        // Snapshots the pose, visible flag and skipDraw flag of every part, so a failure restores
        // all three.
        ModelPart[] affected = PlayerModelRoot.allParts(model).toArray(ModelPart[]::new);
        ModelPose[] poses = new ModelPose[affected.length];
        boolean[] visible = new boolean[affected.length];
        boolean[] skipDraw = new boolean[affected.length];
        for (int i = 0; i < affected.length; i++) {
            poses[i] = ModelPose.capture(affected[i]);
            visible[i] = affected[i].visible;
            skipDraw[i] = affected[i].skipDraw;
        }
        try {
            bridge.apply(player, parts(model));
        } catch (RuntimeException | LinkageError failure) {
            for (int i = 0; i < affected.length; i++) {
                poses[i].apply(affected[i]);
                affected[i].visible = visible[i];
                affected[i].skipDraw = skipDraw[i];
            }
            throw failure;
        }
    }

    private static void note(AbstractClientPlayer player, String status) {
        Minecraft minecraft = Minecraft.getInstance();
        // Logged only for the local player, and only when this status is new for that player.
        if (minecraft == null || player != minecraft.player
                || !REPORTED.computeIfAbsent(player, ignored -> new HashSet<>()).add(status)) {
            return;
        }
        LOGGER.info("[Punchy Moves] Touch & Motion: {}", status);
    }

    private static void fail(Throwable cause) {
        // Warns once. Later failures only clear the maps again.
        if (!failed) {
            LOGGER.warn("[Punchy Moves] Touch & Motion bridge disabled; retaining Punchy poses", cause);
        }
        failed = true;
        FRAMES.clear();
        APPLIED.clear();
        DRAWN.clear();
    }
}

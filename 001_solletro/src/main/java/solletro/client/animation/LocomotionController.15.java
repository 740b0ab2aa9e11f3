package solletro.client.animation;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import solletro.client.compat.SpatialGuiCompat;

public final class LocomotionController {
	private float motion;
	private float forward;
	private float backward;
	private float left;
	private float right;
	private float sprint;
	private float landingLocomotion;
	private float runStopLocomotion;
	private boolean crawling;
	private boolean falling;
	private FallVariant fallVariant = FallVariant.NONE;
	private boolean elytraFlying;
	private float flyPitch;
	private float flyRoll;
	private float previousSwimPitch;
	private float swimPitch;
	private final ItemSequenceController itemSequence = new ItemSequenceController();
	private final ItemUseController itemUse = new ItemUseController();
	private final WorldInteractionController worldInteraction = new WorldInteractionController();
	private boolean coldLatched;
	private int activeBiomeRule = -1;
	private float biomeEventCooldown;
	private AnimationLibrary.Clip activeBiomePoseClip;
	private boolean idleEventCooldownInitialized;
	private final OneShotLayer jump = new OneShotLayer(6f, 6f, 0f, 0f);
	private final OneShotLayer landing = new OneShotLayer(4f, 4f, 0f, 0.20833333f);
	private final CrouchSequenceController crouch = new CrouchSequenceController();
	private final HoldLayer fence = new HoldLayer(8f, 4f);
	private final HoldLayer walkOnWater = new HoldLayer(8f, 4f);
	private final HoldLayer creativeFly = new HoldLayer(6f, 4f);
	private final ClimbLayer climb = new ClimbLayer(7f, 5f);
	private final LoopLayer fallingLayer = new LoopLayer(1.2f, 3f, 1f, false);
	private final LoopLayer fallEffectLayer = new LoopLayer(1.2f, 3f, 1f, false);
	private final HoldLayer divingIn = new HoldLayer(8f, 6f);
	private final OneShotLayer waterDivePose = new OneShotLayer(8f, 6f, 0f, 0f);
	private final LoopLayer waterDiveLoop = new LoopLayer(8f, 6f, 1f, false);
	private final LoopLayer waterDiveAirLoop = new LoopLayer(8f, 6f, 1f, false);
	private final SwimLayer swim = new SwimLayer(5f, 5f);
	private final HoldLayer lavaDivePose = new HoldLayer(8f, 6f);
	private final LoopLayer lavaDiveAirEffect = new LoopLayer(8f, 6f, 1f, false);
	private final LoopLayer lavaDiveContactEffect = new LoopLayer(8f, 6f, 1f, false);
	private final LoopLayer elytraNormal = new LoopLayer(8f, 6f, 1f, false);
	private final LoopLayer elytraHighSpeedLoop = new LoopLayer(8f, 6f, 1f, false);
	private final HoldLayer elytraRotate = new HoldLayer(8f, 6f);
	private final HoldLayer elytraHoldFirework = new HoldLayer(8f, 6f);
	private final OneShotLayer elytraUseFirework = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer punch = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer toolSwing = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer swordAttack = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer useItemAction = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer throwableThrow = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer hurt = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer handIn = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer itemSwitch = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer itemChangeLeft = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer itemChangeRight = new OneShotLayer(8f, 6f, 0f, 0.33333334f);
	private final OneShotLayer crossbowCharge = new OneShotLayer(8f, 6f, 0f, 0f);
	private final HoldLayer crossbowChargeIdle = new HoldLayer(8f, 6f);
	private final LoopLayer crossbowIdle = new LoopLayer(8f, 6f, 1f, false);
	private final LoopLayer crossbowCharged = new LoopLayer(8f, 6f, 1f, false);
	private final OneShotLayer crossbowShoot = new OneShotLayer(8f, 6f, 0f, 0.33333334f);

	/** Stops every layer and eases the continuous locomotion values back to rest. */
	private void fadeToNeutral() {
		itemUse.clear();
		worldInteraction.tick(false);
		itemSequence.suspend();
		crawling = false;
		elytraFlying = false;
		falling = false;
		fallVariant = FallVariant.NONE;
		snapshotGroundState();
		float alpha = response(9f);
		motion = Mth.lerp(alpha, motion, 0f);
		forward = Mth.lerp(alpha, forward, 0f);
		backward = Mth.lerp(alpha, backward, 0f);
		left = Mth.lerp(alpha, left, 0f);
		right = Mth.lerp(alpha, right, 0f);
		sprint = Mth.lerp(alpha, sprint, 0f);
		landingLocomotion = Mth.lerp(alpha, landingLocomotion, 0f);
		runStopLocomotion = Mth.lerp(alpha, runStopLocomotion, 0f);
		flyPitch = Mth.lerp(response(5.5f), flyPitch, 0f);
		flyRoll = Mth.lerp(response(5.5f), flyRoll, 0f);
		previousSwimPitch = swimPitch;
		swimPitch = Mth.lerp(response(5f), swimPitch, 0f);
		jump.tick(false);
		landing.tick(false);
		runStop.tick(false);
		statusIdle.tick(false, null);
		coldLatched = false;
		cold.tick(false);
		activeBiomeRule = -1;
		activeBiomePoseClip = null;
		biomeEventCooldown = 0f;
		biomePose.tick(false, null);
		biomeEvent.tick(false);
		musicListening.tick(false, null);
		greeting.tick(false);
		idleEvent.tick(false);
		idleEventCooldownInitialized = false;
		panelClip.tick(false);
		punch.tick(false);
		toolSwing.tick(false);
		swordAttack.tick(false);
		useItemAction.tick(false);
		throwableThrow.tick(false);
		hurt.tick(false);
		handIn.tick(false);
		itemSwitch.tick(false);
		itemChangeLeft.tick(false);
		itemChangeRight.tick(false);
		crossbowCharge.tick(false);
		crossbowChargeIdle.tick(false, null);
		crossbowIdle.tick(false, null);
		crossbowCharged.tick(false, null);
		crossbowShoot.tick(false);
		tickCrossbowVisual(false, false, false, false, null, null);
		spearCharge.tick(false, null);
		tridentCharge.tick(false, null);
		spyglassUse.tick(false, null);
		shieldPose.tick(false, null);
		spearAttack.tick(false);
		tridentAttack.tick(false);
		heldItemPose.tick(false, null);
		itemIdle.tick(false, null);
		waistBlend.tick(false, null);
		mapViewPose.tick(false, null);
		armorHelmet.tick(false);
		armorIn.tick(false);
		mining.tick(false, null);
		eating.tick(false, null);
		drinking.tick(false, null);
		fallingLayer.tick(false, null);
		fallEffectLayer.tick(false, null);
		divingIn.tick(false, null);
		waterDiveAirLoop.tick(false, null);
		waterDivePose.tick(false);
		waterDiveLoop.tick(false, null);
		swim.tick(false, Vec3.ZERO, false, null, null, null, null, 1f, 1f);
		lavaDivePose.tick(false, null);
		lavaDiveAirEffect.tick(false, null);
		lavaDiveContactEffect.tick(false, null);
		elytraNormal.tick(false, null);
		elytraHighSpeedLoop.tick(false, null);
		elytraRotate.tick(false, null);
		elytraHoldFirework.tick(false, null);
		elytraUseFirework.tick(false);
		crouch.cancel();
		fence.tick(false, null);
		walkOnWater.tick(false, null);
		creativeFly.tick(false, null);
		climb.tick(false, ClimbDirection.STILL, Float.NaN, null, null, null);
		stateTransition.tick();
	}

	private void snapshotGroundState() {
		previousMotion = motion;
		previousForward = forward;
		previousBackward = backward;
		previousLeft = left;
		previousRight = right;
		previousSprint = sprint;
		previousSprintElapsed = sprintElapsed;
		previousWalkStrength = walkStrength;
		previousGaitAmplitude = gaitAmplitude;
		previousBlockingStrideScale = blockingStrideScale;
		previousLandingLocomotion = landingLocomotion;
		previousRunStopLocomotion = runStopLocomotion;
		previousFlyPitch = flyPitch;
		previousFlyRoll = flyRoll;
		previousStrideDistance = strideDistance;
	}

	private String landingMode() {
		return landingAdditive ? earlyJumpLanding ? "additive_jump_landing" : "additive_landing"
			: "squash_with_moving_locomotion";
	}

	private float gaitDebugAmplitude(WeightedClip clip, float partialTick) {
		return !clip.idleClock && "normalized_blend".equals(clip.mode)
			? Mth.lerp(partialTick, previousGaitAmplitude, gaitAmplitude) : 1f;
	}

	/** Starts the panel clip whenever the spatial GUI reports a new moment. */
	private void tickPanelClip(AbstractClientPlayer player, AnimationLibrary animations) {
		int moments = SpatialGuiCompat.moments(player);
		if (panelMoments >= 0 && moments != panelMoments) {
			AnimationLibrary.Clip clip = animations.action(SpatialGuiCompat.moment());
			if (clip != null) {
				panelClipMirrored = player.getMainArm() == HumanoidArm.LEFT;
				panelClip.start(clip);
			}
		}
		panelMoments = moments;
		if (panelClip.hasClip()) panelClip.tick(!panelClip.finished());
	}

	private static float groundStrideDistance(AbstractClientPlayer player, AnimationLibrary animations) {
		Vec3 panelWalk = SpatialGuiCompat.walkVelocity(player);
		double deltaX = player.getX() - player.xo + panelWalk.x;
		double deltaZ = player.getZ() - player.zo + panelWalk.z;
		float distance = (float) Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		float minimum = Math.max(0f, animations.numericSetting("walking", "minimum_displacement", 0.0005f));
		float maximum = Math.max(minimum, animations.numericSetting("walking", "maximum_displacement", 0.35f));
		return MovementTuning.strideDistance(distance, minimum, maximum);
	}

	private static float strideLengthFor(AbstractClientPlayer player, AnimationLibrary animations) {
		String field = player.isCrouching() ? "crouch_stride_blocks_per_cycle"
			: player.isSprinting() ? "sprint_stride_blocks_per_cycle" : "stride_blocks_per_cycle";
		return Math.max(0.05f, animations.numericSetting("walking", field, player.isCrouching() ? 1.15f : 1.67f));
	}

	private static float maximumGaitCyclesPerSecond(AbstractClientPlayer player, AnimationLibrary animations) {
		String field = player.isCrouching() ? "crouch_max_cycles_per_second"
			: player.isSprinting() ? "sprint_max_cycles_per_second" : "max_cycles_per_second";
		float fallback = player.isCrouching() ? 0.75f : player.isSprinting() ? 1.5833334f : 1.25f;
		return Math.max(0f, animations.numericSetting("walking", field, fallback));
	}

	private void snapshotCrawlState() {
		previousCrawlForward = crawlForward;
		previousCrawlBackward = crawlBackward;
		previousCrawlLeft = crawlLeft;
		previousCrawlRight = crawlRight;
		previousCrawlSpeed = crawlSpeed;
	}

	/** Seeds the crawl blend without interpolation; a near-zero direction defaults to forward. */
	private void initializeCrawlDirection(Direction direction, float horizontalSpeed) {
		float initialForward = direction.magnitude > 0.05f ? direction.forward : 1f;
		float initialBackward = direction.magnitude > 0.05f ? direction.backward : 0f;
		float initialLeft = direction.magnitude > 0.05f ? direction.left : 0f;
		float initialRight = direction.magnitude > 0.05f ? direction.right : 0f;
		crawlForward = initialForward;
		previousCrawlForward = initialForward;
		crawlBackward = initialBackward;
		previousCrawlBackward = initialBackward;
		crawlLeft = initialLeft;
		previousCrawlLeft = initialLeft;
		crawlRight = initialRight;
		previousCrawlRight = initialRight;
		previousCrawlSpeed = crawlSpeed = Mth.clamp(horizontalSpeed / 0.11f, 0f, 1f);
		crawlPhase = 0f;
		previousCrawlPhase = 0f;
	}

	private static void add(List<WeightedClip> clips, AnimationLibrary.Clip clip, float weight) {
		if (clip != null && weight > 0.0001f) {
			clips.add(new WeightedClip(clip, weight, "ground", "normalized_blend", true));
		}
	}

	/** Per-tick blend factor for an exponential approach at the given rate, with 0.05 s ticks. */
	private static float response(float rate) {
		return 1f - (float) Math.exp(-rate * 0.05f);
	}

	private static float smoothStep(float edge0, float edge1, float value) {
		if (edge1 <= edge0) {
			return value >= edge1 ? 1f : 0f;
		}
		float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	private static float wrapUnit(float value) {
		value %= 1f;
		return value < 0f ? value + 1f : value;
	}

	private static float positiveModulo(float value, float divisor) {
		float result = value % divisor;
		return result < 0f ? result + divisor : result;
	}

	/** Interpolates a phase in [0, 1) along the shorter way around the wrap point. */
	private static float lerpWrapped(float previous, float current, float partialTick) {
		float delta = current - previous;
		if (delta < -0.5f) {
			delta += 1f;
		}
		if (delta > 0.5f) {
			delta -= 1f;
		}
		return wrapUnit(previous + delta * partialTick);
	}

	private record Direction(float forward, float backward, float left, float right, float magnitude) {
		private static final Direction NONE = new Direction(0f, 0f, 0f, 0f, 0f);
	}

	private enum ClimbDirection {
		UP,
		DOWN,
		STILL
	}

	private enum WaterEntryVariant {
		NONE,
		DIVE,
		CANNONBALL,
		BELLY_FLOP
	}

	private enum FallVariant {
		NONE,
		NORMAL,
		FREE_FALL,
		EFFECT
	}

	private record SwimIntent(float forward, float vertical, float movement, boolean sprinting) {}

	private record WeightedClip(
			AnimationLibrary.Clip clip,
			float weight,
			String layer,
			String mode,
			boolean idleClock,
			List<AnimationLibrary.ResolvedOverlay> overlays,
			boolean reverse) {
		private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock,
				List<AnimationLibrary.ResolvedOverlay> overlays) {
			this(clip, weight, layer, mode, idleClock, overlays, false);
		}

		private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock) {
			this(clip, weight, layer, mode, idleClock, List.of());
		}
	}

	private record HandedClip(AnimationLibrary.Clip clip, boolean mirror) {}

	/** Cycles through an attack sequence, restarting on a new item or after a pause. */
	private static final class AttackCombo {
		private static final int RESET_AFTER_IDLE_TICKS = 20;
		private Item item;
		private int nextIndex;
		private int lastTriggerTick = Integer.MIN_VALUE;

		private HandedClip next(ItemStack stack, List<AnimationLibrary.HandedAnimation> sequence, int tick) {
			if (sequence != null && !sequence.isEmpty()) {
				Item requestedItem = stack != null && !stack.isEmpty() ? stack.getItem() : Items.AIR;
				if (item != requestedItem || tick - lastTriggerTick > RESET_AFTER_IDLE_TICKS) {
					item = requestedItem;
					nextIndex = 0;
				}
				AnimationLibrary.HandedAnimation selected = sequence.get(nextIndex % sequence.size());
				nextIndex = (nextIndex + 1) % sequence.size();
				lastTriggerTick = tick;
				return new HandedClip(selected.clip(), selected.mirror());
			}
			return new HandedClip(null, false);
		}
	}

	private record ModelPose(float x, float y, float z, float xRotDegrees, float yRotDegrees, float zRotDegrees,
			float xScale, float yScale, float zScale) {
		private static ModelPose capture(ModelPart part) {
			if (part == null) {
				return new ModelPose(0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
			}
			return new ModelPose(part.x, part.y, part.z, (float) Math.toDegrees(part.xRot),
				(float) Math.toDegrees(part.yRot), (float) Math.toDegrees(part.zRot), part.xScale, part.yScale,
				part.zScale);
		}

		private ModelPose subtract(ModelPose other) {
			return new ModelPose(x - other.x, y - other.y, z - other.z, xRotDegrees - other.xRotDegrees,
				yRotDegrees - other.yRotDegrees, zRotDegrees - other.zRotDegrees, xScale - other.xScale,
				yScale - other.yScale, zScale - other.zScale);
		}
	}

	/** Mutable pose accumulator; scale is kept as a delta from 1 so poses can be summed. */
	private static final class Pose {
		private final Vector3f position = new Vector3f();
		private final Vector3f rotation = new Vector3f();
		private final Vector3f scaleDelta = new Vector3f();

		private static Pose identity() {
			return new Pose();
		}

		private static Pose from(AnimationLibrary.Pose pose) {
			Pose result = new Pose();
			result.position.set(pose.position());
			result.rotation.set(pose.rotation());
			result.scaleDelta.set(pose.scale()).sub(1f, 1f, 1f);
			return result;
		}

		private Pose copy() {
			Pose result = new Pose();
			result.position.set(position);
			result.rotation.set(rotation);
			result.scaleDelta.set(scaleDelta);
			return result;
		}

		private void add(Pose pose, float weight) {
			position.add(new Vector3f(pose.position).mul(weight));
			rotation.add(MovementTuning.shortWay(new Vector3f(pose.rotation)).mul(weight));
			scaleDelta.add(new Vector3f(pose.scaleDelta).mul(weight));
		}

		private void multiply(float weight) {
			position.mul(weight);
			MovementTuning.shortWay(rotation).mul(weight);
			scaleDelta.mul(weight);
		}

		private void leanUnder(Pose lean, float weight) {
			position.add(new Vector3f(lean.position).mul(weight));
			Vector3f turn = MovementTuning.shortWay(new Vector3f(lean.rotation));
			if (turn.lengthSquared() > 1e-08f) {
				rotation.set(MovementTuning.leanUnder(rotation, turn, weight));
			}
			scaleDelta.add(new Vector3f(lean.scaleDelta).mul(weight));
		}
	}

	private record OverlayPose(AnimationLibrary.Pose pose, float weight) {
		private static OverlayPose none() {
			return new OverlayPose(AnimationLibrary.Pose.identity(), 0f);
		}
	}

	/** Ramps a blend value from the binding's start to its target while the binding is active. */
	private static final class DeclarativeBlendState {
		private ItemAnimationBindings.BlendBinding binding;
		private float previous;
		private float current;
		private boolean active;
		private long cycle;
		private boolean lastCondition = true;
		private float lastModifier = 1f;

		private DeclarativeBlendState(ItemAnimationBindings.BlendBinding binding) {
			this.binding = binding;
			previous = binding.from();
			current = binding.from();
		}

		private void tick(ItemAnimationBindings.BlendBinding requested, boolean active,
				AnimationExpression.Context context) {
			if (!requested.equals(binding)) {
				binding = requested;
				previous = current = requested.from();
			} else {
				previous = current;
			}
			boolean condition = AnimationExpression.bool(requested.conditionExpression(), context,
				requested.condition());
			lastCondition = condition;
			if (active && condition) {
				if (!this.active) {
					cycle += 1L;
				}
				this.active = true;
				if (requested.durationSeconds() <= 0.0001f) {
					current = requested.to();
					return;
				}
				float modifier = Math.max(0f,
					AnimationExpression.number(requested.modifierExpression(), context, requested.modifier()));
				lastModifier = modifier;
				float step = Mth.clamp(0.05f / requested.durationSeconds() * modifier, 0f, 1f);
				float range = Math.abs(requested.to() - requested.from());
				float delta = range * step;
				if (current < requested.to()) {
					current = Math.min(requested.to(), current + delta);
				} else if (current > requested.to()) {
					current = Math.max(requested.to(), current - delta);
				}
				return;
			}
			previous = current = requested.from();
			this.active = false;
		}

		private float renderWeight(float partialTick) {
			return Mth.clamp(Mth.lerp(partialTick, previous, current), 0f, 1f);
		}

		private long cycle() {
			return cycle;
		}

		private JsonObject debug(float partialTick) {
			JsonObject value = new JsonObject();
			value.addProperty("from", binding.from());
			value.addProperty("to", binding.to());
			value.addProperty("duration_seconds", binding.durationSeconds());
			value.addProperty("render_weight", renderWeight(partialTick));
			value.addProperty("active", active);
			value.addProperty("cycle", cycle);
			value.addProperty("condition", lastCondition);
			value.addProperty("modifier", lastModifier);
			return value;
		}
	}

	private interface ExpressionTimeline {
		String expressionScope(String name);

		long expressionCycle();
	}
}

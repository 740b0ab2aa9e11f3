package solletro.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class LocomotionController {
	private boolean landingAdditive;
	private float landingAmplitude = 1.0F;
	private float previousIdlePhase;
	private float idlePhase;

	private final OneShotLayer jump = new OneShotLayer(6.0F, 6.0F, 0.0F, 0.0F);
	private final OneShotLayer landing = new OneShotLayer(4.0F, 4.0F, 0.0F, 5.0F / 24.0F);
	private final CrouchSequenceController crouch = new CrouchSequenceController();
	private final HoldLayer fence = new HoldLayer(8.0F, 4.0F);
	private final HoldLayer creativeFly = new HoldLayer(6.0F, 4.0F);
	private final ClimbLayer climb = new ClimbLayer(7.0F, 5.0F);
	private final LoopLayer fallingLayer = new LoopLayer(1.2F, 3.0F, 1.0F, false);
	private final OneShotLayer punch = new OneShotLayer(8.0F, 6.0F, 0.0F, 8.0F / 24.0F);
	private final OneShotLayer toolSwing = new OneShotLayer(8.0F, 6.0F, 0.0F, 8.0F / 24.0F);
	private final OneShotLayer swordAttack = new OneShotLayer(8.0F, 6.0F, 0.0F, 8.0F / 24.0F);
	private final OneShotLayer hurt = new OneShotLayer(8.0F, 6.0F, 0.0F, 8.0F / 24.0F);
	private final OneShotLayer handIn = new OneShotLayer(8.0F, 6.0F, 0.0F, 8.0F / 24.0F);
	private final OneShotLayer itemSwitch = new OneShotLayer(8.0F, 6.0F, 0.0F, 8.0F / 24.0F);
	private final OneShotLayer armorHelmet = new OneShotLayer(8.0F, 6.0F, 0.0F, 8.0F / 24.0F);
	private final OneShotLayer armorIn = new OneShotLayer(8.0F, 6.0F, 0.0F, 8.0F / 24.0F);
	private final LoopLayer mining = new LoopLayer(8.0F, 6.0F, 1.0F, true);
	private final LoopLayer eating = new LoopLayer(8.0F, 6.0F, 1.0F, false);
	private final LoopLayer drinking = new LoopLayer(8.0F, 6.0F, 1.0F, false);

	private record Direction(float forward, float backward, float left, float right, float magnitude) {

		private static final Direction NONE = new Direction(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	}

	private enum ClimbDirection {
		UP,
		DOWN,
		STILL
	}

	private enum FallVariant {
		NONE,
		NORMAL,
		FREE_FALL,
		EFFECT
	}

	private record WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock, List<AnimationLibrary.ResolvedOverlay> overlays, boolean reverse) {
		private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock, List<AnimationLibrary.ResolvedOverlay> overlays) {
			this(clip, weight, layer, mode, idleClock, overlays, false);
		}

		private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock) {
			this(clip, weight, layer, mode, idleClock, List.of());
		}
	}

	private void addBoneDebug(
			JsonObject bones,
			String bone,
			Pose blended,
			ModelPose bind,
			ModelPose actual,
			ModelPose skinOverlayLocal,
			List<WeightedClip> ground,
			float renderPhase,
			float partialTick,
			float landingLocomotionWeight
	) {
		JsonObject boneDebug = new JsonObject();
		JsonArray samples = new JsonArray();
		float jumpWeight = jump.renderWeight(partialTick);
		float landingWeight = landing.renderWeight(partialTick);
		float groundEffectiveWeight = landingAdditive
				? 1.0F - jumpWeight
				: (1.0F - jumpWeight) * (1.0F - landingWeight) + landingLocomotionWeight * landingWeight;
		float armGroundRetain = actionArmGroundRetain(bone, partialTick);
		groundEffectiveWeight *= armGroundRetain;
		boneDebug.addProperty("mining_arm_ground_retention", armGroundRetain);
		for (WeightedClip weighted : ground) {
			float time = (weighted.idleClock ? lerpWrapped(previousIdlePhase, idlePhase, partialTick) : MovementTuning.gaitPhase(renderPhase, weighted.reverse)) * weighted.clip.length();
			addSampleDebug(samples, weighted.layer, weighted.mode, weighted.clip, weighted.weight, weighted.weight * groundEffectiveWeight * gaitDebugAmplitude(weighted, partialTick), time, bone);
		}
		addOverlaySampleDebug(samples, "jump", "override_crossfade", jump, jumpWeight * (landingAdditive ? 1.0F : 1.0F - landingWeight), partialTick, bone);
		addLoopSampleDebug(samples, "falling", "override_falling_loop", fallingLayer, partialTick, bone);
		addOverlaySampleDebug(samples, "landing", landingMode(), landing, landingWeight * landingAmplitude, partialTick, bone);
		addOverlaySampleDebug(samples, "punch", "additive_action", punch, punch.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "tool_air_attack", "additive_action", toolSwing, toolSwing.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "sword_attack", "additive_action", swordAttack, swordAttack.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "hurt", "additive_damage_reaction", hurt, hurt.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "hand_in", "additive_action", handIn, handIn.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "item_switch", "additive_action", itemSwitch, itemSwitch.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "armor", "additive_action", armorIn, armorIn.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "helmet", "additive_action", armorHelmet, armorHelmet.renderWeight(partialTick), partialTick, bone);
		addLoopSampleDebug(samples, "mining", "additive_loop", mining, partialTick, bone);
		addLoopSampleDebug(samples, "eat", "additive_consume_loop", eating, partialTick, bone);
		addLoopSampleDebug(samples, "drink", "additive_consume_loop", drinking, partialTick, bone);
		ClipSequencePlayer.Sample crouchSample = crouch.sample(bone, partialTick);
		if (crouchSample.weight() > 0.0001F) {
			JsonObject sample = new JsonObject();
			sample.addProperty("layer", "crouch_" + crouch.phase());
			sample.addProperty("mode", "additive_moving_sequence");
			sample.addProperty("weight", crouchSample.weight());
			sample.add("pose", poseJson(Pose.from(crouchSample.pose())));
			samples.add(sample);
		}
		addHoldSampleDebug(samples, "fence", "additive_hold_last_frame", fence, partialTick, bone);
		addHoldSampleDebug(samples, "creative_fly", "additive_hold_last_frame", creativeFly, partialTick, bone);
		addClimbSampleDebug(samples, climb, partialTick, bone);
		boneDebug.add("json_clip_samples", samples);
		boneDebug.add("json_blended_pose", poseJson(blended));
		boneDebug.add("minecraft_bind_pose", modelPoseJson(bind));
		ModelPose expected = convertedPose(bind, blended);
		boneDebug.add("expected_model_part", modelPoseJson(expected));
		boneDebug.add("actual_model_part", modelPoseJson(actual));
		boneDebug.add("expected_minus_actual", modelPoseJson(expected.subtract(actual)));
		if (skinOverlayLocal != null) {
			boneDebug.addProperty("skin_overlay_space", "child_local_inherits_parent");
			boneDebug.add("skin_overlay_local_pose", modelPoseJson(skinOverlayLocal));
		}
		bones.add(bone, boneDebug);
	}

	private static void addLayerDebug(JsonArray layers, String layer, String mode, AnimationLibrary.Clip clip, float rawWeight, float effectiveWeight, float time) {
		if (clip == null || rawWeight <= 0.0001F) return;
		JsonObject value = new JsonObject();
		value.addProperty("layer", layer);
		value.addProperty("mode", mode);
		value.addProperty("clip", clip.name());
		value.addProperty("raw_weight", rawWeight);
		value.addProperty("effective_weight", effectiveWeight);
		value.addProperty("time_seconds", time);
		value.addProperty("length_seconds", clip.length());
		layers.add(value);
	}

	private static void addOverlayLayerDebug(JsonArray layers, String layer, String mode, OneShotLayer overlay, float effectiveWeight, float partialTick) {
		if (overlay.clip == null) return;
		addLayerDebug(layers, layer, mode, overlay.clip, overlay.renderWeight(partialTick), effectiveWeight, overlay.renderTime(partialTick));
	}

	private static void addSampleDebug(JsonArray samples, String layer, String mode, AnimationLibrary.Clip clip, float rawWeight, float effectiveWeight, float time, String bone) {
		if (clip == null || rawWeight <= 0.0001F) return;
		JsonObject value = new JsonObject();
		value.addProperty("layer", layer);
		value.addProperty("mode", mode);
		value.addProperty("clip", clip.name());
		value.addProperty("raw_weight", rawWeight);
		value.addProperty("effective_weight", effectiveWeight);
		value.addProperty("time_seconds", time);
		value.add("sampled_json_pose", libraryPoseJson(clip.sample(bone, time)));
		samples.add(value);
	}

	private static void addOverlaySampleDebug(JsonArray samples, String layer, String mode, OneShotLayer overlay, float effectiveWeight, float partialTick, String bone) {
		if (overlay.clip == null) return;
		addSampleDebug(samples, layer, mode, overlay.clip, overlay.renderWeight(partialTick), effectiveWeight, overlay.renderTime(partialTick), bone);
	}

	private static void addLoopLayerDebug(JsonArray layers, String layer, String mode, LoopLayer loop, float partialTick) {
		if (loop.clip == null) return;
		float weight = loop.renderWeight(partialTick);
		addLayerDebug(layers, layer, mode, loop.clip, weight, weight, loop.renderTime(partialTick));
	}

	private static void addLoopSampleDebug(JsonArray samples, String layer, String mode, LoopLayer loop, float partialTick, String bone) {
		if (loop.clip == null) return;
		float weight = loop.renderWeight(partialTick);
		addSampleDebug(samples, layer, mode, loop.clip, weight, weight, loop.renderTime(partialTick), bone);
	}

	private static void addHoldLayerDebug(JsonArray layers, String layer, String mode, HoldLayer hold, float partialTick) {
		if (hold.clip == null) return;
		addLayerDebug(layers, layer, mode, hold.clip, hold.renderWeight(partialTick), hold.renderWeight(partialTick), hold.renderTime(partialTick));
	}

	private static void addHoldSampleDebug(JsonArray samples, String layer, String mode, HoldLayer hold, float partialTick, String bone) {
		if (hold.clip == null) return;
		addSampleDebug(samples, layer, mode, hold.clip, hold.renderWeight(partialTick), hold.renderWeight(partialTick), hold.renderTime(partialTick), bone);
	}

	private static void addClimbLayerDebug(JsonArray layers, ClimbLayer climb, float partialTick) {
		if (climb.clip == null) return;
		float weight = climb.renderWeight(partialTick);
		addLayerDebug(layers, climb.stateName(), "exclusive_climbing", climb.clip, weight, weight, climb.renderTime(partialTick));
	}

	private static void addClimbSampleDebug(JsonArray samples, ClimbLayer climb, float partialTick, String bone) {
		if (climb.clip == null) return;
		float weight = climb.renderWeight(partialTick);
		addSampleDebug(samples, climb.stateName(), "exclusive_climbing", climb.clip, weight, weight, climb.renderTime(partialTick), bone);
	}

	private static JsonObject libraryPoseJson(AnimationLibrary.Pose pose) {
		JsonObject value = new JsonObject();
		value.add("position", vectorJson(pose.position()));
		value.add("rotation_degrees", vectorJson(pose.rotation()));
		value.add("scale", vectorJson(pose.scale()));
		return value;
	}

	private static JsonObject poseJson(Pose pose) {
		JsonObject value = new JsonObject();
		value.add("position", vectorJson(pose.position));
		value.add("rotation_degrees", vectorJson(pose.rotation));
		value.add("scale_delta", vectorJson(pose.scaleDelta));
		return value;
	}

	private static JsonObject modelPoseJson(ModelPose pose) {
		JsonObject value = new JsonObject();
		value.add("position", vectorJson(new Vector3f(pose.x, pose.y, pose.z)));
		value.add("rotation_degrees", vectorJson(new Vector3f(pose.xRotDegrees, pose.yRotDegrees, pose.zRotDegrees)));
		value.add("scale", vectorJson(new Vector3f(pose.xScale, pose.yScale, pose.zScale)));
		return value;
	}

	private static JsonArray vectorJson(Vector3f vector) {
		JsonArray value = new JsonArray();
		value.add(vector.x);
		value.add(vector.y);
		value.add(vector.z);
		return value;
	}

	// Model space has Y pointing down, so the clip's Y offset is subtracted.
	private static ModelPose convertedPose(ModelPose bind, Pose pose) {
		return new ModelPose(
				bind.x + pose.position.x,
				bind.y - pose.position.y,
				bind.z + pose.position.z,
				bind.xRotDegrees + pose.rotation.x,
				bind.yRotDegrees + pose.rotation.y,
				bind.zRotDegrees + pose.rotation.z,
				bind.xScale * (1.0F + pose.scaleDelta.x),
				bind.yScale * (1.0F + pose.scaleDelta.y),
				bind.zScale * (1.0F + pose.scaleDelta.z)
		);
	}

	private static void apply(ModelPart part, Pose pose) {
		if (part == null) return;
		part.x += pose.position.x;
		part.y -= pose.position.y;
		part.z += pose.position.z;
		part.xRot += (float) Math.toRadians(pose.rotation.x);
		part.yRot += (float) Math.toRadians(pose.rotation.y);
		part.zRot += (float) Math.toRadians(pose.rotation.z);
		part.xScale *= 1.0F + pose.scaleDelta.x;
		part.yScale *= 1.0F + pose.scaleDelta.y;
		part.zScale *= 1.0F + pose.scaleDelta.z;
	}

	private static Direction direction(AbstractClientPlayer player, Vec3 velocity, float horizontalSpeed) {
		float forwardInput = Mth.clamp(player.zza, -1.0F, 1.0F);
		float leftInput = Mth.clamp(player.xxa, -1.0F, 1.0F);

		// For the local player without a screen open, fall back to the raw movement keys.
		if (player instanceof LocalPlayer) {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft != null
					&& minecraft.player == player
					&& minecraft.screen == null
					&& Math.abs(forwardInput) + Math.abs(leftInput) < 0.01F) {
				forwardInput = (minecraft.options.keyUp.isDown() ? 1.0F : 0.0F) - (minecraft.options.keyDown.isDown() ? 1.0F : 0.0F);
				leftInput = (minecraft.options.keyLeft.isDown() ? 1.0F : 0.0F) - (minecraft.options.keyRight.isDown() ? 1.0F : 0.0F);
			}
		}
		float inputMagnitude = Math.min(1.0F, (float) Math.sqrt(forwardInput * forwardInput + leftInput * leftInput));
		if (Math.abs(forwardInput) >= 0.01F) {
			return new Direction(forwardInput > 0.0F ? 1.0F : 0.0F, forwardInput < 0.0F ? 1.0F : 0.0F, 0.0F, 0.0F, inputMagnitude);
		}
		if (Math.abs(leftInput) >= 0.01F) {
			return new Direction(0.0F, 0.0F, leftInput > 0.0F ? 1.0F : 0.0F, leftInput < 0.0F ? 1.0F : 0.0F, inputMagnitude);
		}
		// No input: derive the direction from the velocity relative to the body yaw.
		if (horizontalSpeed > 0.0125F) {
			float yaw = (float) Math.toRadians(player.yBodyRot);
			forwardInput = (float) (velocity.z * Math.cos(yaw) - velocity.x * Math.sin(yaw));
			leftInput = (float) (velocity.x * Math.cos(yaw) + velocity.z * Math.sin(yaw));
		}
		float magnitude = Math.min(1.0F, (float) Math.sqrt(forwardInput * forwardInput + leftInput * leftInput));
		if (magnitude < 0.0001F) return new Direction(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		if (Math.abs(forwardInput) >= Math.abs(leftInput)) {
			return new Direction(forwardInput > 0.0F ? 1.0F : 0.0F, forwardInput < 0.0F ? 1.0F : 0.0F, 0.0F, 0.0F, magnitude);
		}
		return new Direction(0.0F, 0.0F, leftInput > 0.0F ? 1.0F : 0.0F, leftInput < 0.0F ? 1.0F : 0.0F, magnitude);
	}

	private static Direction creativeFlightDirection(AbstractClientPlayer player, Vec3 velocity, float horizontalSpeed) {
		float forwardInput = Mth.clamp(player.zza, -1.0F, 1.0F);
		float leftInput = Mth.clamp(player.xxa, -1.0F, 1.0F);
		if (Math.abs(forwardInput) + Math.abs(leftInput) < 0.01F && horizontalSpeed > 0.0125F) {
			float yaw = (float) Math.toRadians(player.yBodyRot);
			forwardInput = (float) (velocity.z * Math.cos(yaw) - velocity.x * Math.sin(yaw));
			leftInput = (float) (velocity.x * Math.cos(yaw) + velocity.z * Math.sin(yaw));
		}
		float magnitude = (float) Math.sqrt(forwardInput * forwardInput + leftInput * leftInput);
		if (magnitude < 0.0001F) return Direction.NONE;
		if (magnitude > 1.0F) {
			forwardInput /= magnitude;
			leftInput /= magnitude;
			magnitude = 1.0F;
		}

		return new Direction(
				Math.max(0.0F, forwardInput),
				Math.max(0.0F, -forwardInput),
				Math.max(0.0F, leftInput),
				Math.max(0.0F, -leftInput),
				magnitude
		);
	}

	private static ClimbDirection climbDirection(double verticalDelta) {
		if (verticalDelta > 0.003F) return ClimbDirection.UP;
		if (verticalDelta < -0.003F) return ClimbDirection.DOWN;
		return ClimbDirection.STILL;
	}

	private static float climbTimerMultiplier(AnimationLibrary animations, double verticalDelta) {
		if (!"verticaldelta".equals(animations.timerEffect("climbing"))) return Float.NaN;
		return (float) verticalDelta * animations.timerScale("climbing");
	}

	private static FallVariant selectFallVariant(AnimationLibrary animations, float distance, float downwardSpeed) {
		float effectDistance = Math.max(0.5F, animations.numericSetting("falling", "effect_distance", 13.0F));
		float effectVelocity = Math.max(0.05F, animations.numericSetting("falling", "effect_velocity", 1.05F));
		if (animations.action("falling_effect") != null && (distance >= effectDistance || downwardSpeed >= effectVelocity)) {
			return FallVariant.EFFECT;
		}
		float freeDistance = Math.max(0.5F, animations.numericSetting("falling", "free_fall_distance", 7.0F));
		float freeVelocity = Math.max(0.05F, animations.numericSetting("falling", "free_fall_velocity", 0.72F));
		if (animations.action("falling_free_fall") != null && (distance >= freeDistance || downwardSpeed >= freeVelocity)) {
			return FallVariant.FREE_FALL;
		}
		return FallVariant.NORMAL;
	}

	private static AnimationLibrary.Clip fallClip(AnimationLibrary animations, FallVariant variant) {
		AnimationLibrary.Clip clip = variant == FallVariant.FREE_FALL || variant == FallVariant.EFFECT ? animations.action("falling_free_fall") : null;
		return clip != null ? clip : animations.action("falling");
	}

	private static AnimationLibrary.Clip selectLandingClip(AnimationLibrary animations, float distance, float impactSpeed) {
		float heavyDistance = Math.max(0.5F, animations.numericSetting("landing", "heavy_distance", 8.0F));
		float heavyVelocity = Math.max(0.05F, animations.numericSetting("landing", "heavy_velocity", 0.95F));
		float mediumDistance = Math.min(heavyDistance, Math.max(0.5F, animations.numericSetting("landing", "medium_distance", 4.0F)));
		float mediumVelocity = Math.min(heavyVelocity, Math.max(0.05F, animations.numericSetting("landing", "medium_velocity", 0.58F)));
		String action = distance >= heavyDistance || impactSpeed >= heavyVelocity
				? "landing_heavy"
				: distance >= mediumDistance || impactSpeed >= mediumVelocity
				? "landing_medium"
				: "landing_light";
		// Fall back to lighter variants, then to the generic landing clip.
		AnimationLibrary.Clip clip = animations.action(action);
		if (clip == null && "landing_heavy".equals(action)) clip = animations.action("landing_medium");
		if (clip == null) clip = animations.action("landing_light");
		return clip != null ? clip : animations.action("landing");
	}

}

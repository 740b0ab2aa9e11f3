package solletro.client.animation;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class LocomotionController {
	private float previousSprint;

	private float sprint;

	private boolean landingAdditive;

	private float landingAmplitude = 1.0F;

	private float previousRunStopLocomotion;

	private float runStopLocomotion;

	private boolean creativeFlying;

	private boolean climbing;

	private boolean crawling;

	private boolean falling;

	private boolean diving;

	private boolean diveLanding;

	private boolean swimming;

	private boolean waterDiveContact;

	private boolean waterDiveLooping;

	private boolean lavaDiving;

	private boolean lavaDiveContact;

	private boolean elytraFlying;

	private boolean passengerAnimating;

	private float previousPassengerMoving;

	private float passengerMoving;

	private Entity activePassengerVehicle;

	private float passengerRiderVerticalOffset;

	private float passengerRootVerticalOrigin;

	private float passengerIdleStrength = 1.0F;

	private float previousElytraBank;

	private float elytraBank;

	private float previousFlyPitch;

	private float flyPitch;

	private float previousFlyRoll;

	private float flyRoll;

	private float previousSwimPitch;

	private float swimPitch;

	private boolean spearChargeLeft;

	private boolean spearAttackLeft;

	private boolean tridentChargeLeft;

	private boolean tridentAttackLeft;

	private boolean heldItemPoseMirrored;

	private boolean heldItemPoseLeft;

	private ItemStack heldItemPoseStack = ItemStack.EMPTY;

	private ItemStack mainHandOverlayStack = ItemStack.EMPTY;

	private boolean mainHandOverlayLeft;

	private boolean itemIdleMirrored;

	private boolean itemIdleLeft;

	private ItemStack itemIdleStack = ItemStack.EMPTY;

	private boolean handInLeft;

	private float fenceBalanceInfluence = 1.0F;

	private AnimationLibrary.LocomotionInfluence coldLocomotionInfluence = new AnimationLibrary.LocomotionInfluence(1.0F,
			1.0F, 1.0F);

	private boolean handInMirrored;

	private boolean miningMirrored;

	private boolean toolSwingMirrored;

	private boolean punchMirrored;

	private boolean handInOwnsPose = true;

	private boolean useItemActionMirrored;

	private boolean throwableThrowMirrored;

	private boolean throwableThrowLeft;

	private final ItemSequenceController itemSequence = new ItemSequenceController();

	private String activeBiomePoseLayer = "fullbody";

	private String activeBiomeEventLayer = "upperbody";

	private boolean musicMirrored;

	private final OneShotLayer jump = new OneShotLayer(6.0F, 6.0F, 0.0F, 0.0F);

	private final CrouchSequenceController crouch = new CrouchSequenceController();

	private final HoldLayer fence = new HoldLayer(8.0F, 4.0F);

	private final HoldLayer walkOnWater = new HoldLayer(8.0F, 4.0F);

	private final HoldLayer creativeFly = new HoldLayer(6.0F, 4.0F);

	private final ClimbLayer climb = new ClimbLayer(7.0F, 5.0F);

	private final LoopLayer fallingLayer = new LoopLayer(1.2F, 3.0F, 1.0F, false);

	private final LoopLayer fallEffectLayer = new LoopLayer(1.2F, 3.0F, 1.0F, false);

	private final HoldLayer divingIn = new HoldLayer(8.0F, 6.0F);

	private final OneShotLayer waterDivePose = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.0F);

	private final LoopLayer waterDiveAirLoop = new LoopLayer(8.0F, 6.0F, 1.0F, false);

	private final SwimLayer swim = new SwimLayer(5.0F, 5.0F);

	private final HoldLayer lavaDivePose = new HoldLayer(8.0F, 6.0F);

	private final LoopLayer lavaDiveAirEffect = new LoopLayer(8.0F, 6.0F, 1.0F, false);

	private final LoopLayer lavaDiveContactEffect = new LoopLayer(8.0F, 6.0F, 1.0F, false);

	private final HoldLayer elytraRotate = new HoldLayer(8.0F, 6.0F);

	private final OneShotLayer punch = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

	private final OneShotLayer toolSwing = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

	private final OneShotLayer swordAttack = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

	private final OneShotLayer useItemAction = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

	private final OneShotLayer throwableThrow = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

	private final OneShotLayer hurt = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

	private final OneShotLayer handIn = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

	private final HoldLayer spearCharge = new HoldLayer(8.0F, 6.0F);

	private Pose composePose(String bone, List<WeightedClip> ground, float renderPhase, float renderIdlePhase, float partialTick, float landingLocomotionWeight) {
		AnimationLibrary library = this.activeAnimationLibrary;
		OverlayPose diveLoop;
		Pose groundPose = this.sampleGround(bone, ground, renderPhase, renderIdlePhase, partialTick);
		Pose pose = groundPose.copy();
		if (this.passengerAnimating) {
			OverlayPose pose3D = this.passengerPose.sample(bone, partialTick);
			this.addOverlay(pose, pose3D);
			if ("root".equals(bone)) {
				pose.position.y -= this.passengerRootVerticalOrigin * pose3D.weight;
			}
			float moving = OneShotLayer.smootherStep(Mth.lerp(partialTick,
					this.previousPassengerMoving,
					this.passengerMoving));
			OverlayPose passengerSeated = this.passengerIdle.sample(bone, partialTick);
			OverlayPose passengerWalking = this.passengerFast.sample(bone, partialTick);
			if (passengerSeated.weight > 0.0001F && !(this.activePassengerVehicle instanceof Boat)) {
				pose.add(Pose.from(passengerSeated.pose), passengerSeated.weight * (1.0F - moving) * this.passengerIdleStrength);
			}
			if (passengerWalking.weight > 0.0001F) {
				pose.add(Pose.from(passengerWalking.pose), passengerWalking.weight * moving);
			}
			if ("root".equals(bone)) {
				pose.position.y -= this.passengerRiderVerticalOffset;
			}
			this.applyVehicleHold(bone, pose, partialTick);
			return this.stateTransition.apply(bone, pose, partialTick);
		}
		if (this.elytraFlying) {
			diveLoop = this.sampleElytraLoop(bone, partialTick);
			pose = this.blendOverride(pose, diveLoop);
			diveLoop = this.elytraRotate.sample(bone, partialTick);
			if (diveLoop.weight > 0.0001F) {
				pose.add(Pose.from(diveLoop.pose), diveLoop.weight);
			}
			pose = this.applyElytraFirework(pose, bone, partialTick);
			pose = this.applyFlyingAttacks(pose, bone, partialTick);
			float roll = Mth.lerp(partialTick, this.previousElytraBank, this.elytraBank);
			if ("root".equals(bone)) {
				pose.rotation.z += roll;
			}
			return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
		}
		if (this.creativeFlying) {
			diveLoop = this.creativeFly.sample(bone, partialTick);
			if (diveLoop.weight > 0.0001F) {
				pose.add(Pose.from(diveLoop.pose), diveLoop.weight);
			}
			float pitch = Mth.lerp(partialTick, this.previousFlyPitch, this.flyPitch);
			float z = Mth.lerp(partialTick, this.previousFlyRoll, this.flyRoll);
			if ("root".equals(bone)) {
				pose.rotation.x += pitch;
				pose.rotation.z += z;
			} else if ("head".equals(bone)) {
				Quaternionf inverse = new Quaternionf().rotationZYX((float)Math.toRadians(z), 0.0F, (float)Math.toRadians(pitch)).invert();
				Vector3f correction = QuaternionAngles.zyx(inverse);
				pose.rotation.add((float)Math.toDegrees(correction.x), (float)Math.toDegrees(correction.y), (float)Math.toDegrees(correction.z));
			}
			pose = this.applyFlyingAttacks(pose, bone, partialTick);
			return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
		}
		OverlayPose diveFloat = this.climb.sample(bone, partialTick);
		if (!this.climbing && !(diveFloat.weight > 0.0001F)) {
			if (this.crawling) {
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.diving) {
				diveLoop = this.divingIn.sample(bone, partialTick);
				OverlayPose divePush = this.jump.sample(bone, partialTick);
				pose = this.blendOverride(pose, new OverlayPose(divePush.pose, divePush.weight * 0.15F));
				if (diveLoop.weight > 0.0001F) {
					pose.add(Pose.from(diveLoop.pose), diveLoop.weight);
				}
				this.addOverlay(pose, this.waterDiveAirLoop.sample(bone, partialTick));
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.waterDiveContact) {
				pose = this.blendOverride(pose, this.waterDivePose.sample(bone, partialTick));
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.waterDiveLooping) {
				pose = this.waterDiveLoopPose(pose, bone, partialTick);
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.swimming) {
				pose = this.blendOverride(pose, this.swim.sample(bone, partialTick));
				if ("root".equals(bone)) pose.rotation.x += Mth.lerp(partialTick, this.previousSwimPitch, this.swimPitch);
				pose = this.applyWaterEntryRecovery(pose, bone, partialTick);
				float swimArmRetain = Math.min(this.swimmingActionArmRetain(bone, partialTick), this.swimmingItemUseArmRetain(bone, partialTick));
				if (swimArmRetain < 0.9999F) pose.multiply(swimArmRetain);
				pose = this.applyRetainedAction(pose, bone, "mining", this.mining.clip, this.miningMirrored, this.sampleHanded(this.mining, bone, partialTick, this.miningMirrored));
				pose = this.applyRetainedAttacks(pose, bone, partialTick, false);
				this.addOverlay(pose, this.sampleHanded(this.useItemAction, bone, partialTick, this.useItemActionMirrored));
				pose = this.applyHandItemUse(pose, bone, partialTick);
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.lavaDiving || this.lavaDiveContact) {
				OverlayPose lavaFloat = this.lavaDivePose.sample(bone, partialTick);
				if (lavaFloat.weight > 0.0001F) {
					pose.add(Pose.from(lavaFloat.pose), lavaFloat.weight);
				}
				diveFloat = this.lavaDiving ? this.lavaDiveAirEffect.sample(bone, partialTick) : this.lavaDiveContactEffect.sample(bone, partialTick);
				if (diveFloat.weight > 0.0001F) {
					pose.add(Pose.from(diveFloat.pose), diveFloat.weight);
				}
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.itemSequence.replacesFalling()) {
				return this.stateTransition.apply(bone, this.applyItemSequence(Pose.identity(), bone, partialTick), partialTick);
			}
			if (this.falling) {
				OverlayPose fall = this.jump.sample(bone, partialTick);
				if (fall.weight > 0.0001F) pose = this.blendOverride(pose, fall);
				fall = this.fallingLayer.sample(bone, partialTick);
				pose = this.blendOverride(pose, fall);
				OverlayPose effect = this.fallEffectLayer.sample(bone, partialTick);
				if (effect.weight > 0.0001F) pose.add(Pose.from(effect.pose), effect.weight);
				return this.fallingTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.diveLanding) {
				diveFloat = this.sampleLanding(bone, partialTick);
				pose = this.blendOverride(pose, diveFloat);
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			pose = this.applyWaterEntryRecovery(pose, bone, partialTick);
			pose = this.blendOverride(pose, this.statusIdle.sample(bone, partialTick));
			boolean airborneSprint = this.jump.renderWeight(partialTick) > 0.0001F;
			boolean sprinting = Mth.lerp(partialTick, this.previousSprint, this.sprint) >= 0.5F;
			float coldRetain = this.isColdUpperBodyBone(bone)
					? this.configuredRetain(
							this.cold.renderWeight(partialTick),
							this.coldLocomotionInfluence,
							sprinting,
							airborneSprint)
					: 1.0F;
			float swingRetain = this.armSwingSuppressionWeight(bone, partialTick);
			float swingSuppression = Math.min(this.actionArmGroundRetain(bone, partialTick),
					1.0F - swingRetain);
			float actionRetain = Math.min(
					Math.min(coldRetain, swingSuppression),
					this.lungeGroundRetain(bone, partialTick));
			if (actionRetain < 0.9999F) {
				groundPose.multiply(actionRetain);
				if ("right_arm".equals(bone) || "left_arm".equals(bone)) {
					Pose walkingArm = this.sampleGround(
							bone,
							ground,
							renderPhase,
							renderIdlePhase,
							partialTick,
							true);
					float carryWeight = Math.min(
							1.0F - actionRetain,
							Math.max(this.bothHandsWeight(bone, partialTick), swingRetain))
							* Math.min(coldRetain, this.lungeGroundRetain(bone, partialTick));
					groundPose.add(walkingArm, carryWeight);
				}
				pose = groundPose.copy();
			}
			float singleHandClip = !"right_arm".equals(bone) && !"left_arm".equals(bone)
					? 1.0F
					: 1.0F - this.bothHandsWeight(bone, partialTick);
			OverlayPose jumpPose = this.jump.sample(bone, partialTick);
			if (swingRetain > 0.0001F) {
				AnimationLibrary.Pose carriedJump = this.jump.poses.sampleCarry(bone, partialTick);
				AnimationLibrary.Pose jumpResult = ClipSequencePlayer.mix(jumpPose.pose, carriedJump, swingRetain);
				float jumpGroundRetain = Math.max(
						actionRetain,
						swingRetain * Math.min(coldRetain, this.lungeGroundRetain(bone, partialTick)));
				pose = this.blendOverride(pose, new OverlayPose(jumpResult, jumpPose.weight * jumpGroundRetain));
			} else {
				pose = this.blendOverride(pose, new OverlayPose(jumpPose.pose, jumpPose.weight * actionRetain));
			}
			OverlayPose landingFall = this.sampleLanding(bone, partialTick);
			if (landingFall.weight > 0.0001F) {
				if (this.landingAdditive) pose.add(Pose.from(landingFall.pose), landingFall.weight * this.landingAmplitude * singleHandClip);
				else {
					Pose locomotion = Pose.from(landingFall.pose);
					locomotion.add(groundPose, Mth.clamp(landingLocomotionWeight, 0.0F, 1.0F));
					pose = this.blendPose(pose, locomotion, landingFall.weight * singleHandClip);
				}
			}
			OverlayPose decelerate = this.runStop.sample(bone, partialTick);
			if (decelerate.weight > 0.0001F) {
				if (library.numericSetting("run_stop", "additive", 0.0F) > 0.5F) this.addOverlay(pose, new OverlayPose(decelerate.pose, decelerate.weight * singleHandClip));
				else {
					float locomotion = OneShotLayer.smootherStep(Mth.lerp(partialTick, this.previousRunStopLocomotion, this.runStopLocomotion));
					Pose localLocomotion = Pose.from(decelerate.pose);
					this.blendPose(localLocomotion, groundPose, locomotion);
					pose = this.blendPose(pose, localLocomotion, decelerate.weight * singleHandClip);
				}
			}
			float itemLocomotionRetain = this.itemLocomotionTransitionRetain(partialTick) * singleHandClip;
			decelerate = this.runStart.sample(bone, partialTick);
			if (decelerate.weight > 0.0001F) {
				pose = this.blendPose(pose, Pose.from(decelerate.pose), decelerate.weight * itemLocomotionRetain);
			}
			decelerate = this.runStageTransition.sample(bone, partialTick);
			if (decelerate.weight > 0.0001F) {
				pose = this.blendPose(pose, Pose.from(decelerate.pose), decelerate.weight * itemLocomotionRetain);
			}
			if (this.biomeLayerAllowsBone(this.activeBiomePoseLayer, bone)) {
				this.addOverlay(pose, this.biomePose.sample(bone, partialTick));
			}
			if (this.biomeLayerAllowsBone(this.activeBiomeEventLayer, bone)) {
				this.addOverlay(pose, this.biomeEvent.sample(bone, partialTick));
			}
			this.addOverlay(pose, this.sampleHanded(this.musicListening, bone, partialTick, this.musicMirrored));
			this.addOverlay(pose, this.greeting.sample(bone, partialTick));
			this.addOverlay(pose, this.idleEvent.sample(bone, partialTick));
			this.addOverlay(pose, this.sampleHanded(this.panelClip, bone, partialTick, this.panelClipMirrored));
			if (this.isColdUpperBodyBone(bone)) this.addOverlay(pose, this.cold.sample(bone, partialTick));
			OverlayPose handInFloat = this.withDeclarativeBlend(this.mainHandOverlayStack, "hand_in",
					this.sampleHanded(this.handIn, bone, partialTick, this.handInMirrored), partialTick);
			OverlayPose heldItemFloat = this.withDeclarativeBlend(this.heldItemPoseStack, "pose",
					this.sampleHanded(this.heldItemPose, bone, partialTick, this.heldItemPoseMirrored), partialTick);
			heldItemFloat = new OverlayPose(heldItemFloat.pose,
					HeldPoseRules.underAction(heldItemFloat.weight, this.primaryActionCover(bone, partialTick)));
			OverlayPose itemIdleFloat = this.withDeclarativeBlend(this.itemIdleStack, "idle",
					this.sampleHanded(this.itemIdle, bone, partialTick, this.itemIdleMirrored), partialTick);
			OverlayPose useItemFloat = this.sampleHanded(this.useItemAction, bone, partialTick, this.useItemActionMirrored);
			OverlayPose throwableThrowFloat = this.withDeclarativeBlend(this.mainHandOverlayStack, "throwable",
					this.sampleHanded(this.throwableThrow, bone, partialTick, this.throwableThrowMirrored), partialTick);
			boolean handInOwnsHeldPose = this.handInOwnsPose && this.handIn.hasClip() && heldItemFloat.weight > 0.0001F;
			boolean throwableThrowOwnsBody = this.throwableThrow.hasClip();
			if (throwableThrowOwnsBody) {
				this.addExclusiveOverlays(pose,
						this.fadeUnderRelease(handInFloat, throwableThrowFloat),
						this.fadeUnderRelease(heldItemFloat, throwableThrowFloat),
						throwableThrowFloat);
			} else if (handInOwnsHeldPose) {
				this.addExclusiveOverlays(pose, this.handInForHandoff(bone, partialTick), heldItemFloat);
			} else {
				this.addOverlay(pose, handInFloat);
			}
			pose = this.applyConfiguredOverlays(pose, library, this.mainHandOverlayStack, "hand_in", this.handInLeft,
					bone, this.handIn.clip, this.handIn.renderTime(partialTick), handInFloat.weight);
			pose = this.applyConfiguredOverlays(pose, library, this.mainHandOverlayStack,
					"throwable", this.throwableThrowLeft, bone, this.throwableThrow.clip,
					this.throwableThrow.renderTime(partialTick), throwableThrowFloat.weight);
			this.addOverlay(pose, this.itemSwitch.sample(bone, partialTick));
			this.addOverlay(pose, this.itemChangeLeft.sample(bone, partialTick));
			this.addOverlay(pose, this.itemChangeRight.sample(bone, partialTick));
			if (!throwableThrowOwnsBody && !handInOwnsHeldPose) {
				this.addOverlay(pose, heldItemFloat);
			}
			pose = this.applyConfiguredOverlays(pose, library, this.heldItemPoseStack, "pose", this.heldItemPoseLeft,
					bone, this.heldItemPose.clip, this.heldItemPose.renderTime(partialTick), heldItemFloat.weight);
			this.addOverlay(pose, itemIdleFloat);
			pose = this.applyConfiguredOverlays(pose, library, this.itemIdleStack, "idle", this.itemIdleLeft, bone,
					this.itemIdle.clip, this.itemIdle.renderTime(partialTick), itemIdleFloat.weight);
			this.addOverlay(pose, this.sampleHanded(this.mapViewPose, bone, partialTick, this.mapViewPoseMirrored));
			OverlayPose miningFloat = this.withDeclarativeBlend(this.mainHandOverlayStack, "mining",
					this.sampleHanded(this.mining, bone, partialTick, this.miningMirrored), partialTick);
			if (!throwableThrowOwnsBody) {
				pose = this.applyRetainedAction(pose, bone, "mining", this.mining.clip, this.miningMirrored, miningFloat);
			}
			pose = this.applyConfiguredOverlays(pose, library, this.mainHandOverlayStack, "mining", this.mainHandOverlayLeft, bone,
					this.mining.clip, this.mining.renderTime(partialTick), this.mining.renderWeight(partialTick));
			this.addConsumptionOverlay(pose, bone, this.sampleConsumption(this.eating, bone, partialTick, this.eatingLeft));
			this.addConsumptionOverlay(pose, bone, this.sampleConsumption(this.drinking, bone, partialTick, this.drinkingLeft));
			if (!throwableThrowOwnsBody) {
				pose = this.applyRetainedAttacks(pose, bone, partialTick);
			}
			pose = this.applyActiveAttackOverlays(pose, library, bone, partialTick,
					this.withDeclarativeBlend(this.mainHandOverlayStack, "attack", this.sampleHanded(this.toolSwing, bone, partialTick, this.toolSwingMirrored), partialTick),
					this.withDeclarativeBlend(this.mainHandOverlayStack, "attack", this.sampleHanded(this.punch, bone, partialTick, this.punchMirrored), partialTick),
					this.withDeclarativeBlend(this.mainHandOverlayStack, "attack", this.swordAttack.sample(bone, partialTick), partialTick));
			if (!throwableThrowOwnsBody) {
				this.addOverlay(pose, useItemFloat);
			}
			pose = this.applyCrossbowVisual(pose, bone, partialTick);
			this.addOverlay(pose, this.sampleHanded(this.spearCharge, bone, partialTick, this.spearChargeLeft));
			this.addOverlay(pose, this.sampleHanded(this.spearAttack, bone, partialTick, this.spearAttackLeft));
			this.addOverlay(pose, this.sampleHanded(this.tridentCharge, bone, partialTick, this.tridentChargeLeft));
			this.addOverlay(pose, this.sampleHanded(this.tridentAttack, bone, partialTick, this.tridentAttackLeft));
			pose = this.applySpyglassPose(pose, bone, partialTick);
			this.addOverlay(pose, this.shieldPose.sample(bone, partialTick));
			this.addOverlay(pose, this.hurt.sample(bone, partialTick));
			this.addOverlay(pose, this.armorIn.sample(bone, partialTick));
			this.addOverlay(pose, this.armorHelmet.sample(bone, partialTick));
			OverlayPose prep = this.waistBlend.sample(bone, partialTick);
			this.addOverlay(pose, prep);
			ClipSequencePlayer.Sample sequenceCrouch = this.crouch.sample(bone, partialTick);
			boolean crouchOwnsArms = !"right_arm".equals(bone)
					&& !"left_arm".equals(bone)
					&& !this.isItemAttachmentBone(bone);
			if (sequenceCrouch.weight() > 0.0001F && !crouchOwnsArms) {
				pose.add(Pose.from(sequenceCrouch.pose()), sequenceCrouch.weight());
			}
			OverlayPose fence = this.withDeclarativeBlend(ItemStack.EMPTY, "fence",
					this.fence.sample(bone, partialTick), partialTick);
			if (fence.weight > 0.0001F && !this.isItemAttachmentBone(bone)) {
				pose.add(Pose.from(fence.pose), fence.weight * this.fenceBalanceInfluence);
			}
			OverlayPose waterLayer = this.walkOnWater.sample(bone, partialTick);
			if (waterLayer.weight > 0.0001F) {
				pose.add(Pose.from(waterLayer.pose), waterLayer.weight);
			}
			pose = this.applyItemSequence(pose, bone, partialTick);
			if (crouchOwnsArms) {
				if (sequenceCrouch.weight() > 0.0001F) {
					pose.leanUnder(
							Pose.from(sequenceCrouch.pose()),
							sequenceCrouch.weight());
				}
			} else if (!this.isItemAttachmentBone(bone)) {
				this.keepArmOnLean(pose, bone, partialTick);
			}
			pose = this.stateTransition.apply(bone, pose, partialTick);
			return pose;
		}
		pose = this.blendOverride(pose, diveFloat);
		float climbRetain = this.swimmingActionArmRetain(bone, partialTick);
		if (climbRetain < 0.9999F) pose.multiply(climbRetain);
		pose = this.applyRetainedAction(pose, bone, "mining", this.mining.clip, this.miningMirrored, this.sampleHanded(this.mining, bone, partialTick, this.miningMirrored));
		pose = this.applyRetainedAttacks(pose, bone, partialTick, false);
		this.addOverlay(pose, this.sampleHanded(this.useItemAction, bone, partialTick, this.useItemActionMirrored));
		return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
	}
}

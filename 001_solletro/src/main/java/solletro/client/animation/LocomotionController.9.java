package solletro.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

public final class LocomotionController {
    private float previousForward;
    private float forward;
    private float previousBackward;
    private float backward;
    private float previousLeft;
    private float left;
    private float previousRight;
    private float right;
    private float previousGaitAmplitude = 1.0F;
    private float gaitAmplitude = 1.0F;
    private boolean landingAdditive;
    private boolean earlyJumpLanding;
    private float landingAmplitude = 1.0F;
    private float fallingBlendInResponse = 1.2F;
    private float previousRunStopLocomotion;
    private float runStopLocomotion;
    private float previousIdlePhase;
    private float idlePhase;
    private boolean nextHopRight = true;
    private boolean alignmentActive;
    private boolean creativeFlying;
    private boolean climbing;
    private boolean falling;
    private FallVariant fallVariant = FallVariant.NONE;
    private float airborneFallDistance;
    private float airbornePeakDownSpeed;
    private float projectedLandingDistance;
    private boolean previousRawSprinting;
    private boolean previousMovementInput;
    private boolean previousSprintKeyDown;
    private boolean sprintRunLatched;
    private boolean sprintStopConsumed;
    private int sprintSequence;
    private boolean rareRunActive;
    private float sprintElapsed;
    private boolean diving;
    private boolean swimming;
    private boolean waterDiveContact;
    private boolean waterDiveLooping;
    private AnimationLibrary.Clip waterEntryHold;
    private WaterEntryVariant waterEntryVariant = WaterEntryVariant.NONE;
    private boolean lavaDiving;
    private boolean lavaDiveContact;
    private boolean elytraFlying;
    private float holdWeight;
    private float previousElytraHighSpeed;
    private float elytraHighSpeed;
    private float previousElytraBank;
    private float elytraBank;
    private boolean previousInWater;
    private boolean fluidExitAirborneLock;
    private boolean waterEntryProbeDetected;
    private boolean lavaEntryProbeDetected;
    private float waterEntryProjectedDistance;
    private float lavaEntryProjectedDistance;
    private int waterDiveTraversalGraceTicks;
    private boolean waterDiveAirAvailable;
    private boolean waterDiveAlternateAirAvailable;
    private boolean fastCreativeFlying;
    private float previousFlyPitch;
    private float flyPitch;
    private float previousFlyRoll;
    private float flyRoll;
    private float previousSwimPitch;
    private float swimPitch;
    private final SwimSurfaceAlignment swimAlignment = new SwimSurfaceAlignment();
    private boolean shallowWaterLatched;
    private boolean surfaceSwimmingLatched;
    private boolean swimmingAtSurface;
    private boolean swimmingSubmerged;
    private double latchedWaterSurfaceY = Double.NaN;
    private boolean crossbowChargingState;
    private boolean crossbowChargeIdleActive;
    private boolean crossbowHeldLeft;
    private boolean spearUsingState;
    private int spearChargeTicks;
    private boolean spearChargeLeft;
    private final OneShotLayer jump = new OneShotLayer(6.0F, 6.0F, 0.0F, 0.0F);
    private final OneShotLayer landing = new OneShotLayer(4.0F, 4.0F, 0.0F, 0.20833333F);
    private final CrouchSequenceController crouch = new CrouchSequenceController();
    private final HoldLayer fence = new HoldLayer(8.0F, 4.0F);
    private final HoldLayer creativeFly = new HoldLayer(6.0F, 4.0F);
    private final ClimbLayer climb = new ClimbLayer(7.0F, 5.0F);
    private final LoopLayer fallingLayer = new LoopLayer(1.2F, 3.0F, 1.0F, false);
    private final LoopLayer fallEffectLayer = new LoopLayer(1.2F, 3.0F, 1.0F, false);
    private final HoldLayer divingIn = new HoldLayer(8.0F, 6.0F);
    private final OneShotLayer waterDivePose = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.0F);
    private final LoopLayer waterDiveLoop = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final SwimLayer swim = new SwimLayer(5.0F, 5.0F);
    private final HoldLayer lavaDivePose = new HoldLayer(8.0F, 6.0F);
    private final LoopLayer lavaDiveAirEffect = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final LoopLayer lavaDiveContactEffect = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final LoopLayer elytraNormal = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final LoopLayer elytraHighSpeedLoop = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final HoldLayer elytraRotate = new HoldLayer(8.0F, 6.0F);
    private final HoldLayer elytraHoldFirework = new HoldLayer(8.0F, 6.0F);
    private final OneShotLayer elytraUseFirework = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

    // Builds the debug JSON frame describing locomotion state and every active animation layer.
    private JsonObject debugFrame(AbstractClientPlayer player, float partialTick, float phase, float motionAmount,
                                  float run, float walk, float walkAmount, List<WeightedClip> groundparts, JsonObject bones) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "punchy_moves_animation_frame_v32");
        root.addProperty("tick", player.tickCount);
        root.addProperty("player_uuid", player.getUUID().toString());
        root.addProperty("partial_tick", partialTick);
        root.addProperty("source", "resource-pack compat declaration");
        root.addProperty("jump_timeline", "blockbench_seconds_1_to_1");
        JsonObject variables = new JsonObject();
        expressionVariables.forEach(variables::addProperty);
        expressionBooleanVariables.forEach(variables::addProperty);
        root.add("expression_variables", variables);
        JsonObject blends = new JsonObject();
        declarativeBlends.forEach((id, state) -> blends.add(id, state.debug(partialTick)));
        root.add("declarative_blends", blends);
        root.addProperty("composition", alignmentActive ? "exclusive(align_ingame)"
                : (elytraFlying
                ? "exclusive(elytra_normal<->elytra_high_speed + elytra_rotate) -> firework_hold/use -> inverse_head_root_motion -> state_pose_handoff"
                : (creativeFlying
                ? "exclusive(idle + creative_fly_pose + procedural_root_tilt + inverse_head_tilt) -> state_pose_handoff"
                : (climbing ? "exclusive(climbing_up|climbing_down|paused_current_frame) -> state_pose_handoff" :
                "ground -> arm_priority(mineR|eat|drink) -> override_crossfade(jump|falling_loop) -> crossfade(squash + ground * movement_input) -> additive_actions(hand_in|item_switch|mineR_block_loop|mineR_air_one_shot|punchR|sword_attack|eat_loop|drink_loop|hurt_forward|hurt_backward|armor_in|armor_in_helmet) -> additive_hold(crouch_in) -> additive_hold(fence_position|walk_on_water_position) -> state_pose_handoff"))));
        root.addProperty("state_transition_weight", stateTransition.renderWeight(partialTick));
        JsonObject adapter = new JsonObject();
        adapter.addProperty("position", "model_delta=[+json.x,-json.y,+json.z]");
        adapter.addProperty("rotation", "model_degrees=[+json.x,+json.y,+json.z]");
        adapter.addProperty("scale", "model_scale=bind_scale*json_scale");
        root.add("coordinate_adapter", adapter);
        JsonObject locomotion = new JsonObject();
        locomotion.addProperty("phase_0_to_1", phase);
        locomotion.addProperty("motion_weight", motionAmount);
        locomotion.addProperty("sprint_weight", run);
        locomotion.addProperty("sprint_raw", previousRawSprinting);
        locomotion.addProperty("movement_input", previousMovementInput);
        locomotion.addProperty("sprint_key_down", previousSprintKeyDown);
        locomotion.addProperty("run_stop_latched", sprintRunLatched);
        locomotion.addProperty("run_stop_consumed", sprintStopConsumed);
        locomotion.addProperty("run_stop_locomotion_return", Mth.lerp(partialTick, previousRunStopLocomotion, runStopLocomotion));
        locomotion.addProperty("rare_run_active", rareRunActive);
        locomotion.addProperty("sprint_sequence", sprintSequence);
        locomotion.addProperty("sprint_elapsed", sprintElapsed);
        locomotion.addProperty("walk_strength", walk);
        locomotion.addProperty("landing_locomotion_weight", walkAmount);
        locomotion.addProperty("forward", Mth.lerp(partialTick, previousForward, forward));
        locomotion.addProperty("backward", Mth.lerp(partialTick, previousBackward, backward));
        locomotion.addProperty("left", Mth.lerp(partialTick, previousLeft, left));
        locomotion.addProperty("right", Mth.lerp(partialTick, previousRight, right));
        locomotion.addProperty("alignment_enabled", alignmentActive);
        locomotion.addProperty("creative_flying", creativeFlying);
        locomotion.addProperty("elytra_flying", elytraFlying);
        locomotion.addProperty("elytra_high_speed_weight", Mth.lerp(partialTick, previousElytraHighSpeed, elytraHighSpeed));
        locomotion.addProperty("elytra_bank_degrees", Mth.lerp(partialTick, previousElytraBank, elytraBank));
        locomotion.addProperty("fence_pose_active", fence.isActive());
        locomotion.addProperty("fence_pose_weight", fence.renderWeight(partialTick));
        locomotion.addProperty("climbing", climbing);
        locomotion.addProperty("climbing_state", climb.stateName());
        locomotion.addProperty("climbing_time_seconds", climb.renderTime(partialTick));
        locomotion.addProperty("falling", falling);
        locomotion.addProperty("falling_variant", fallVariant.name().toLowerCase());
        locomotion.addProperty("airborne_fall_distance", airborneFallDistance);
        locomotion.addProperty("airborne_peak_down_speed", airbornePeakDownSpeed);
        locomotion.addProperty("gait_amplitude", Mth.lerp(partialTick, previousGaitAmplitude, gaitAmplitude));
        locomotion.addProperty("early_jump_landing", earlyJumpLanding && landing.hasClip());
        locomotion.addProperty("landing_additive", landingAdditive);
        locomotion.addProperty("landing_amplitude", landingAmplitude);
        locomotion.addProperty("falling_blend_in_response", fallingBlendInResponse);
        locomotion.addProperty("projected_landing_distance", projectedLandingDistance);
        locomotion.addProperty("fluid_exit_airborne_lock", fluidExitAirborneLock);
        locomotion.addProperty("water_entry_probe_detected", waterEntryProbeDetected);
        locomotion.addProperty("water_entry_projected_distance", waterEntryProjectedDistance);
        locomotion.addProperty("water_dive_traversal_grace_ticks", waterDiveTraversalGraceTicks);
        locomotion.addProperty("lava_entry_probe_detected", lavaEntryProbeDetected);
        locomotion.addProperty("lava_entry_projected_distance", lavaEntryProjectedDistance);
        locomotion.addProperty("water_dive_air_available", waterDiveAirAvailable);
        locomotion.addProperty("water_dive_alternate_air_available", waterDiveAlternateAirAvailable);
        locomotion.addProperty("diving_air", diving);
        locomotion.addProperty("water_entry_variant", waterEntryVariant.name().toLowerCase());
        locomotion.addProperty("water_dive_contact", waterDiveContact);
        locomotion.addProperty("water_dive_loop", waterDiveLooping);
        locomotion.addProperty("water_entry_recovering", previousInWater && !waterDiveContact && !waterDiveLooping
                && (waterDivePose.hasClip() || waterDiveLoop.isActive()));
        locomotion.addProperty("swimming", swimming);
        locomotion.addProperty("swimming_state", swim.stateName());
        locomotion.addProperty("swimming_surface_latched", surfaceSwimmingLatched);
        locomotion.addProperty("shallow_water_latched", shallowWaterLatched);
        locomotion.addProperty("swimming_at_surface", swimmingAtSurface);
        locomotion.addProperty("swimming_submerged", swimmingSubmerged);
        if (Double.isFinite(latchedWaterSurfaceY)) locomotion.addProperty("water_surface_y", latchedWaterSurfaceY);
        locomotion.addProperty("water_surface_alignment_active", swimAlignment.active());
        locomotion.addProperty("swimming_vertical_tilt", Mth.lerp(partialTick, previousSwimPitch, swimPitch));
        locomotion.addProperty("lava_dive_air", lavaDiving);
        locomotion.addProperty("lava_dive_contact", lavaDiveContact);
        locomotion.addProperty("creative_fast_flying", fastCreativeFlying);
        locomotion.addProperty("creative_fly_pitch", Mth.lerp(partialTick, previousFlyPitch, flyPitch));
        locomotion.addProperty("creative_fly_roll", Mth.lerp(partialTick, previousFlyRoll, flyRoll));
        locomotion.addProperty("crossbow_charging", crossbowChargingState);
        locomotion.addProperty("crossbow_charge_idle", crossbowChargeIdleActive);
        locomotion.addProperty("crossbow_left_arm", crossbowHeldLeft);
        locomotion.addProperty("spear_charging", spearUsingState);
        locomotion.addProperty("spear_charge_ticks", spearChargeTicks);
        locomotion.addProperty("spear_left_arm", spearChargeLeft);
        locomotion.addProperty("next_hop_action", nextHopRight ? "jump_right" : "jump_left");
        root.add("locomotion", locomotion);
        JsonArray layers = new JsonArray();
        float jumpWeight = jump.renderWeight(partialTick), landingWeight = landing.renderWeight(partialTick);
        float baseWeight = landingAdditive ? 1.0F - jumpWeight
                : (1.0F - jumpWeight) * (1.0F - landingWeight) + walkAmount * landingWeight;
        for (WeightedClip part : groundparts) {
            float gaitAmplitude = gaitDebugAmplitude(part, partialTick), rawTime = (part.idleClock
                    ? lerpWrapped(previousIdlePhase, idlePhase, partialTick)
                    : MovementTuning.gaitPhase(phase, part.reverse)) * part.clip.length();
            addLayerDebug(layers, part.layer, part.mode, part.clip, part.weight,
                    part.weight * baseWeight * gaitAmplitude, rawTime);
        }
        addOverlayLayerDebug(layers, "jump", "override_crossfade", jump, jumpWeight * (landingAdditive ? 1.0F : 1.0F - landingWeight), partialTick);
        addLoopLayerDebug(layers, "falling", "override_falling_loop", fallingLayer, partialTick);
        addLoopLayerDebug(layers, "fall_effect", "additive_high_fall_effect", fallEffectLayer, partialTick);
        addHoldLayerDebug(layers, "water_dive_air", "exclusive_hold_entry", divingIn, partialTick);
        addOverlayLayerDebug(layers, "water_dive_contact", "exclusive_contact_pose", waterDivePose,
                waterDivePose.renderWeight(partialTick), partialTick);
        if (waterDiveLooping && waterEntryHold != null) {
            float holdWeight = waterDiveLoop.renderWeight(partialTick);
            addLayerDebug(layers, "water_dive_entry_hold", "exclusive_entry_hold",
                    waterEntryHold, holdWeight, holdWeight, waterEntryHold.length());
        }
        addLoopLayerDebug(layers, "water_dive_loop", waterEntryHold != null
                ? "additive_post_entry_loop" : "exclusive_post_entry_loop", waterDiveLoop, partialTick);
        addHoldLayerDebug(layers, "lava_dive_pose", "exclusive_lava_pose", lavaDivePose, partialTick);
        addLoopLayerDebug(layers, "lava_dive_air_effect", "additive_lava_air_effect", lavaDiveAirEffect, partialTick);
        addLoopLayerDebug(layers, "lava_dive_contact_effect", "additive_lava_contact_effect", lavaDiveContactEffect, partialTick);
        addLoopLayerDebug(layers, "elytra_normal", "exclusive_elytra_loop", elytraNormal, partialTick);
        addLoopLayerDebug(layers, "elytra_high_speed", "exclusive_elytra_loop", elytraHighSpeedLoop, partialTick);
        addHoldLayerDebug(layers, "elytra_rotate", "additive_elytra_pose", elytraRotate, partialTick);
        addHoldLayerDebug(layers, "elytra_hold_firework", "elytra_item_hold", elytraHoldFirework, partialTick);
        addOverlayLayerDebug(layers, "elytra_use_firework", "elytra_item_one_shot",
                elytraUseFirework, elytraUseFirework.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "landing", landingMode(), landing, landingWeight * landingAmplitude, partialTick);
        addOverlayLayerDebug(layers, "run_stop", activeAnimationLibrary != null
                        && activeAnimationLibrary.numericSetting("run_stop", "additive", 0f) > 0.5f
                        ? "additive_deceleration" : "override_deceleration",
                runStop, runStop.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "run_start", "override_acceleration", runStart, runStart.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "run_stage_transition", "override_second_stage", runStageTransition, runStageTransition.renderWeight(partialTick), partialTick);
        addLoopLayerDebug(layers, "status_idle", "override_explicit_status_idle", statusIdle, partialTick);
        addOverlayLayerDebug(layers, "punch", "additive_action", punch, punch.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "tool_air_attack", "additive_action", toolSwing, toolSwing.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "sword_attack", "additive_action", swordAttack, swordAttack.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "hurt", "additive_damage_reaction", hurt, hurt.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "hand_in", "additive_action", handIn, handIn.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "item_switch", "additive_action", itemSwitch, itemSwitch.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "item_change_left", "additive_handed_action", itemChangeLeft, itemChangeLeft.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "item_change_right", "additive_handed_action", itemChangeRight, itemChangeRight.renderWeight(partialTick), partialTick);
        addLoopLayerDebug(layers, "held_item_pose", "additive_handed_passive_pose", heldItemPose, partialTick);
        addOverlayLayerDebug(layers, "crossbow_charge", "additive_handed_action", crossbowCharge, crossbowCharge.renderWeight(partialTick), partialTick);
        addHoldLayerDebug(layers, "crossbow_charge_idle", "additive_handed_hold", crossbowChargeIdle, partialTick);
        addLoopLayerDebug(layers, "crossbow_idle", "additive_handed_loop", crossbowIdle, partialTick);
        addLoopLayerDebug(layers, "crossbow_charged", "additive_handed_loop", crossbowCharged, partialTick);
        addOverlayLayerDebug(layers, "crossbow_shoot", "additive_handed_one_shot", crossbowShoot, crossbowShoot.renderWeight(partialTick), partialTick);
        addHoldLayerDebug(layers, "spear_charge", "additive_handed_hold", spearCharge, partialTick);
        addHoldLayerDebug(layers, "spyglass_use", "additive_handed_hold", spyglassUse, partialTick);
        addHoldLayerDebug(layers, "shield_pose", "additive_handed_hold", shieldPose, partialTick);
        addOverlayLayerDebug(layers, "spear_attack", "additive_handed_action", spearAttack, spearAttack.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "armor", "additive_action", armorIn, armorIn.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "helmet", "additive_action", armorHelmet, armorHelmet.renderWeight(partialTick), partialTick);
        addLoopLayerDebug(layers, "mining", "additive_loop", mining, partialTick);
        addLoopLayerDebug(layers, "eat", "additive_consume_loop", eating, partialTick);
        addLoopLayerDebug(layers, "drink", "additive_consume_loop", drinking, partialTick);
        addLayerDebug(layers, "crouch_" + crouch.phase(), "additive_moving_sequence", crouch.clip(),
                crouch.sample("root", partialTick).weight(), crouch.sample("root", partialTick).weight(),
                crouch.renderTime(partialTick));
        addHoldLayerDebug(layers, "fence", "additive_hold_last_frame", fence, partialTick);
        addHoldLayerDebug(layers, "creative_fly", "additive_hold_last_frame", creativeFly, partialTick);
        addClimbLayerDebug(layers, climb, partialTick);
        root.add("active_layers", layers);
        root.add("bones", bones);
        return root;
    }
}

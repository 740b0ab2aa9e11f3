package solletro.client.animation;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Owns per-player locomotion state and applies the chosen clip.
 */
public final class LocomotionController {
        private final MotionSignals signals = new MotionSignals();
        private final MotionEventRecorder motionEvents = new MotionEventRecorder(signals);
        private boolean creativeFlying;
        private boolean climbing;
        private boolean elytraFlying;
        private boolean crossbowChargeIdleActive;
        private boolean crossbowShootLeft;
        private int pendingPrimaryActions;
        private int pendingPrimaryActionTicks;
        private boolean pendingPrimaryBlockTarget;
        private float pendingPrimaryAttackStrength;
        private boolean pendingPrimaryOnGround;
        private double pendingPrimaryFallDistance;
        private boolean pendingUseItem;
        private int pendingUseItemTicks;
        private InteractionHand pendingUseHand = InteractionHand.MAIN_HAND;
        private ItemStack pendingUseStack = ItemStack.EMPTY;
        private String pendingUseEvent = "use";
        private final ItemSequenceController itemSequence = new ItemSequenceController();
        private final ItemUseController itemUse = new ItemUseController();
        private final RidingActionController ridingActions = new RidingActionController();


        private final OneShotLayer punch = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer toolSwing = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer swordAttack = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer useItemAction = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer throwableThrow = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);


        private final OneShotLayer hurt = new OneShotLayer(
                        8.0f, 6.0f,

                        0.0f, 0.33333334f);
        private final OneShotLayer handIn = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer itemSwitch = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer itemChangeLeft = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer itemChangeRight = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer crossbowCharge = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.0F);
        private final HoldLayer crossbowChargeIdle = new HoldLayer(
                        8.0f, 6.0f);
        private final OneShotLayer crossbowShoot = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final HoldLayer spearCharge = new HoldLayer(
                        8.0f, 6.0f);
        private final HoldLayer tridentCharge = new HoldLayer(
                        8.0f, 6.0f);
        private final HoldLayer spyglassUse = new HoldLayer(
                        8.0f, 6.0f);
        private final HoldLayer shieldPose = new HoldLayer(
                        8.0f, 6.0f);
        private final ShieldReactionController shieldReaction = new ShieldReactionController();
        private ItemStack lastBlockingShield = ItemStack.EMPTY;
        private HumanoidArm lastBlockingArm = HumanoidArm.RIGHT;
        private int lastBlockingTick = Integer.MIN_VALUE;

        public void queueShieldReaction(AbstractClientPlayer player, boolean broken) {
                ItemStack stack = player.getUseItem();
                HumanoidArm arm = player.getUsedItemHand() == InteractionHand.MAIN_HAND
                                ? player.getMainArm() : player.getMainArm().getOpposite();
                if (!stack.is(Items.SHIELD)) {
                        // Fall back to a shield that was blocking within the last 5 ticks,
                        // then to whichever hand holds a shield.
                        if (!lastBlockingShield.isEmpty()
                                        && player.tickCount - lastBlockingTick >= 0
                                        && player.tickCount - lastBlockingTick <= 5) {
                                stack = lastBlockingShield;
                                arm = lastBlockingArm;
                        } else if (player.getOffhandItem().is(Items.SHIELD)) {
                                stack = player.getOffhandItem();
                                arm = player.getMainArm().getOpposite();
                        } else {
                                stack = player.getMainHandItem();
                                arm = player.getMainArm();
                        }
                }
                if (stack.is(Items.SHIELD)) {
                        shieldReaction.queue(stack, arm, broken);
                }
        }
        private final OneShotLayer spearAttack = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);

        private final OneShotLayer tridentAttack = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final LoopLayer heldItemPose = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private final LoopLayer itemIdle = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private final LoopLayer waistBlend = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private final LoopLayer mapViewPose = new LoopLayer(
                        4.5f, 3.2f,
                        1.0f, false);
        private boolean mapViewPoseMirrored;
        private final OneShotLayer armorHelmet = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer armorIn = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer cold = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.0f);
        private final LoopLayer biomePose = new LoopLayer(
                        4.0f, 3.0f,
                        1.0f, false);
        private final OneShotLayer biomeEvent = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.0f);
        private final LoopLayer musicListening = new LoopLayer(
                        2.5f, 2.0f, 1.0f, false);
        private final OneShotLayer greeting = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer idleEvent = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer panelClip = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.33333334f);
        private boolean panelClipMirrored;

        private final OneShotLayer runStop = new OneShotLayer(
                        6.0f, 5.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer runStart = new OneShotLayer(
                        6.0f, 5.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer runStageTransition = new OneShotLayer(
                        6.0f, 5.0f,
                        0.0f, 0.33333334f);
        private final LoopLayer statusIdle = new LoopLayer(
                        4.0f, 5.0f, 1.0f, false);
        private final LoopLayer passengerPose = new LoopLayer(
                        5.0f, 4.0f,
                        1.0f, false);
        private final LoopLayer passengerIdle = new LoopLayer(
                        5.0f, 4.0f,
                        1.0f, false);
        private final LoopLayer passengerFast = new LoopLayer(
                        5.0f, 4.0f,
                        1.0f, false);
        private final LoopLayer mining = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, true);
        private final LoopLayer eating = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private final LoopLayer drinking = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private boolean eatingLeft;
        private boolean drinkingLeft;
        private final PoseTransition stateTransition = new PoseTransition(6.0f);
        private final ClipSequencePlayer crossbowVisual = new ClipSequencePlayer();
        private String crossbowVisualPhase = "";
        private long crossbowVisualCycle;
        private final PoseTransition fallingTransition = new PoseTransition(1.2f);
        private final Map<String, Pose> lastRenderedPoses = new HashMap<>();
        private long faceBonesAt;
        private final Map<String, float[]> faceBones = new HashMap<>();
        private boolean handsInitialized;
        private boolean previousMainOccupied;
        private boolean previousOffOccupied;
        private final Map<String, DeclarativeBlendState> declarativeBlends = new HashMap<>();
        private final Map<String, Double> expressionVariables = new HashMap<>();
        private final Map<String, Boolean> expressionBooleanVariables = new HashMap<>();
        private AnimationExpression.Context expressionContext = AnimationExpression.EMPTY;
        private AnimationLibrary activeAnimationLibrary;

        private final OneShotLayer[] turnOwnedActions = {
                        punch, toolSwing, swordAttack, useItemAction, throwableThrow, hurt,
                        handIn, itemSwitch, itemChangeLeft, itemChangeRight, crossbowCharge,
                        crossbowShoot, spearAttack, tridentAttack, armorHelmet, armorIn,
                        greeting, runStart, runStop, runStageTransition
        };
        private final LoopLayer[] turnOwnedLoops = { mining, eating, drinking };
        private final HoldLayer[] turnOwnedHolds = {
                        spearCharge, tridentCharge, crossbowChargeIdle, shieldPose, spyglassUse
        };

        public MotionSignals signals() {
                return signals;
        }

        public void noteHit(boolean sourceInFront) {
                motionEvents.hurt(sourceInFront);
        }

        public void triggerHurt(AnimationLibrary animations, boolean sourceInFront) {
                if (animations == null || elytraFlying || creativeFlying || climbing) return;
                AnimationLibrary.Clip clip = animations.action(sourceInFront ? "hurt_backward" : "hurt_forward");
                if (clip == null) {
                        clip = animations.action(sourceInFront ? "hurt_forward" : "hurt_backward");
                }
                if (clip == null) return;
                stateTransition.capture(lastRenderedPoses);
                hurt.start(clip);
        }
        public void triggerCrossbowShoot(AnimationLibrary animations, AbstractClientPlayer player, InteractionHand hand) {
                if (animations == null || player == null || hand == null) return;
                motionEvents.shot();
                ItemStack stack = player.getItemInHand(hand);
                if (!(stack.getItem() instanceof CrossbowItem)) {
                        return;
                }
                if (player.isPassenger()) {
                        ridingActions.trigger(animations, stack, "crossbow_shoot",
                                        visualArm(player, hand) == HumanoidArm.LEFT, false);
                        return;
                }
                AnimationLibrary.Clip clip = handedClip(animations, stack, "crossbow_shoot", visualArm(player, hand)).clip();
                if (clip == null) return;
                crossbowShootLeft = visualArm(player, hand) == HumanoidArm.LEFT;
                crossbowCharge.cancel();
                crossbowChargeIdle.cancel();
                crossbowChargeIdleActive = false;
                crossbowShoot.start(clip);
        }

        public void queuePrimaryAction(
                        boolean blockTarget,
                        float attackStrength,
                        int presses,
                        boolean onGround,
                        double fallDistance
        ) {
                if (externalAttack) return;
                pendingPrimaryActions = 1;
                pendingPrimaryActionTicks = 0;
                pendingPrimaryBlockTarget = blockTarget;
                pendingPrimaryAttackStrength = Mth.clamp(attackStrength, 0.0f, 1.0f);
                pendingPrimaryOnGround = onGround;
                pendingPrimaryFallDistance = fallDistance;
        }

        public void queueUseItem(
                        InteractionHand hand,
                        ItemStack stack,
                        int presses,
                        String event
        ) {
                pendingUseItem = true;
                pendingUseItemTicks = 0;
                pendingUseHand = hand == null ? InteractionHand.MAIN_HAND : hand;
                pendingUseStack = stack == null ? ItemStack.EMPTY : stack.copy();
                pendingUseEvent = event == null ? "use" : event;
                motionEvents.use(pendingUseStack, pendingUseEvent);
        }

        private int panelMoments = -1;

        private boolean externalAttack;

        /**
         * While active, queued primary actions are ignored. Activating it drops
         * the pending primary action, cancels the attack and mining layers and
         * clears item-use, item-sequence and riding actions.
         */
        public void setExternalAttack(boolean active) {
                externalAttack = active;
                if (!active) return;
                consumePrimaryAction();
                punch.cancel();
                toolSwing.cancel();
                swordAttack.cancel();
                spearAttack.cancel();
                tridentAttack.cancel();
                mining.cancel();
                itemUse.clear();
                itemSequence.suspend();
                ridingActions.clear();
        }

}

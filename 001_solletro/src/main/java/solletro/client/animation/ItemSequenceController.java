/*
 * Runs a per-player state machine that decides which held stack owns the item animation and which
 * named phase it is in, such as equip, idle, charge, hold, release, attack, use, cast, reel,
 * fishing or slam, and feeds the matching clip to one ClipSequencePlayer. Each tick takes an Input
 * snapshot, lets update pick the owner, hand and phase through enter, then advances playback by
 * 0.05 seconds and applies any charge seek. Between ticks, sample and retain interpolate the
 * smoothed blend values by partialTick and filter bones by the riding, hands-only and
 * upper-body-only flags. All tuning values come from AnimationLibrary, keyed by the owner stack
 * and a binding name, with item_sequence as the item-level fallback.
 */
package solletro.client.animation;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Resolves held-item state and plays its configured phases over the normal base body animation. */
final class ItemSequenceController {
    /**
     * One player serves every phase; each enter replaces its clip, so only one item clip plays at
     * a time.
     */
    private final ClipSequencePlayer playback = new ClipSequencePlayer();
    /**
     * A copy of the owning stack, compared with ItemStack.isSameItem, so a change in count or
     * components alone does not count as a new owner.
     */
    private ItemStack owner = ItemStack.EMPTY;
    private InteractionHand hand = InteractionHand.MAIN_HAND;
    /**
     * initialized stays false until the first owner is adopted, so the first stack seen skips its
     * equip phase; wasUsing and hookWasPresent hold last tick's values for edge detection.
     */
    private boolean left, initialized, wasUsing, hookWasPresent, airborne, slamStarted, otherHandOccupied;
    private boolean confirmedAction, upperBodyOnly, handsOnlyUse, continuousUse, riding;
    /**
     * bindingType is the settings key of the current phase, for example "sequence_idle", or
     * "attack" for generic attack clips; ready and actionSetting read from it.
     */
    private String behavior = "", phase = "", bindingType = "";
    /**
     * ownerSlot -1 makes every slot comparison fail, so sameOwner and the offhand and bucket
     * checks stay false until an owner is recorded.
     */
    private int attackIndex, lastAttackTick, useTicks, ownerSlot = -1;
    /**
     * retain moves 30% of the way toward targetRetain each tick; previousRetain keeps last tick's
     * value for partial-tick interpolation.
     */
    private float retain = 0.15F, previousRetain = 0.15F, targetRetain = 0.15F;
    /**
     * A NaN legsRetain means no leg-specific override, and retain() then derives leg retention
     * from movement.
     */
    private float legsRetain = Float.NaN, movementBlend, previousMovementBlend;
    private float movingLegsInfluence = 1F, previousLegsInfluence = 1F, targetLegsInfluence = 1F;
    /**
     * Cleared at the start of every tick and only set while a bow or trident charges.
     */
    private float requestedChargeTime = Float.NaN;

    /**
     * An empty stack yields "" without a lookup; a blank behavior means the stack drives no
     * sequence.
     */
    static String behavior(AnimationLibrary library, ItemStack stack) {
        return stack.isEmpty() ? "" : library.stringSetting(stack, "item_sequence", "behavior", "");
    }

    boolean ownsMain(AnimationLibrary library, AbstractClientPlayer player) { return !behavior(library, player.getMainHandItem()).isBlank(); }
    boolean active() { return playback.active(); }
    AnimationLibrary.Clip playingClip() { return playback.clip(); }
    boolean hasClip() { return playback.clip() != null; }
    /**
     * Stepping is allowed when nothing plays or while either idle phase runs.
     */
    boolean allowsStationarySteps() { return !playback.active() || phase.equals("idle") || phase.equals("idle_one_handed"); }
    void setHandsOnlyUse(boolean value) { handsOnlyUse = value; }

    void setRiding(boolean riding) { this.riding = riding; }

    /**
     * Owner and hand are kept, so the blank phase is refilled with idle on the next update without
     * an equip.
     */
    void interruptRiding() {
        playback.stop(0.1F);
        phase = "";
        wasUsing = false;
    }

    /**
     * Resetting initialized makes the next adopted stack count as first seen, so it gets no equip
     * phase.
     */
    void clearRiding() {
        playback.clear();
        phase = "";
        initialized = hookWasPresent = wasUsing = false;
        owner = ItemStack.EMPTY;
        ownerSlot = -1;
    }

    /**
     * Only clips with a root or leg track replace falling, and a slam only does so while airborne.
     */
    boolean replacesFalling() {
        boolean lowerBody = playback.hasDirectTrack("root") || playback.hasDirectTrack("right_leg") || playback.hasDirectTrack("left_leg");
        return replacesFalling(behavior, phase, hand, playback.clip() != null) && lowerBody && (!phase.equals("slam") || airborne);
    }

    boolean slamStarted() { return slamStarted; }

    static boolean replacesFalling(String behavior, String phase, InteractionHand hand, boolean hasClip) {
        return hasClip && hand == InteractionHand.MAIN_HAND && behavior.equals("mace") && (phase.equals("charge") || phase.equals("slam"));
    }

    /**
     * Once charging, the clearance test is dropped: with clearance 2 and minimum 3 a fall does not
     * start a charge, but a running charge continues while vertical speed stays negative.
     */
    static boolean startsMaceCharge(boolean onGround, double verticalSpeed, double groundClearance, double minimumHeight, boolean charging) {
        return !onGround && verticalSpeed < 0 && (charging || groundClearance > minimumHeight);
    }

    static boolean canMaceSmash(boolean onGround, double fallDistance, double requiredDistance) {
        return !onGround && fallDistance > requiredDistance;
    }

    /** Updates and advances the item action. */
    void tick(AbstractClientPlayer player, AnimationLibrary library, boolean allowed, boolean primary, boolean primaryOnGround, double primaryFallDistance, boolean acceptedUse, InteractionHand usedHand,
            ItemStack usedStack, String useEvent, boolean forceEquip, float horizontalSpeed, float groundClearance) {
        tick(Input.capture(player), library, allowed, primary, primaryOnGround, primaryFallDistance, acceptedUse, usedHand, usedStack, useEvent, forceEquip, horizontalSpeed, groundClearance);
    }

    /** Snapshot of the player state read by one update. */
    record Input(ItemStack main, ItemStack off, ItemStack usingStack, InteractionHand usedHand, HumanoidArm mainArm,
            int slot, int tick, int usingTicks, double verticalSpeed, boolean grounded, boolean using, boolean local,
            boolean hookPresent) {
        /**
         * local is true only for the client's own player; hookPresent reflects a non-null fishing
         * hook.
         */
        static Input capture(AbstractClientPlayer player) {
            return new Input(player.getMainHandItem(), player.getOffhandItem(), player.getUseItem(),
                    player.getUsedItemHand(), player.getMainArm(), player.getInventory().selected, player.tickCount,
                    player.getTicksUsingItem(), ClientPlayerMotion.velocity(player).y, player.onGround(),
                    player.isUsingItem(), player == Minecraft.getInstance().player, player.fishing != null);
        }

        ItemStack item(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? main : off; }
    }

    void tick(Input player, AnimationLibrary library, boolean allowed, boolean primary, boolean primaryOnGround, double primaryFallDistance, boolean acceptedUse, InteractionHand usedHand,
            ItemStack usedStack, String useEvent, boolean forceEquip, float horizontalSpeed, float groundClearance) {
        // Cleared first so a charge time from an earlier tick is never reapplied.
        requestedChargeTime = Float.NaN;
        update(player, library, allowed, primary, primaryOnGround, primaryFallDistance, acceptedUse, usedHand, usedStack, useEvent, forceEquip, horizontalSpeed, groundClearance);
        // 0.05 seconds is one game tick at 20 ticks per second.
        playback.tick(0.05F);
        // The seek runs after the tick, so the charge clip position follows use time rather than
        // elapsed time.
        if (phase.equals("charge") && Float.isFinite(requestedChargeTime)) playback.seek(requestedChargeTime);
    }

    private void update(Input player, AnimationLibrary library, boolean allowed, boolean primary, boolean primaryOnGround, double primaryFallDistance, boolean acceptedUse, InteractionHand usedHand,
            ItemStack usedStack, String useEvent, boolean forceEquip, float horizontalSpeed, float groundClearance) {
        // slamStarted is true only on the tick in which attack entered the slam phase.
        slamStarted = false;
        airborne = !player.grounded();
        upperBodyOnly = !allowed;
        previousMovementBlend = movementBlend;
        // Speed maps linearly from 0.001 (0) to 0.008 (1) and then through smoothstep; for example
        // 0.00275 gives 0.25, then 0.0625 × 2.5 = 0.156.
        float movingTarget = Math.max(0F, Math.min(1F, (horizontalSpeed - 0.001F) / 0.007F));
        movingTarget = movingTarget * movingTarget * (3F - 2F * movingTarget);
        // Each tick closes 40% of the remaining gap, and the legs influence below does the same.
        movementBlend += (movingTarget - movementBlend) * 0.4F;
        previousLegsInfluence = movingLegsInfluence;
        movingLegsInfluence += (targetLegsInfluence - movingLegsInfluence) * 0.4F;
        previousRetain = retain;
        retain += (targetRetain - retain) * 0.3F;
        boolean hookPresent = player.hookPresent();
        // An accepted use only counts when the used stack supports the event; bow and trident need
        // "release".
        boolean explicitAcceptedUse = acceptedUse && supportsUse(behavior(library, usedStack), useEvent);
        // The owner stays the same while the slot is unchanged and no equip is forced, and the
        // hand holds the same item type, is empty, or still holds a bucket-behavior item in place
        // of a bucket.
        boolean sameOwner = ownerSlot == player.slot() && !forceEquip && (ItemStack.isSameItem(owner, player.item(hand)) || player.item(hand).isEmpty() || behavior.equals("bucket") && behavior(library, player.item(hand)).equals("bucket"));

        String heldUseBehavior = behavior(library, player.usingStack());
        // Under handsOnlyUse, drawing or releasing a bow or trident keeps going even when the
        // controller is not allowed.
        continuousUse = handsOnlyUse && player.using() && (heldUseBehavior.equals("bow") || heldUseBehavior.equals("trident"));
        boolean continuousRelease = handsOnlyUse && sameOwner && wasUsing && (behavior.equals("bow") || behavior.equals("trident"));
        if (!allowed && !explicitAcceptedUse && !continuousUse && !continuousRelease) {
            // Confirmed item actions keep playing even when locomotion is blocked.
            if (confirmedAction && sameOwner && !playback.finished()) {
                hookWasPresent = hookPresent;
                return;
            }
            playback.stop(0.08F);
            phase = "";
            wasUsing = false;
            hookWasPresent = hookPresent;
            return;
        }
        // An active use of a stack with a behavior wins hand selection, unless an accepted use
        // event already reported this tick.
        boolean explicitUse = !explicitAcceptedUse && player.using() && !behavior(library, player.usingStack()).isBlank();
        ItemStack currentOffhand = player.off();
        // Keeps the offhand as owner while its charge, hold, use, cast, reel or fishing phase is
        // still running, so the main hand does not take over midway.
        boolean continueOffhand = hand == InteractionHand.OFF_HAND && !forceEquip && !primary && ownerSlot == player.slot() && continuesOffhandAction(phase, wasUsing, playback.finished())
                && (ItemStack.isSameItem(owner, currentOffhand) || currentOffhand.isEmpty() || behavior.equals("bucket") && behavior(library, currentOffhand).equals("bucket"));
        InteractionHand selectedHand = selectHand(explicitUse, player.usedHand(), explicitAcceptedUse, usedHand, continueOffhand);
        boolean previousOtherHandOccupied = otherHandOccupied;
        otherHandOccupied = !player.item(selectedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).isEmpty();
        // Stack precedence matches selectHand: active use, accepted use, offhand continuation,
        // then the main hand.
        ItemStack selected = explicitUse ? player.usingStack() : explicitAcceptedUse ? usedStack : continueOffhand ? owner : player.main();
        String selectedBehavior = behavior(library, selected);
        // A bucket-behavior item replacing a bucket in the same hand and slot adopts the new stack
        // without a reset, entering idle only when no use phase is still playing.
        boolean bucketReplacement = behavior.equals("bucket") && selectedBehavior.equals("bucket") && hand == selectedHand && ownerSlot == player.slot() && !forceEquip && !explicitAcceptedUse;
        // When the owning hand empties during a confirmed action, the old owner is kept until that
        // action finishes.
        boolean consumedRelease = confirmedAction && !playback.finished() && player.item(hand).isEmpty() && ownerSlot == player.slot() && !forceEquip && !acceptedUse;
        boolean changed = !ItemStack.isSameItem(owner, selected) || hand != selectedHand || !behavior.equals(selectedBehavior);
        if (changed && bucketReplacement) {
            owner = selected.copy();
            if (!phase.startsWith("use") || playback.finished()) enter(library, "idle", true);
        } else if (changed && !consumedRelease) {
            boolean firstSeen = !initialized;
            initialized = true;
            owner = selected.copy();
            hand = selectedHand;
            left = visualLeft(player, hand);
            behavior = selectedBehavior;
            ownerSlot = player.slot();
            wasUsing = false;
            attackIndex = 0;
            phase = "";
            if (behavior.isBlank()) playback.stop(0.18F);
            // A loaded first sample is inventory contents, not a fresh pickup; fresh swaps get their equip phase.
            else if (!firstSeen && !explicitAcceptedUse) enter(library, equipPhase(player, library), false);
        } else if (forceEquip && !behavior.isBlank() && !explicitAcceptedUse) {
            left = visualLeft(player, hand);
            enter(library, equipPhase(player, library), false);
        }
        if (behavior.isBlank()) {
            hookWasPresent = hookPresent;
            return;
        }
        // After the main arm flips, the current phase is re-entered so the clip for the new side
        // is chosen, looping only for loop phases.
        if (left != visualLeft(player, hand)) {
            left = visualLeft(player, hand);
            enter(library, phase.isBlank() ? "idle" : phase, isLoopPhase(phase));
        }
        // A change in whether the other hand is occupied can switch charge, hold and fishing to a
        // different clip variant.
        if (previousOtherHandOccupied != otherHandOccupied) refreshHeldHandVariant(library);
        // Use only counts when both the hand and the item type match the owner.
        boolean using = !explicitAcceptedUse && player.using() && player.usedHand() == hand && ItemStack.isSameItem(owner, player.usingStack());

        if (behavior.equals("bow") || behavior.equals("trident")) {
            if (using) {
                useTicks = player.usingTicks();
                if (!wasUsing) enter(library, "charge", false);
                if (phase.equals("charge")) {
                    float chargeTicks = library.numericSetting(owner, "item_sequence", "charge_ticks", 20F);
                    // With charge_ticks 20, a 1.0 second clip and 10 use ticks, the target is 0.5
                    // s; from 20 ticks on it is capped at the full 1.0 s, which moves to hold if a
                    // hold clip exists. The Math.max keeps the divisor at least 1.
                    if (playback.clip() != null) requestedChargeTime = playback.clip().length() * Math.min(1F, useTicks / Math.max(1F, chargeTicks));
                    if (playback.clip() != null && requestedChargeTime >= playback.clip().length() && clip(library, "hold") != null) enter(library, "hold", true);
                }
            } else if (wasUsing) {
                // The local player needs an accepted release event; remote players send none, so a
                // use of at least minimum_charge_ticks (default 3) counts as a release.
                boolean remote = !player.local();
                boolean released = acceptedUse && "release".equals(useEvent)
                        || remote && useTicks >= library.numericSetting(owner, "item_sequence", "minimum_charge_ticks", 3F);
                if (released) {
                    enter(library, "release", false);
                    confirmedAction = true;
                } else enter(library, "idle", true);
            } else if (acceptedUse && "release".equals(useEvent)) {
                enter(library, "release", false);
                confirmedAction = true;
            }
            wasUsing = using;
        }
        // Attacks only start for the main hand and never during a use.
        if (allowed && primary && !explicitAcceptedUse && hand == InteractionHand.MAIN_HAND && !using) attack(library, primaryOnGround, primaryFallDistance, player.tick());
        // Mace charge starts while falling and ends on landing; slam and attack phases are left
        // untouched.
        if (allowed && hand == InteractionHand.MAIN_HAND && behavior.equals("mace") && !phase.equals("slam") && !phase.startsWith("attack")) {
            boolean falling = startsMaceCharge(player.grounded(), player.verticalSpeed(), groundClearance, library.numericSetting(owner, "item_sequence", "charge_height", 3F), phase.equals("charge"));
            if (falling && !phase.equals("charge")) enter(library, "charge", false);
            else if (!falling && phase.equals("charge")) enter(library, "idle", true);
        }
        // An accepted use only drives the sequence when its hand is the owner's hand.
        boolean useOwned = explicitAcceptedUse && usedHand == hand;
        if (useOwned) use(library, oneHanded(player), useEvent);
        // Without a use event, a fishing cast or reel is inferred when the hook appears or
        // disappears.
        if (behavior.equals("fishing") && !useOwned) {
            if (hookPresent && !hookWasPresent && !phase.equals("cast")) enter(library, "cast", false);
            if (!hookPresent && hookWasPresent && !phase.equals("reel")) enter(library, "reel", false);
        }
        // Finished one-shot phases fall back to the fishing loop while the hook is out, otherwise
        // to idle; charge and idle_one_handed are excluded here.
        if (playback.finished() && !using && !phase.equals("charge") && !phase.equals("idle_one_handed")) {
            if (behavior.equals("fishing") && hookPresent) {
                if (!phase.equals("fishing")) enter(library, "fishing", true);
            } else if (!phase.equals("idle")) enter(library, "idle", true);
        }
        // A blank phase, for example after a reset or interruption, is always refilled here.
        if (phase.isBlank()) enter(library, behavior.equals("fishing") && hookPresent ? "fishing" : "idle", true);
        // Idle switches between its two-handed and one-handed variants whenever the other hand's
        // state changes.
        if (phase.equals("idle") || phase.equals("idle_one_handed")) {
            String idle = oneHanded(player) && clip(library, "idle_one_handed") != null ? "idle_one_handed" : "idle";
            if (!phase.equals(idle)) enter(library, idle, true);
        }
        hookWasPresent = hookPresent;
    }

    private void attack(AnimationLibrary library, boolean onGround, double fallDistance, int tick) {
        // The mace smash is checked before ready, so it can interrupt any phase.
        if (behavior.equals("mace") && canMaceSmash(onGround, fallDistance, library.numericSetting(owner, "item_sequence", "smash_distance", 1.5F))) {
            enter(library, "slam", false);
            slamStarted = true;
            return;
        }
        // Actions that have not reached their retrigger progress ignore the attack.
        if (!ready(library)) return;
        if (behavior.equals("flint") || behavior.equals("shears")) {
            enter(library, "use", false);
            return;
        }
        // Item-specific attack clips are preferred; the generic attack binding is only used when
        // none exist.
        List<AnimationLibrary.HandedAnimation> attacks = library.handedClipsFor(owner, "sequence_attack", left, otherHandOccupied);
        // Throwables without their own attack clip play their use phase instead of the generic attack.
        if (attacks.isEmpty() && behavior.equals("throwable")) {
            enter(library, "use", false);
            return;
        }
        boolean generic = attacks.isEmpty();
        if (generic) attacks = library.handedClipsFor(owner, "attack", left, otherHandOccupied);
        if (attacks.isEmpty()) return;
        // Attack variants cycle in order, restarting after 30 ticks without an attack.
        if (tick - lastAttackTick > 30) attackIndex = 0;
        int variant = attackIndex++ % attacks.size();
        // Generic clips pass "attack" as the binding, so their settings come from that binding and
        // no one-handed variant is looked up.
        enter(library, "attack_" + (variant + 1), attacks.get(variant).clip(), false, Float.POSITIVE_INFINITY, generic ? "attack" : null);
        lastAttackTick = tick;
    }

    private void refreshHeldHandVariant(AnimationLibrary library) {
        // Only the held phases charge, hold and fishing swap variants mid-play.
        if (!phase.equals("charge") && !phase.equals("hold") && !phase.equals("fishing")) return;
        AnimationLibrary.Clip requested = clip(library, phase);
        // Nothing happens when no clip exists for the phase or the same clip is already playing.
        if (requested == null || playback.clip() != null && requested.name().equals(playback.clip().name())) return;
        float progress = playback.progress();
        boolean accepted = confirmedAction;
        enter(library, phase, isLoopPhase(phase));
        // Progress carries over as a fraction of the new clip's length; hold is not re-seeked.
        if (!phase.equals("hold")) playback.seek(progress * requested.length());
        // enter clears confirmedAction, so the earlier value is restored.
        confirmedAction = accepted;
    }

    private void use(AnimationLibrary library, boolean oneHanded, String event) {
        if (behavior.equals("fishing")) {
            // A reel follows an explicit "reel" event or any event other than "cast" while a hook
            // was already out.
            boolean reel = "reel".equals(event) || hookWasPresent && !"cast".equals(event);
            enterAcceptedUse(library, reel ? "reel" : "cast");
        } else if (behavior.equals("flint") || behavior.equals("shears") || behavior.equals("bucket") || behavior.equals("throwable"))
            enterAcceptedUse(library, oneHanded && clip(library, "use_one_handed") != null ? "use_one_handed" : "use");
    }

    // Held phases can always be interrupted; other actions must first reach their retrigger progress.
    private boolean ready(AnimationLibrary library) {
        // Loop, charge and equip phases return true without checking progress.
        if (phase.equals("idle") || phase.equals("idle_one_handed") || phase.equals("fishing") || phase.equals("charge") || phase.startsWith("equip")) return true;
        // The item-level fraction is converted back to a percent so it can serve as the fallback
        // for the phase binding's own retrigger setting.
        float fallbackPercent = library.retriggerProgress(owner, "item_sequence", 70F) * 100F;
        return playback.progress() >= library.retriggerProgress(owner, bindingType, fallbackPercent);
    }

    /**
     * Precedence: active use hand, then accepted use hand, then the offhand only when continuing
     * its action.
     */
    static InteractionHand selectHand(boolean using, InteractionHand usedHand, boolean accepted, InteractionHand acceptedHand, boolean continueOffhand) {
        if (using) return usedHand;
        if (accepted) return acceptedHand;
        return continueOffhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Bow and trident only take release events; the other listed behaviors take any event; unknown
     * behaviors take none.
     */
    static boolean supportsUse(String behavior, String event) {
        return switch (behavior) {
            case "bow", "trident" -> event.equals("release");
            case "fishing", "flint", "shears", "bucket", "throwable" -> true;
            default -> false;
        };
    }

    static boolean continuesOffhandAction(String phase, boolean wasUsing, boolean finished) {
        // Charge and hold continue only while the item is still in use; the other listed phases
        // continue until their clip finishes.
        if (wasUsing && (phase.equals("charge") || phase.equals("hold"))) return true;
        return !finished && (phase.equals("release") || phase.startsWith("use") || phase.equals("cast") || phase.equals("reel") || phase.equals("fishing"));
    }

    private String equipPhase(Input player, AnimationLibrary library) {
        return oneHanded(player) && clip(library, "equip_one_handed") != null ? "equip_one_handed" : "equip";
    }

    /**
     * Like otherHandOccupied, but measured against the current owner hand instead of the newly
     * selected one.
     */
    private boolean oneHanded(Input player) {
        return !player.item(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).isEmpty();
    }

    /** Whether the given hand is drawn on the player's left arm. */
    private static boolean visualLeft(Input player, InteractionHand hand) {
        // The main hand draws on the main arm and the offhand on the opposite arm.
        return (hand == InteractionHand.MAIN_HAND ? player.mainArm() : player.mainArm().getOpposite()) == HumanoidArm.LEFT;
    }

    private AnimationLibrary.Clip clip(AnimationLibrary library, String phase) {
        // The clip is resolved for the drawn side and the other hand's state.
        return library.handedClipFor(owner, "sequence_" + phase, left, otherHandOccupied).clip();
    }

    /**
     * An infinite maximum blend leaves transition_seconds alone to set the fade.
     */
    private void enter(AnimationLibrary library, String next, boolean loop) { enter(library, next, clip(library, next), loop); }
    private void enter(AnimationLibrary library, String next, AnimationLibrary.Clip clip, boolean loop) { enter(library, next, clip, loop, Float.POSITIVE_INFINITY); }

    private AnimationLibrary.Clip overIdle(AnimationLibrary library, String phase) {
        // Action phases play over the idle clip only when over_idle exceeds 0.5; idle and equip
        // phases never do.
        return !phase.startsWith("idle") && !phase.startsWith("equip") && actionSetting(library, "over_idle", 0F) > 0.5F ? clip(library, "idle") : null;
    }

    private void enterAcceptedUse(AnimationLibrary library, String next) {
        // Accepted uses fade in within at most 0.08 s, and confirmedAction is set after enter
        // because enter clears it.
        enter(library, next, clip(library, next), false, 0.08F);
        confirmedAction = true;
    }

    private void enter(AnimationLibrary library, String next, AnimationLibrary.Clip clip, boolean loop, float maximumBlend) { enter(library, next, clip, loop, maximumBlend, null); }

    private void enter(AnimationLibrary library, String next, AnimationLibrary.Clip clip, boolean loop, float maximumBlend, String sourceBinding) {
        confirmedAction = false;
        // While riding, held phases only record the phase and stop playback.
        if (riding && (next.startsWith("idle") || next.startsWith("equip") || next.equals("fishing"))) {
            phase = next;
            playback.stop(0.28F);
            return;
        }
        // Generic attacks keep their phase name; every other phase may switch to its one-handed
        // variant.
        String variant = sourceBinding == null ? oneHandedPhase(library, next, otherHandOccupied) : next;
        if (!variant.equals(next)) { next = variant; clip = clip(library, next); }
        phase = next;
        // Settings can use a one-handed binding even when the phase itself is not switched: a
        // charge with the other hand occupied reads from sequence_charge_one_handed if that clip
        // exists.
        bindingType = sourceBinding == null ? "sequence_" + settingsPhase(library, next) : sourceBinding;
        targetRetain = actionSetting(library, "locomotion_retain", 0.15F);
        legsRetain = actionSetting(library, "legs_locomotion_retain", Float.NaN);
        targetLegsInfluence = Math.max(0F, Math.min(1F, actionSetting(library, "moving_legs_influence", 1F)));
        // Playback loops only when the phase asks for it and the clip itself is marked looping; a
        // null clip is still handed over.
        playback.play(clip, library.overlaysFor(owner, bindingType, left), loop && clip != null && clip.loop(),
                Math.min(maximumBlend, actionSetting(library, "transition_seconds", 0.16F)), next.equals("hold"),
                // Phase retention takes precedence over the item-level retention.
                library.basePoseRetention(owner, bindingType).over(library.basePoseRetention(owner, "item_sequence")), left, overIdle(library, next));
        // start_at_end above 0.5 jumps the clip straight to its last frame.
        if (actionSetting(library, "start_at_end", 0F) > 0.5F) playback.holdLastFrame();
    }

    // Use, equip, idle and attack phases switch to their one-handed variant when the other hand is occupied and that clip exists.
    private String oneHandedPhase(AnimationLibrary library, String requested, boolean occupied) {
        // Already one-handed names and free other hands are returned unchanged.
        if (!occupied || requested.endsWith("_one_handed")) return requested;
        if (!requested.equals("use") && !requested.equals("equip") && !requested.equals("idle") && !requested.startsWith("attack")) return requested;
        String variant = requested + "_one_handed";
        return clip(library, variant) == null ? requested : variant;
    }

    private float actionSetting(AnimationLibrary library, String key, float fallback) {
        // Item-level value first, then the two-handed phase for one-handed bindings, then the binding itself.
        fallback = library.numericSetting(owner, "item_sequence", key, fallback);
        if (bindingType.endsWith("_one_handed")) {
            String base = bindingType.substring(0, bindingType.length() - "_one_handed".length());
            fallback = library.numericSetting(owner, base, key, fallback);
        }
        return library.numericSetting(owner, bindingType, key, fallback);
    }

    private String settingsPhase(AnimationLibrary library, String requested) {
        // Unlike oneHandedPhase, any phase may pick a one-handed settings variant if its clip
        // exists.
        if (!otherHandOccupied || requested.endsWith("_one_handed")) return requested;
        String variant = requested + "_one_handed";
        return clip(library, variant) == null ? requested : variant;
    }

    private static boolean isLoopPhase(String phase) {
        return phase.equals("idle") || phase.equals("idle_one_handed") || phase.equals("hold") || phase.equals("fishing");
    }

    ClipSequencePlayer.Sample sample(String bone, float partialTick) {
        // While riding, root and legs never animate, and arms only animate when the clip has a
        // direct track for them.
        if (riding && (bone.equals("root") || bone.endsWith("_leg") || bone.endsWith("_arm") && !playback.hasDirectTrack(bone)))
            return ClipSequencePlayer.Sample.empty();
        // Hands-only use keeps arm and item bones only.
        if (handsOnlyUse && !bone.endsWith("_arm") && !bone.endsWith("_item")) return ClipSequencePlayer.Sample.empty();
        // Upper-body-only mode drops everything unless a confirmed or continuous action plays, and
        // drops root and legs in every case.
        if (upperBodyOnly && (!confirmedAction && !continuousUse || bone.equals("root") || bone.equals("left_leg") || bone.equals("right_leg"))) return ClipSequencePlayer.Sample.empty();
        float blend = previousMovementBlend + (movementBlend - previousMovementBlend) * partialTick;
        float influence = previousLegsInfluence + (movingLegsInfluence - previousLegsInfluence) * partialTick;
        return withMovingLegs(playback.sample(bone, partialTick), bone, blend, influence);
    }

    /** Scales leg samples down while moving, according to the legs influence. */
    static ClipSequencePlayer.Sample withMovingLegs(ClipSequencePlayer.Sample sample, String bone, float movement, float influence) {
        if (!bone.equals("left_leg") && !bone.equals("right_leg")) return sample;
        // Weight is scaled by 1 - movement × (1 - influence): at full movement with influence 0.25
        // legs keep 25% weight, and with no movement they are unchanged.
        return sample.withWeight(sample.weight() * (1F - movement * (1F - influence)));
    }

    float retain(String bone, float partialTick) {
        float retained = Math.max(0F, Math.min(1F, previousRetain + (retain - previousRetain) * partialTick));
        if (!bone.equals("left_leg") && !bone.equals("right_leg")) return retained;
        // An explicit leg retention, clamped to 0–1, overrides the movement-based value.
        if (Float.isFinite(legsRetain)) return Math.max(0F, Math.min(1F, legsRetain));
        float blend = previousMovementBlend + (movementBlend - previousMovementBlend) * partialTick;
        // Legs keep more of the base pose while moving: retain 0.15 at blend 0.5 gives 0.15 + 0.85
        // × 0.5 = 0.575, and at blend 1 gives 1.
        return retained + (1F - retained) * blend;
    }

    /** Stops item playback and clears the current phase. */
    void suspend() {
        playback.stop(0.18F);
        // Advances the fade by one tick right away instead of waiting for the next update.
        playback.tick(0.05F);
        phase = "";
        wasUsing = false;
    }
}

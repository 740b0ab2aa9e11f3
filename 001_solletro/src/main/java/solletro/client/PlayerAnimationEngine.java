/*
 * Runs the client-side player animation pipeline: it keeps one AnimationLibrary, reloaded whenever
 * the game's ResourceManager instance changes, and one PlayerState per player holding a
 * LocomotionController plus the helpers that decide and blend who owns each bone. Input hooks
 * raise counters: global ones for the local player (item switch, emote, primary action, use item)
 * and per-player ones (hurt, firework, crossbow). Once per game tick, preparePlayer compares each
 * counter with the value last seen and feeds the changes into the controller. Render hooks call
 * apply, applyPoseBase and finishExternalPose on the shared PlayerModel, layering riding, boat,
 * touch, pack combat and pose-driver blends.
 */
package solletro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import solletro.api.client.AnimationIntent;
import solletro.client.animation.AnimationLibrary;
import solletro.client.animation.BetterCombatAnimations;
import solletro.client.animation.BetterCombatAttackPlayer;
import solletro.client.animation.CombatAnimationHandoff;
import solletro.client.animation.ExternalLocomotionControl;
import solletro.client.animation.FlightPoseContinuity;
import solletro.client.animation.LocomotionController;
import solletro.client.animation.MotionSignals;
import solletro.client.camera.ShoulderCameraController;
import solletro.client.compat.BetterCombatCompat;
import solletro.client.compat.CombatAnimationSettings;
import solletro.client.compat.FantasticWingsCompat;
import solletro.client.compat.NativeAnimationActivity;
import solletro.client.compat.PlayerActionSignal;
import solletro.client.compat.PoseDriverActivity;
import solletro.client.compat.SpatialGuiCompat;
import solletro.client.compat.SpellEngineCompat;
import solletro.client.compat.TouchMotionBridge;
import solletro.client.compat.TweakerooCompat;
import solletro.client.emote.EmoteKeybindManager;
import solletro.client.map.MapViewState;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.BoatRowingPose;
import solletro.client.render.FirstPersonHandRender;
import solletro.client.render.ForeignLocomotionFrame;
import solletro.client.render.ForeignPoseJournal;
import solletro.client.render.OuterPoseOwnershipBlend;
import solletro.client.render.PlayerModelRoot;
import solletro.client.render.PoseOwnershipBlend;
import solletro.client.ui.MissingMovesPackWarning;

public final class PlayerAnimationEngine {
  /**
   * Per-player state, created lazily with computeIfAbsent and wiped by clearPlayers and reload.
   * Query methods use get, so they report nothing for a player until a hook has created the entry.
   */
  private static final Map<AbstractClientPlayer, PlayerState> PLAYERS = TweakerooCompat.playerStates();
  /**
   * The manager the library was built from. It is compared by identity, so any new manager
   * instance forces a reload on the next call that checks it.
   */
  private static ResourceManager loadedFrom;
  private static AnimationLibrary animations;
  /**
   * Event counters only ever go up. A PlayerState holds the last value it saw, and any difference
   * means an event is pending.
   */
  private static int itemSwitchTrigger;
  private static int emoteTrigger;
  /**
   * Only the latest emote is kept, so two emotes fired within one tick start just the second one.
   */
  private static String emoteAnimation;
  private static String emoteFace = "";
  private static int primaryActionTrigger;
  /**
   * Snapshot of the local player taken when the primary action fires, replayed into the controller
   * on the next tick.
   */
  private static boolean primaryActionBlockTarget;
  private static float primaryActionAttackStrength;
  private static boolean primaryActionOnGround;
  private static double primaryActionFallDistance;
  private static int useItemTrigger;
  private static InteractionHand useItemHand = InteractionHand.MAIN_HAND;
  private static ItemStack useItemStack = ItemStack.EMPTY;
  private static String useItemEvent = "use";
  /**
   * System.nanoTime deadline for the spear attack camera. Zero after reload, so the camera is off.
   */
  private static long spearAttackCameraUntilNanos;
  private static final long SPEAR_ATTACK_CAMERA_DURATION_NANOS = 4_000_000_000L;
  /**
   * Copies of the hand items taken by triggerItemSwitch and returned by delayedHandSwapVisual
   * until visualSwapUntilNanos passes.
   */
  private static ItemStack visualSwapMainHand = ItemStack.EMPTY;
  private static ItemStack visualSwapOffhand = ItemStack.EMPTY;
  private static long visualSwapUntilNanos;
  private static final long VISUAL_HAND_SWAP_DELAY_NANOS = 250_000_000L;

  private PlayerAnimationEngine() {
  }

  /**
   * Drops all player state and resets map view, boat rowing and spatial GUI. Unlike reload, it
   * keeps the loaded library, the timers and the swap snapshots.
   */
  public static void clearPlayers() {
    PLAYERS.clear();
    MapViewState.clear();
    BoatRowingPose.reset();
    SpatialGuiCompat.reset();
  }

  /**
   * Resets the root pose, builds a pose snapshot for this frame, puts the given yaw and pitch into
   * it, and delegates to the three-argument apply. Skin layers are synced in finally so they
   * follow the bones even if posing throws.
   */
  public static void apply(
    AbstractClientPlayer player,
    PlayerModel<?> model,
    float partial,
    float yaw,
    float pitch
  ) {
    PlayerModelRoot.root(model).resetPose();
    PlayerPoseState snapshot = AvatarRenderStateTracker.stateFor(player, model, partial);
    snapshot.yRot = yaw;
    snapshot.xRot = pitch;
    try {
      apply(player, model, snapshot);
    } finally {
      PlayerModelRoot.syncSkin(model);
    }
  }

  /**
   * Entries in PLAYERS are dropped after loading because each controller was built against the old
   * library. Spear camera and hand-swap visuals are cleared, and emote keybinds are rebuilt from
   * the new library's emotes.
   */
  public static void reload(ResourceManager resources) {
    MissingMovesPackWarning.beginReload();
    loadedFrom = resources;
    animations = AnimationLibrary.load(resources);
    MissingMovesPackWarning.loaded(animations.hasAnimations());
    PLAYERS.clear();
    SpatialGuiCompat.reset();
    BoatRowingPose.reset();
    MapViewState.clear();
    spearAttackCameraUntilNanos = 0L;
    visualSwapMainHand = ItemStack.EMPTY;
    visualSwapOffhand = ItemStack.EMPTY;
    visualSwapUntilNanos = 0L;
    EmoteKeybindManager.reload(animations.emotes());
  }

  /**
   * Uses the hand MapViewState reports. Any answer other than OFF_HAND, null included, reads the
   * main hand. The stack's map_view settings supply separate enter and exit values, 42 and 32 when
   * the pack sets none, to MapViewState.update.
   */
  public static boolean isMapViewActive(AbstractClientPlayer player) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null || player == null) return false;
    ResourceManager resources = minecraft.getResourceManager();
    if (animations == null || loadedFrom != resources) reload(resources);
    InteractionHand mapHand = MapViewState.heldMapHand(player);
    ItemStack mapStack = mapHand == InteractionHand.OFF_HAND
      ? player.getOffhandItem()
      : player.getMainHandItem();
    return MapViewState.update(
      player,
      animations.numericSetting(mapStack, "map_view", "look_down_enter", 42.0F),
      animations.numericSetting(mapStack, "map_view", "look_down_exit", 32.0F)
    );
  }

  /**
   * Each of the five fields comes from the stack's map_view settings and falls back to the
   * matching DEFAULT value. With no player, an empty stack is passed.
   */
  public static MapViewCamera mapViewCamera() {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft != null) {
      ResourceManager resources = minecraft.getResourceManager();
      if (animations == null || loadedFrom != resources) reload(resources);
    }
    // This path is reached only when there is no Minecraft instance and no library was ever
    // loaded.
    if (animations == null) return MapViewCamera.DEFAULT;
    AbstractClientPlayer player = minecraft == null ? null : minecraft.player;
    InteractionHand mapHand = MapViewState.heldMapHand(player);
    ItemStack mapStack = player == null
      ? ItemStack.EMPTY
      : mapHand == InteractionHand.OFF_HAND ? player.getOffhandItem() : player.getMainHandItem();
    return new MapViewCamera(
      animations.numericSetting(mapStack, "map_view", "horizontal", MapViewCamera.DEFAULT.horizontal()),
      animations.numericSetting(mapStack, "map_view", "vertical", MapViewCamera.DEFAULT.vertical()),
      animations.numericSetting(mapStack, "map_view", "depth", MapViewCamera.DEFAULT.depth()),
      animations.numericSetting(mapStack, "map_view", "fov", MapViewCamera.DEFAULT.fov()),
      animations.numericSetting(mapStack, "map_view", "response", MapViewCamera.DEFAULT.response())
    );
  }

  /**
   * With no library, every field of the returned profile is NaN.
   */
  public static AnimationLibrary.CameraProfile cameraProfile(String type) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft != null) {
      ResourceManager resources = minecraft.getResourceManager();
      if (animations == null || loadedFrom != resources) reload(resources);
    }
    return animations == null
      ? new AnimationLibrary.CameraProfile(Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN)
      : animations.cameraProfile(type);
  }

  public static float numericSetting(String type, String field, float fallback) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft != null) {
      ResourceManager resources = minecraft.getResourceManager();
      if (animations == null || loadedFrom != resources) reload(resources);
    }
    return animations == null ? fallback : animations.numericSetting(type, field, fallback);
  }

  /**
   * False without a game instance or when Better Combat is not available. Otherwise the result
   * comes from CombatAnimationSettings, given whether the pack defines Better Combat animations.
   */
  public static boolean isBetterCombatOverrideEnabled() {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null || !BetterCombatCompat.isAvailable()) return false;
    ResourceManager resources = minecraft.getResourceManager();
    if (animations == null || loadedFrom != resources) reload(resources);
    return CombatAnimationSettings.enabled(animations.hasBetterCombatAnimations());
  }

  /**
   * Starts the pack's version of a Better Combat attack. State is created even when the override
   * is off; then context and attack are null and packCombat.start receives null. The controller is
   * told an external attack is running only when the pack resolved one.
   */
  public static void startBetterCombatAttack(
    AbstractClientPlayer player,
    String nativeAnimation,
    Object hand,
    float lengthTicks,
    float upswing
  ) {
    if (player == null) return;
    boolean enabled = isBetterCombatOverrideEnabled();
    PlayerState state = PLAYERS.computeIfAbsent(player, ignored -> new PlayerState());
    BetterCombatCompat.AttackContext context = enabled
      ? BetterCombatCompat.attackContext(
        player,
        nativeAnimation,
        hand,
        Minecraft.getInstance().player == player
      )
      : null;
    // animations is non-null here, because a non-null context needs enabled, and enabled already
    // ran reload.
    BetterCombatAnimations.Resolved attack = context == null
      ? null
      : animations.betterCombatAttack(
        context.stack(),
        nativeAnimation,
        context.comboStep(),
        context.left()
      );
    state.packCombat.start(attack, player.tickCount, lengthTicks, upswing);
    if (attack != null) state.controller.setExternalAttack(true);
  }

  public static void stopBetterCombatAttack(AbstractClientPlayer player) {
    PlayerState state = PLAYERS.get(player);
    if (state != null) state.packCombat.stop();
  }

  /**
   * False when no library is loaded.
   */
  public static boolean staticWhenUsing(ItemStack stack) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft != null) {
      ResourceManager resources = minecraft.getResourceManager();
      if (animations == null || loadedFrom != resources) reload(resources);
    }
    return animations != null && animations.staticWhenUsing(stack);
  }

  /**
   * Excludes riding, elytra gliding, creative flight, climbing and the swimming pose before asking
   * the library for an aim pose.
   */
  public static boolean isCustomProjectileAiming(AbstractClientPlayer player) {
    if (
      player == null
      || !player.isUsingItem()
      || player.isPassenger()
      || player.isFallFlying()
      || player.getAbilities().flying
      || player.onClimbable()
      || player.getPose() == Pose.SWIMMING
    ) {
      return false;
    }
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null) return false;
    ResourceManager resources = minecraft.getResourceManager();
    if (animations == null || loadedFrom != resources) reload(resources);
    // Maps the used hand to a body side. For example, a left-handed player using the off hand aims
    // with the right arm, so the last argument is false.
    HumanoidArm arm = player.getUsedItemHand() == InteractionHand.MAIN_HAND
      ? player.getMainArm()
      : player.getMainArm().getOpposite();
    return animations.hasRangedAimPose(player.getUseItem(), true, arm == HumanoidArm.LEFT);
  }

  /**
   * Returns null unless the player rides a vehicle whose passenger animation defines a camera.
   */
  public static PassengerView passengerView(AbstractClientPlayer player) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null || player == null || !player.isPassenger()) return null;
    ResourceManager resources = minecraft.getResourceManager();
    if (animations == null || loadedFrom != resources) reload(resources);
    AnimationLibrary.PassengerAnimation passenger = animations.passengerAnimation(
      player.getVehicle()
    );
    if (passenger == null || !passenger.hasCamera()) return null;
    return new PassengerView(
      passenger.cameraHorizontal(),
      passenger.cameraVertical(),
      passenger.cameraDepth(),
      passenger.cameraFov(),
      passenger.cameraResponse()
    );
  }

  /**
   * Camera values for map view, filled field by field from pack settings.
   */
  public record MapViewCamera(
    float horizontal,
    float vertical,
    float depth,
    float fov,
    float response
  ) {
    /**
     * Fallback used per field by mapViewCamera and whole when no library is loaded.
     */
    private static final MapViewCamera DEFAULT = new MapViewCamera(
      0.0F,
      0.68F,
      1.0F,
      55.0F,
      4.5F
    );
  }

  public record PassengerView(
    float horizontal,
    float vertical,
    float depth,
    float fov,
    float response
  ) {
  }

  /**
   * Snapshots the items held at call time and keeps them visible for 250 ms. The counter bump is
   * consumed by preparePlayer on the next tick.
   */
  public static void triggerItemSwitch() {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null || minecraft.player == null) return;
    visualSwapMainHand = minecraft.player.getMainHandItem().copy();
    visualSwapOffhand = minecraft.player.getOffhandItem().copy();
    visualSwapUntilNanos = System.nanoTime() + VISUAL_HAND_SWAP_DELAY_NANOS;
    itemSwitchTrigger++;
  }

  /**
   * Returns null for any player other than the local one, and null once the window has passed;
   * that case also frees the snapshots. Otherwise the main arm gets the main-hand copy, so for a
   * left-handed player LEFT returns visualSwapMainHand.
   */
  public static ItemStack delayedHandSwapVisual(AbstractClientPlayer player, HumanoidArm arm) {
    Minecraft minecraft = Minecraft.getInstance();
    if (player == null || arm == null || minecraft == null || minecraft.player != player) {
      return null;
    }
    if (System.nanoTime() >= visualSwapUntilNanos) {
      visualSwapMainHand = ItemStack.EMPTY;
      visualSwapOffhand = ItemStack.EMPTY;
      visualSwapUntilNanos = 0L;
      return null;
    }
    return arm == player.getMainArm() ? visualSwapMainHand : visualSwapOffhand;
  }

  /**
   * Ignored entirely, counter included, while Better Combat or Spell Engine animates the player.
   * Attack strength is read with a partial tick of 0.
   */
  public static void triggerPrimaryAction(AbstractClientPlayer player) {
    if (player == null) return;
    if (BetterCombatCompat.isAttacking(player) || SpellEngineCompat.isAnimating(player)) return;
    Minecraft minecraft = Minecraft.getInstance();
    primaryActionBlockTarget = minecraft != null
      && minecraft.hitResult != null
      && minecraft.hitResult.getType() == HitResult.Type.BLOCK;
    primaryActionAttackStrength = player.getAttackStrengthScale(0.0F);
    primaryActionOnGround = player.onGround();
    primaryActionFallDistance = player.fallDistance;
    // Any main-hand item with the SPEAR use animation that is not a TridentItem opens a 4-second
    // camera window.
    if (
      player.getMainHandItem().getUseAnimation() == UseAnim.SPEAR
      && !(player.getMainHandItem().getItem() instanceof TridentItem)
    ) {
      spearAttackCameraUntilNanos = System.nanoTime() + SPEAR_ATTACK_CAMERA_DURATION_NANOS;
    }
    primaryActionTrigger++;
  }

  /**
   * Only the local player can have this camera active.
   */
  public static boolean isSpearAttackCameraActive(AbstractClientPlayer player) {
    Minecraft minecraft = Minecraft.getInstance();
    return player != null
      && minecraft != null
      && minecraft.player == player
      && System.nanoTime() < spearAttackCameraUntilNanos;
  }

  /**
   * True for flint and steel or shears whenever the interaction returned a result. An off-hand use
   * counts only when the main hand holds neither; with shears in both hands, an off-hand call
   * returns false.
   */
  public static boolean isToolUseAttempt(
    ItemStack stack,
    ItemStack mainHand,
    InteractionHand hand,
    InteractionResult result
  ) {
    return hasToolUseGesture(stack)
      && result != null
      && (hand == InteractionHand.MAIN_HAND || !hasToolUseGesture(mainHand));
  }

  /**
   * Recognises only these two items.
   */
  private static boolean hasToolUseGesture(ItemStack stack) {
    return stack != null
      && (stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.SHEARS));
  }

  public static boolean isWorldInteractionGesture(InteractionResult result) {
    return result != null && result.shouldSwing();
  }

  public static void triggerUseItem(AbstractClientPlayer player, InteractionHand hand, ItemStack usedStack) {
    triggerUseItem(player, hand, usedStack, "use");
  }

  /**
   * Empty stacks are dropped unless the event is interact, because && binds tighter than ||. The
   * stack is copied, and only the latest hand, stack and event survive until the next tick.
   */
  public static void triggerUseItem(AbstractClientPlayer player, InteractionHand hand, ItemStack usedStack, String event) {
    if (player == null || hand == null || usedStack == null || usedStack.isEmpty() && !"interact".equals(event)) return;
    useItemHand = hand;
    useItemStack = usedStack.copy();
    useItemEvent = event;
    useItemTrigger++;
  }

  /**
   * The face is looked up now, while the library that defines the emote is loaded, and replayed
   * through emoteFace.
   */
  public static void triggerEmote(String animation) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null || minecraft.player == null || animation == null || animation.isBlank()) return;
    emoteAnimation = animation;
    emoteFace = faceFor(animation);
    emoteTrigger++;
  }

  /**
   * Returns the face of the first emote entry with this animation and a non-null face, or an empty
   * string.
   */
  private static String faceFor(String animation) {
    if (animations == null) return "";
    for (AnimationLibrary.Emote emote : animations.emotes().entries()) {
      if (animation.equals(emote.animation()) && emote.face() != null) return emote.face();
    }
    return "";
  }

  /**
   * Non-null only for the local player while the controller reports an emote playing.
   */
  public static String emoteFace(AbstractClientPlayer player) {
    PlayerState state = player == null ? null : PLAYERS.get(player);
    Minecraft minecraft = Minecraft.getInstance();
    return state != null
      && minecraft != null
      && minecraft.player == player
      && state.controller.isEmotePlaying()
      ? emoteFace
      : null;
  }

  /**
   * True if the pack defines any of the three swimming actions.
   */
  public static boolean hasCustomSwimming() {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null) return false;
    ResourceManager resources = minecraft.getResourceManager();
    if (animations == null || loadedFrom != resources) reload(resources);
    return animations.action("swimming_surface") != null
      || animations.action("swimming_underwater") != null
      || animations.action("swimming_vertical") != null;
  }

  /**
   * These checks read existing state only and are false for players not yet prepared.
   */
  public static boolean isCustomSwimmingActive(AbstractClientPlayer player) {
    PlayerState state = player == null ? null : PLAYERS.get(player);
    return state != null && state.controller.isSwimmingActive();
  }

  public static boolean isCustomElytraActive(AbstractClientPlayer player) {
    PlayerState state = player == null ? null : PLAYERS.get(player);
    return state != null && state.controller.isElytraFlyingActive();
  }

  public static boolean isTimedItemPoseActive(AbstractClientPlayer player) {
    PlayerState state = player == null ? null : PLAYERS.get(player);
    return state != null && state.controller.isTimedPoseActive();
  }

  /**
   * The all-NaN profile is returned when the player has no state or no library could be loaded.
   */
  public static AnimationLibrary.CameraProfile timedItemPoseCameraProfile(
    AbstractClientPlayer player
  ) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft != null) {
      ResourceManager resources = minecraft.getResourceManager();
      if (animations == null || loadedFrom != resources) reload(resources);
    }
    PlayerState state = player == null ? null : PLAYERS.get(player);
    return state != null && animations != null
      ? state.controller.timedPoseCameraProfile(animations)
      : new AnimationLibrary.CameraProfile(
          Float.NaN,
          Float.NaN,
          Float.NaN,
          Float.NaN,
          Float.NaN
        );
  }

  /**
   * Needs elytra_rotate plus at least one of elytra_normal and elytra_high_speed.
   */
  public static boolean hasCustomElytra() {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null) return false;
    ResourceManager resources = minecraft.getResourceManager();
    if (animations == null || loadedFrom != resources) reload(resources);
    return animations.action("elytra_rotate") != null
      && (animations.action("elytra_normal") != null
        || animations.action("elytra_high_speed") != null);
  }

  /**
   * Bumps the per-player counter. preparePlayer turns it into a firework start on the first
   * catch-up tick.
   */
  public static void triggerElytraFirework(AbstractClientPlayer player) {
    if (player == null) return;
    PLAYERS.computeIfAbsent(player, ignored -> new PlayerState()).fireworkTrigger++;
  }

  /**
   * Keeps only the latest hand for this player until the next tick consumes the counter.
   */
  public static void triggerCrossbowShoot(
    AbstractClientPlayer player,
    InteractionHand hand
  ) {
    if (player == null || hand == null) return;
    PlayerState state = PLAYERS.computeIfAbsent(player, ignored -> new PlayerState());
    state.crossbowShootHand = hand;
    state.crossbowShootTrigger++;
  }

  public static MotionSignals signals(AbstractClientPlayer player) {
    PlayerState state = player == null ? null : PLAYERS.get(player);
    return state == null ? null : state.controller.signals();
  }

  /**
   * An empty map, not null, when the player has no state.
   */
  public static Map<String, float[]> faceBones(AbstractClientPlayer player) {
    PlayerState state = player == null ? null : PLAYERS.get(player);
    return state == null ? Map.of() : state.controller.faceBones();
  }

  /**
   * A null source counts as a hit from the front here, while triggerHurt treats a null source as
   * coming from behind.
   */
  public static void noteHit(AbstractClientPlayer player, Vec3 sourcePosition) {
    if (player == null) return;
    PLAYERS.computeIfAbsent(player, ignored -> new PlayerState())
      .controller.noteHit(sourcePosition == null || isSourceInFront(player, sourcePosition));
  }

  public static void triggerShieldReaction(AbstractClientPlayer player, boolean broken) {
    if (player == null) return;
    PlayerState state = PLAYERS.computeIfAbsent(player, ignored -> new PlayerState());
    state.controller.queueShieldReaction(player, broken);
  }

  /**
   * Stores the direction and raises the counter; both are read in the same preparePlayer tick.
   */
  public static void triggerHurt(AbstractClientPlayer player, Vec3 sourcePosition) {
    if (player == null) return;
    PlayerState state = PLAYERS.computeIfAbsent(player, ignored -> new PlayerState());
    state.hurtFromFront = isSourceInFront(player, sourcePosition);
    state.hurtTrigger++;
  }

  /**
   * Per-frame entry point that brings a player's controller up to the current game tick. It
   * returns null when there is no game instance or player, or when another animator owns
   * locomotion; in that case pending inputs are marked as consumed.
   */
  private static PlayerState preparePlayer(AbstractClientPlayer player) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null || player == null) return null;
    ResourceManager resources = minecraft.getResourceManager();
    if (animations == null || loadedFrom != resources) reload(resources);
    // The library is specialised to the current hand items and handedness on every call.
    AnimationLibrary playerAnimations = animations.withHands(
      player.getMainHandItem(),
      player.getOffhandItem(),
      player.getMainArm() == HumanoidArm.LEFT
    );
    PlayerState state = PLAYERS.computeIfAbsent(player, ignored -> new PlayerState());
    int tick = player.tickCount;
    // A rewind reported by the tracker, or a tick count lower than the last one seen, replaces the
    // state. Pending inputs are discarded, and lastTick is then reset so the block below runs as a
    // first tick with elapsed 1.
    if (
      AvatarRenderStateTracker.consumeTimeRewind(player)
      || state.lastTick != Integer.MIN_VALUE && tick < state.lastTick
    ) {
      state = new PlayerState();
      PLAYERS.put(player, state);
      discardExternalInputs(player, state, tick);
      state.lastTick = Integer.MIN_VALUE;
    }
    // Pack combat follows native Better Combat state. It is stopped when the override is disabled
    // or Spell Engine is animating, so at most one of them drives the attack.
    boolean nativeCombat = BetterCombatCompat.isAttacking(player);
    state.packCombat.update(nativeCombat, player.tickCount);
    if (state.packCombat.active() && !isBetterCombatOverrideEnabled()) {
      state.packCombat.stop();
    }
    boolean nativeSpell = SpellEngineCompat.isAnimating(player);
    if (nativeSpell) {
      state.packCombat.stop();
    }
    if (updateExternalLocomotion(player, state, false)) {
      // While another animator owns locomotion, pending triggers are
      // discarded instead of being replayed later.
      discardExternalInputs(player, state, tick);
      return null;
    }
    // The flag is set again on every call, so it clears as soon as all three sources stop.
    state.controller.setExternalAttack(nativeCombat || nativeSpell || state.packCombat.active());
    // Runs at most once per game tick. Further frames in the same tick reuse the controller's
    // state.
    if (state.lastTick != tick) {
      // Number of ticks to replay, clamped to 1..5. Last 100 and now 103 gives 3 controller ticks;
      // a gap of 20 gives 5.
      int elapsed = state.lastTick == Integer.MIN_VALUE
        ? 1
        : Math.max(1, Math.min(5, tick - state.lastTick));
      // Global counters belong to the local player, so other players never start these events.
      boolean startItemSwitch = minecraft.player == player
        && state.lastItemSwitchTrigger != itemSwitchTrigger;
      String startEmote = minecraft.player == player
        && state.lastEmoteTrigger != emoteTrigger
        ? emoteAnimation
        : null;
      boolean startHurt = state.lastHurtTrigger != state.hurtTrigger;
      boolean startFirework = state.lastFireworkTrigger != state.fireworkTrigger;
      boolean startCrossbowShoot =
        state.lastCrossbowShootTrigger != state.crossbowShootTrigger;
      // Queued once per tick, before catching up. The count is the counter gap clamped to 1..4: a
      // counter at 7 with last 4 gives 3, and 12 with last 4 gives 4.
      if (
        minecraft.player == player
        && state.lastPrimaryActionTrigger != primaryActionTrigger
      ) {
        state.controller.queuePrimaryAction(
          primaryActionBlockTarget,
          primaryActionAttackStrength,
          Math.max(1, Math.min(4, primaryActionTrigger - state.lastPrimaryActionTrigger)),
          primaryActionOnGround,
          primaryActionFallDistance
        );
      }
      // Catch up on missed ticks; pending use-item events are queued just
      // before the last catch-up tick.
      for (int index = 0; index < elapsed; index++) {
        // Use-item events are queued only on the final catch-up iteration, so they play against
        // the most recent tick.
        if (
          index == elapsed - 1
          && minecraft.player == player
          && state.lastUseItemTrigger != useItemTrigger
        ) {
          state.controller.queueUseItem(
            useItemHand,
            useItemStack,
            Math.max(
              1,
              Math.min(4, useItemTrigger - state.lastUseItemTrigger)
            ),
            useItemEvent
          );
        }
        // One-shot events start only on the first iteration, so a catch-up of several ticks does
        // not start them more than once.
        if (startHurt && index == 0) {
          state.controller.triggerHurt(playerAnimations, state.hurtFromFront);
        }
        if (startCrossbowShoot && index == 0) {
          state.controller.triggerCrossbowShoot(
            playerAnimations,
            player,
            state.crossbowShootHand
          );
        }
        state.controller.tick(
          player,
          playerAnimations,
          false,
          startItemSwitch && index == 0,
          startFirework && index == 0,
          index == 0 ? startEmote : null
        );
      }
      // All counters are marked seen after the loop. For other players this also consumes global
      // bumps they never acted on.
      state.lastItemSwitchTrigger = itemSwitchTrigger;
      state.lastEmoteTrigger = emoteTrigger;
      state.lastHurtTrigger = state.hurtTrigger;
      state.lastFireworkTrigger = state.fireworkTrigger;
      state.lastCrossbowShootTrigger = state.crossbowShootTrigger;
      state.lastPrimaryActionTrigger = primaryActionTrigger;
      state.lastUseItemTrigger = useItemTrigger;
      state.lastTick = tick;
    }
    return state;
  }

  /**
   * Decides whether something other than this engine owns locomotion this frame, and updates the
   * flags that later blending reads.
   */
  private static boolean updateExternalLocomotion(
    AbstractClientPlayer player,
    PlayerState state,
    boolean forceProbe
  ) {
    int tick = player.tickCount;
    // The native probe is cached per tick and exact partial-tick bits, so it runs once per
    // distinct frame time unless forceProbe is set.
    int partial = Float.floatToIntBits(minecraftPartialTick(player));
    if (
      forceProbe
      || state.nativeOwnershipTick != tick
      || state.nativeOwnershipPartial != partial
    ) {
      state.nativeOwnership = NativeAnimationActivity.controlsLocomotion(player);
      state.nativeOwnershipTick = tick;
      state.nativeOwnershipPartial = partial;
    }
    // Explicit ownership means a pack attack is playing or, for the local player, StudioPreview is
    // active.
    boolean explicit = state.packCombat.active()
      || (Minecraft.getInstance().player == player && StudioPreview.active());
    AnimationIntent.Kind intent = AnimationIntent.query(player);
    boolean creativeFlight = player.getAbilities().mayfly
      && player.getAbilities().flying
      && player.isAlive()
      && !player.isSleeping()
      && !player.isFallFlying()
      && !player.isPassenger();
    boolean emoteAction = PlayerActionSignal.active(player);
    boolean wingFlight = FantasticWingsCompat.isFlying(
      player,
      minecraftPartialTick(player)
    );
    state.poseDriven = state.poseDriver.update(player, creativeFlight);
    // Anything here counts as a special action. A BASE_MOVEMENT intent stops native animation
    // activity on its own from counting.
    boolean specialAction = BetterCombatCompat.isAttacking(player)
      || SpellEngineCompat.isAnimating(player)
      || emoteAction
      || state.poseDriven
      || wingFlight
      || intent == AnimationIntent.Kind.SPECIAL_ACTION
      || (
        intent != AnimationIntent.Kind.BASE_MOVEMENT
        && NativeAnimationActivity.active(player)
      );
    // True while alive and off the ground with no climbable, water, lava, elytra or vehicle under
    // the player.
    boolean freeAirborne = player.isAlive()
      && !player.isSleeping()
      && !player.onGround()
      && !player.onClimbable()
      && !player.isInWater()
      && !player.isInLava()
      && !player.isFallFlying()
      && !player.isPassenger();
    // Also told whether the pack has a creative_fly action and whether it has either falling
    // action.
    boolean coveredBase = state.flightContinuity.update(
      creativeFlight,
      freeAirborne,
      animations != null && animations.action("creative_fly") != null,
      animations != null
        && (
          animations.action("falling") != null
          || animations.action("falling_free_fall") != null
        ),
      specialAction
    );
    // Special actions and explicit ownership both override a preference for the covered base pose.
    state.preferCoveredBase = coveredBase && !specialAction && !explicit;
    // The pose-driver blend is enabled only while no other source listed here is posing the
    // player.
    state.poseBlendEnabled = state.poseDriver.available(player)
      && !explicit
      && !emoteAction
      && !BetterCombatCompat.isAttacking(player)
      && !SpellEngineCompat.isAnimating(player)
      && !NativeAnimationActivity.active(player);
    boolean active = state.externalLocomotion.update(
      state.nativeOwnership || emoteAction || state.poseDriven || wingFlight,
      tick,
      explicit,
      coveredBase,
      specialAction
    );
    // When ownership flips either way, the controller is rebuilt and lastTick is cleared, so
    // animation restarts from a fresh controller instead of resuming stale state.
    if (active != state.yieldingLocomotion) {
      state.controller = new LocomotionController();
      state.lastTick = Integer.MIN_VALUE;
      state.yieldingLocomotion = active;
    }
    return active;
  }

  /**
   * Marks every pending input as seen without acting on it. Global counters are touched only for
   * the local player, the only one that consumes them. Setting lastTick stops preparePlayer from
   * catching up this tick.
   */
  private static void discardExternalInputs(
    AbstractClientPlayer player,
    PlayerState state,
    int tick
  ) {
    if (Minecraft.getInstance().player == player) {
      state.lastItemSwitchTrigger = itemSwitchTrigger;
      state.lastEmoteTrigger = emoteTrigger;
      state.lastPrimaryActionTrigger = primaryActionTrigger;
      state.lastUseItemTrigger = useItemTrigger;
    }
    state.lastHurtTrigger = state.hurtTrigger;
    state.lastFireworkTrigger = state.fireworkTrigger;
    state.lastCrossbowShootTrigger = state.crossbowShootTrigger;
    state.lastTick = tick;
  }

  /**
   * Reads the cached flag without re-evaluating ownership.
   */
  public static boolean isExternalLocomotion(AbstractClientPlayer player) {
    PlayerState state = PLAYERS.get(player);
    return state != null && state.yieldingLocomotion;
  }

  /**
   * Always false for the GUI doll. Otherwise it prepares the player, which may advance its
   * controller.
   */
  public static boolean prefersBaseMovement(AbstractClientPlayer player) {
    if (AvatarRenderStateTracker.inGuiDoll()) return false;
    PlayerState state = preparePlayer(player);
    return state != null && state.preferCoveredBase;
  }

  /**
   * A null result tells finishOuterPose to skip blending. Capture happens only when a pose driver
   * is available and outside the GUI doll.
   */
  public static OuterPoseOwnershipBlend.Input captureOuterPose(
    AbstractClientPlayer player,
    PoseStack stack
  ) {
    PlayerState state = PLAYERS.get(player);
    return state != null
      && state.poseDriver.available(player)
      && !AvatarRenderStateTracker.inGuiDoll()
      ? OuterPoseOwnershipBlend.Input.capture(stack)
      : null;
  }

  /**
   * Does nothing unless captureOuterPose returned an input for this player.
   */
  public static void finishOuterPose(
    AbstractClientPlayer player,
    Object renderer,
    PoseStack stack,
    OuterPoseOwnershipBlend.Input input
  ) {
    PlayerState state = PLAYERS.get(player);
    if (state != null && input != null) {
      state.outerBlend.apply(
        renderer,
        stack,
        input,
        state.yieldingLocomotion,
        player.tickCount + minecraftPartialTick(player),
        state.poseBlendEnabled
      );
    }
  }

  /**
   * NaN means no custom crouch: no state, riding without a passenger animation, or a pack with
   * neither crouch nor crouch_enter. animations is set here because a non-null state implies
   * reload already ran.
   */
  public static float crouchRenderAmount(AbstractClientPlayer player, float partialTick) {
    PlayerState state = preparePlayer(player);
    if (
      state == null
      || player.isPassenger() && !state.controller.isPassengerAnimationActive()
      || animations.action("crouch") == null && animations.action("crouch_enter") == null
    ) {
      return Float.NaN;
    }
    return state.controller.crouchRenderAmount(partialTick);
  }

  /**
   * Falls back to the vanilla eye height when the player has no prepared state.
   */
  public static float swimmingCameraEyeHeight(
    AbstractClientPlayer player,
    float partialTick,
    float vanillaEyeHeight
  ) {
    PlayerState state = preparePlayer(player);
    return state == null
      ? vanillaEyeHeight
      : state.controller.swimmingCameraEyeHeight(player, partialTick, vanillaEyeHeight);
  }

  /**
   * Pack attack poses saved while composing the base, consumed once by finishExternalPose. Weak
   * keys let unused models be collected.
   */
  private static final Map<Object, Runnable> PACK_POSES =
    new WeakHashMap<>();
  /**
   * Set while applyPoseBase is composing, so nested apply calls skip the remember calls and the
   * native attack handoff. The previous value is restored, so nesting stays correct.
   */
  private static final ThreadLocal<Boolean> COMPOSING_BASE =
    ThreadLocal.withInitial(() -> false);

  /**
   * Composes this engine's pose as the base under other animators, then saves a runnable to
   * reapply an active pack attack later in the frame.
   */
  public static void applyPoseBase(
    AbstractClientPlayer player,
    PlayerModel model,
    PlayerPoseState state
  ) {
    if (FirstPersonHandRender.active()) return;
    // Stale runnables from an earlier frame are removed before composing, so only this frame's
    // pack pose can be replayed.
    PACK_POSES.remove(model);
    boolean previous = COMPOSING_BASE.get();
    COMPOSING_BASE.set(true);
    try {
      apply(player, model, state);
    } finally {
      COMPOSING_BASE.set(previous);
    }
    // While boat rowing samples poses, nothing is saved for replay.
    if (BoatRowingPose.sampling()) return;
    PlayerState current = PLAYERS.get(player);
    if (
      current != null
      && !current.yieldingLocomotion
      && current.packCombat.active()
      && !SpellEngineCompat.isAnimating(player)
    ) {
      PACK_POSES.put(
        model,
        current.packCombat.preserveOwnedPose(
          model,
          player.tickCount + minecraftPartialTick(player)
        )
      );
    }
  }

  /**
   * Runs after other animators have posed the model. It settles locomotion ownership, restores or
   * recomposes the base pose, replays the saved pack attack, and blends with the pose driver.
   */
  public static void finishExternalPose(
    AbstractClientPlayer player,
    PlayerModel model,
    PlayerPoseState renderState
  ) {
    if (FirstPersonHandRender.active()) return;
    // During boat sampling the foreign journal starts a new frame and the base is recomposed. The
    // rest is skipped, including the finally block.
    if (BoatRowingPose.sampling()) {
      ForeignPoseJournal.beginFrame(model);
      applyPoseBase(player, model, renderState);
      return;
    }
    try {
      Runnable packPose = PACK_POSES.remove(model);
      PlayerState state = PLAYERS.get(player);
      ForeignLocomotionFrame.Result foreign = ForeignLocomotionFrame.finish(model);
      if (state != null && !AvatarRenderStateTracker.isGuiDoll(renderState)) {
        // Re-evaluate locomotion ownership once the foreign pose for this
        // frame is known.
        state.externalLocomotion.observe(
          foreign.controlsLocomotion(),
          player.tickCount
        );
        // The probe is forced because the cached result predates the foreign pose just observed.
        // If another animator owns locomotion, the leftover base is stripped and pending inputs
        // are dropped.
        if (updateExternalLocomotion(player, state, true)) {
          foreign.removeUnownedPunchyBase();
          PlayerModelRoot.syncSkin(model);
          discardExternalInputs(player, state, player.tickCount);
          return;
        }
      }
      if (
        state != null
        && Minecraft.getInstance().player == player
        && StudioPreview.apply(state.controller, model)
      ) {
        PlayerModelRoot.syncSkin(model);
        return;
      }
      if (state == null) return;
      // A covered base prefers this engine's limbs. It restores those recorded in the foreign
      // frame, or recomposes when none were recorded.
      if (state.preferCoveredBase) {
        if (foreign.hasBase()) {
          foreign.restorePunchyBase(
            model.head,
            model.body,
            model.leftArm,
            model.rightArm,
            model.leftLeg,
            model.rightLeg
          );
        } else {
          applyPoseBase(player, model, renderState);
        }
        PlayerModelRoot.syncSkin(model);
      }
      // Without a saved pack pose, a pack attack, or with Spell Engine animating, there is nothing
      // to replay. The displayed pose is still remembered for the handoff when either combat mod
      // exists.
      if (
        packPose == null
        || !state.packCombat.active()
        || SpellEngineCompat.isAnimating(player)
      ) {
        if (!BetterCombatCompat.isAvailable() && !SpellEngineCompat.isAvailable()) {
          return;
        }
        state.combatHandoff.rememberDisplayedPose(model);
        return;
      }
      // Reapply the preserved pack attack pose over any later changes.
      packPose.run();
      state.combatHandoff.rememberDisplayedPose(model);
      PlayerModelRoot.syncSkin(model);
    } finally {
      // Runs after every exit from the try block. The state is read again because it may have been
      // replaced during this call.
      PlayerState completed = PLAYERS.get(player);
      if (
        completed != null
        && completed.poseDriver.available(player)
        && !AvatarRenderStateTracker.isGuiDoll(renderState)
      ) {
        // Blend ownership of the root and limb bones with the pose driver.
        completed.poseBlend.apply(
          model,
          List.of(
            PlayerModelRoot.root(model),
            model.head,
            model.body,
            model.leftArm,
            model.rightArm,
            model.leftLeg,
            model.rightLeg
          ),
          completed.yieldingLocomotion,
          player.tickCount + minecraftPartialTick(player),
          completed.poseBlendEnabled
        );
        PlayerModelRoot.syncSkin(model);
        completed.combatHandoff.rememberDisplayedPose(model);
      }
      // Touch and boat remember the final pose of the frame on every path through the try block.
      TouchMotionBridge.remember(player, model, renderState);
      BoatRowingPose.remember(player, model, renderState);
    }
  }

  /**
   * Main posing path, called directly and from applyPoseBase. The order matters: capture the
   * native rider pose, run locomotion and head aim, then the spatial GUI arm, riding base capture,
   * boat and touch, riding actions, and finally the combat handoff.
   */
  public static void apply(AbstractClientPlayer player, PlayerModel model, PlayerPoseState renderState) {
    if (model == null || renderState == null) return;
    PlayerState state = preparePlayer(player);
    // With no prepared state, boat rowing and touch still pose the model unless another animator
    // owns locomotion or a boat sample is in progress.
    if (state == null) {
      if (!isExternalLocomotion(player) && !BoatRowingPose.sampling()) {
        float partial = minecraftPartialTick(player);
        BoatRowingPose.apply(player, model, renderState, partial);
        TouchMotionBridge.apply(player, model, renderState);
        if (!COMPOSING_BASE.get()) {
          TouchMotionBridge.remember(player, model, renderState);
          BoatRowingPose.remember(player, model, renderState);
        }
      }
      return;
    }
    Minecraft minecraft = Minecraft.getInstance();
    AnimationLibrary playerAnimations = animations.withHands(
      player.getMainHandItem(),
      player.getOffhandItem(),
      player.getMainArm() == HumanoidArm.LEFT
    );
    // Defaults to 0 when the game timer throws.
    float partialTick = 0.0F;
    try {
      partialTick = minecraftPartialTick(player);
    } catch (RuntimeException ignored) {
      // Keep a zero partial tick when the timer is unavailable.
    }
    partialTick = BoatRowingPose.partialTick(partialTick);
    // Snapshot the native rider pose before Punchy mutates the shared model.
    if (!BoatRowingPose.sampling()) {
      state.controller.captureRidingNative(model);
    }
    if (minecraft.player == player && StudioPreview.apply(state.controller, model)) return;
    // The model is captured before this engine moves it, so the handoff can blend from the combat
    // mod's pose. The capture is skipped when neither mod is present.
    List<CombatAnimationHandoff.Transform> combatPose = BetterCombatCompat.isAvailable()
      || SpellEngineCompat.isAvailable()
      ? CombatAnimationHandoff.capture(model)
      : null;
    // Passengers are posed only while a passenger animation is active.
    if (
      !player.isPassenger()
      || state.controller.isPassengerAnimationActive()
    ) {
      state.controller.apply(player, model, playerAnimations, partialTick);
      state.controller.applyStationaryTurning(model, partialTick);
      // Head aim is added only while the controller is not aligning the body.
      if (!state.controller.isAlignmentActive()) {
        applyHeadAim(model, renderState, state.controller.headAimWeight(partialTick));
      }
    }
    // Boat sampling needs only the locomotion pose, so later layers are skipped.
    if (BoatRowingPose.sampling()) return;
    // Spatial GUI poses the arm on top of the locomotion pose.
    SpatialGuiCompat.applyArm(player, model, renderState);
    state.controller.captureRidingBase(model);
    BoatRowingPose.apply(player, model, renderState, partialTick);
    TouchMotionBridge.apply(player, model, renderState);
    state.controller.applyRidingActions(model, partialTick);
    // Transition length comes from the pack attack, else 0.10 s for a native attack and 0.18 s for
    // everything else. Revision 0 and a NaN start tick mean no pack attack.
    if (combatPose != null) {
      boolean spellAnimation = SpellEngineCompat.isAnimating(player);
      boolean packAttack = !spellAnimation && state.packCombat.active();
      float time = player.tickCount + partialTick;
      if (packAttack) {
        // Apply the pack attack pose before the handoff blends it.
        state.packCombat.apply(model, renderState, time);
      }
      // A nested base composition must not start the native attack handoff.
      boolean nativeAttack = !COMPOSING_BASE.get()
        && (spellAnimation || BetterCombatCompat.isAttacking(player))
        && !packAttack;
      state.combatHandoff.apply(
        model,
        combatPose,
        nativeAttack,
        time,
        packAttack ? state.packCombat.revision() : 0L,
        packAttack
          ? state.packCombat.transitionSeconds()
          : nativeAttack ? 0.10F : 0.18F,
        packAttack ? state.packCombat.startedTick() : Float.NaN
      );
    }
    // Only the outermost apply records the final pose, not a nested base composition.
    if (!COMPOSING_BASE.get()) {
      TouchMotionBridge.remember(player, model, renderState);
      BoatRowingPose.remember(player, model, renderState);
    }
  }

  /**
   * Zero when the player has no state.
   */
  public static float ridingActionWeight(
    AbstractClientPlayer player,
    String bone,
    float partialTick
  ) {
    PlayerState state = PLAYERS.get(player);
    return state == null
      ? 0.0F
      : state.controller.ridingActionWeight(bone, partialTick);
  }

  /**
   * Reads the game timer's partial tick and lets the tracker adjust it for this player.
   */
  private static float minecraftPartialTick(AbstractClientPlayer player) {
    return AvatarRenderStateTracker.partialTick(
      player,
      Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)
    );
  }

  /**
   * Requires both a loaded library and an idle action.
   */
  public static boolean hasPlayerAnimations() {
    return animations != null && animations.action("idle") != null;
  }

  /**
   * Prepares body turning from look direction. Passengers and unprepared players are skipped.
   */
  public static void prepareStationaryTurning(
    AbstractClientPlayer player,
    PlayerPoseState renderState,
    float partialTick
  ) {
    PlayerState state = preparePlayer(player);
    if (state == null || player.isPassenger()) return;
    // While the map view or free camera owns the yaw, the body rotation is
    // used as the look direction instead of the player's view.
    boolean cameraOwnsYaw =
      isMapViewActive(player) || ShoulderCameraController.isFreeCameraActive();
    // While map view or the free camera owns yaw, the body rotation stands in as the look
    // direction.
    float lookYaw =
      cameraOwnsYaw ? renderState.bodyRot : player.getViewYRot(partialTick);
    // Time in seconds at 20 ticks per second: tick 40 with partial 0.5 gives 2.025.
    state.controller.prepareStationaryTurning(
      renderState,
      lookYaw,
      player.getViewXRot(partialTick),
      player.tickCount * 0.05D + partialTick * 0.05D,
      cameraOwnsYaw
    );
  }

  /**
   * Adds clamped, weighted head aim to the existing head rotation. Yaw 120 with weight 0.5 becomes
   * 85 times 0.5, which is 42.5 degrees or about 0.742 radians.
   */
  private static void applyHeadAim(PlayerModel model, PlayerPoseState renderState, float weight) {
    float yaw = Mth.clamp(renderState.yRot, -85.0F, 85.0F) * weight;
    float pitch = Mth.clamp(renderState.xRot, -80.0F, 80.0F) * weight;
    model.head.yRot += (float) Math.toRadians(yaw);
    model.head.xRot += (float) Math.toRadians(pitch);
  }

  /**
   * Item pose for normal rendering; the local player in first person gets the identity pose.
   */
  public static LocomotionController.ItemPose itemPose(
    AbstractClientPlayer player,
    String bone
  ) {
    return itemPose(player, bone, false);
  }

  /**
   * Item pose for avatar rendering; it skips the first-person check.
   */
  public static LocomotionController.ItemPose avatarItemPose(
    AbstractClientPlayer player,
    String bone
  ) {
    return itemPose(player, bone, true);
  }

  /**
   * Returns identity when there is no state, another animator owns locomotion, the local player is
   * rendered in first person (non-avatar), or native animations run without a pack attack.
   * Otherwise the pack or controller pose is passed through the combat handoff when a combat mod
   * exists.
   */
  private static LocomotionController.ItemPose itemPose(
    AbstractClientPlayer player,
    String bone,
    boolean fullAvatar
  ) {
    PlayerState state = player == null ? null : PLAYERS.get(player);
    if (state == null || state.yieldingLocomotion) {
      return LocomotionController.ItemPose.identity();
    }
    Minecraft minecraft = Minecraft.getInstance();
    // Defaults to 0 when there is no game instance or the timer throws.
    float partialTick = 0.0F;
    if (minecraft != null) {
      try {
        partialTick = minecraftPartialTick(player);
      } catch (RuntimeException ignored) {
      }
    }
    if (
      !fullAvatar
      && minecraft != null
      && minecraft.player == player
      && minecraft.options.getCameraType().isFirstPerson()
    ) {
      // The local player in first person gets no item pose.
      return LocomotionController.ItemPose.identity();
    }
    LocomotionController.ItemPose pose = state.packCombat.active()
      ? state.packCombat.itemPose(bone, player.tickCount + partialTick)
      : state.controller.itemPose(bone, partialTick);
    // Native animations own the item while no pack attack is playing.
    if (!state.packCombat.active() && NativeAnimationActivity.active(player)) {
      return LocomotionController.ItemPose.identity();
    }
    return BetterCombatCompat.isAvailable() || SpellEngineCompat.isAvailable()
      ? state.combatHandoff.itemPose(bone, pose)
      : pose;
  }

  /**
   * Forward is (-sin yaw, cos yaw) from the body yaw, and the source is in front when its dot
   * product is at least 0, so sources at the side count as front. At yaw 0, offset (0,0,2) is
   * front, (0,0,-2) is behind and (3,0,0) is front. Sources closer than 0.01 blocks horizontally
   * count as behind.
   */
  private static boolean isSourceInFront(AbstractClientPlayer player, Vec3 sourcePosition) {
    if (sourcePosition == null) return false;
    Vec3 offset = sourcePosition.subtract(player.position());
    if (offset.horizontalDistanceSqr() < 1.0E-4D) return false;
    double bodyYaw = Math.toRadians(player.yBodyRot);
    double forwardX = -Math.sin(bodyYaw);
    double forwardZ = Math.cos(bodyYaw);
    return offset.x * forwardX + offset.z * forwardZ >= 0.0D;
  }

  /**
   * Everything tracked for one player across frames and ticks.
   */
  private static final class PlayerState {
    /**
     * Not final: updateExternalLocomotion replaces it when ownership flips.
     */
    private LocomotionController controller = new LocomotionController();
    private final ExternalLocomotionControl externalLocomotion =
      new ExternalLocomotionControl();
    private boolean preferCoveredBase;
    private final PoseDriverActivity poseDriver = new PoseDriverActivity();
    private final PoseOwnershipBlend poseBlend = new PoseOwnershipBlend();
    private final OuterPoseOwnershipBlend outerBlend =
      new OuterPoseOwnershipBlend();
    private boolean poseDriven;
    private boolean poseBlendEnabled;
    private final FlightPoseContinuity flightContinuity =
      new FlightPoseContinuity();
    private boolean yieldingLocomotion;
    private boolean nativeOwnership;
    /**
     * MIN_VALUE makes the first ownership check always probe.
     */
    private int nativeOwnershipTick = Integer.MIN_VALUE;
    private int nativeOwnershipPartial;
    private final CombatAnimationHandoff combatHandoff =
      new CombatAnimationHandoff();
    private final BetterCombatAttackPlayer packCombat =
      new BetterCombatAttackPlayer();
    /**
     * MIN_VALUE means not yet ticked, which preparePlayer treats as one elapsed tick.
     */
    private int lastTick = Integer.MIN_VALUE;
    /**
     * Global trigger fields start at the current counters, so a new state does not replay events
     * raised before it existed.
     */
    private int lastItemSwitchTrigger = itemSwitchTrigger;
    private int lastEmoteTrigger = emoteTrigger;
    private int hurtTrigger;
    private int lastHurtTrigger;
    private boolean hurtFromFront;
    private int fireworkTrigger;
    private int lastFireworkTrigger;
    private int crossbowShootTrigger;
    private int lastCrossbowShootTrigger;
    private InteractionHand crossbowShootHand = InteractionHand.MAIN_HAND;
    private int lastPrimaryActionTrigger = primaryActionTrigger;
    private int lastUseItemTrigger = useItemTrigger;
  }

  /**
   * Checks the main hand only. It never reloads, so it is false until some other call has loaded
   * the library.
   */
  public static boolean isHoldingThrowable(AbstractClientPlayer player) {
    ItemStack stack = player == null ? ItemStack.EMPTY : player.getMainHandItem();
    return !stack.isEmpty()
      && animations != null
      && "throwable".equals(animations.stringSetting(stack, "item_sequence", "behavior", ""));
  }

  /**
   * The all-NaN profile is returned when no library is loaded or the main hand is empty.
   */
  public static AnimationLibrary.CameraProfile heldThrowableCameraProfile(AbstractClientPlayer player) {
    ItemStack stack = player == null ? ItemStack.EMPTY : player.getMainHandItem();
    return animations != null && !stack.isEmpty()
      ? animations.cameraProfile(stack, "throwable_camera")
      : new AnimationLibrary.CameraProfile(Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
  }

  /**
   * True only when the pack has animations and this engine currently poses the player's model.
   */
  public static boolean suppressesNotEnoughAnimations(AbstractClientPlayer player) {
    return animations != null && animations.hasAnimations() && posesModel(player);
  }

  /**
   * True when this engine keeps locomotion and either the player is not riding or a passenger or
   * arm riding action is active. Arm weights are sampled at partial tick 1.0 against a 0.0001
   * threshold.
   */
  public static boolean posesModel(AbstractClientPlayer player) {
    PlayerState state = player == null ? null : PLAYERS.get(player);
    return state != null
      && !state.yieldingLocomotion
      && (
      !player.isPassenger()
      || state.controller.isPassengerAnimationActive()
      || state.controller.ridingActionWeight("left_arm", 1.0F) > 0.0001F
      || state.controller.ridingActionWeight("right_arm", 1.0F) > 0.0001F
    );
  }
}

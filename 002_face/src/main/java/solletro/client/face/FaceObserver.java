package solletro.client.face;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import solletro.client.face.api.FaceHost;
import solletro.client.face.api.FacePose;
import solletro.client.face.api.FaceSignals;
import solletro.client.face.api.Faces;

/**
 * Reads one player for this frame — the live {@link FacePose}, the host-supplied
 * {@link FaceSignals} and its own surroundings scans — into {@link FaceCues}, keeps the
 * per-player {@link FaceMemory}, and resolves the face frame through {@link FaceReactions}
 * and the preview overrides.
 */
public final class FaceObserver {

    private FaceObserver() {}

    static final double HOSTILE_RANGE = 6.0;
    /** Hysteresis bands: close to start a scare, farther to end it, so a mob straddling
     *  one radius doesn't flicker the reaction on and off. */
    static final double HOSTILE_LEAVE = 8.0;
    /**
     * Creepers start a scare within 7 blocks and end it beyond 9.
     */
    static final double CREEPER_RANGE = 7.0;
    static final double CREEPER_LEAVE = 9.0;
    static final double LIGHTNING_RANGE = 32.0;
    static final double WATCH_RANGE = 24.0;
    /**
     * A warden starts it within 16 blocks and ends it beyond 20.
     */
    static final double WARDEN_RANGE = 16.0;
    static final double WARDEN_LEAVE = 20.0;
    static final double ADORE_RANGE = 4.0;
    /** Adore band as cosines of the angle between the view vector and the direction to the
     *  creature: tighter to start, looser to keep. */
    static final double ADORE_COS = Math.cos(Math.toRadians(30.0));
    static final double ADORE_LEAVE_COS = Math.cos(Math.toRadians(40.0));
    /** Watched band as cosines of the angle between another player's view vector and the
     *  direction from them to this player's eyes: tighter to start, looser to keep. */
    static final double WATCH_COS = Math.cos(Math.toRadians(8.0));
    static final double WATCH_LEAVE_COS = Math.cos(Math.toRadians(12.0));
    static final int HUNGRY_FOOD = 6;
    static final int LIGHT = 10; // light level that counts as glowing
    static final float HOT_BIOME = 1.5F;
    static final double CAMPFIRE_RANGE = 3.5;
    /**
     * The number of air blocks below the spot ahead that counts as a drop.
     */
    static final int EDGE_DROP = 6;
    /** Pitch needed to notice a drop ahead, and the lower pitch needed to keep noticing it. */
    static final float EDGE_LOOK = 35.0F;
    static final float EDGE_LEAVE = 30.0F;
    /** The campfire scan runs once every this many ticks, keyed on id+tick so players
     *  don't all scan on the same tick. */
    static final int SCAN_EVERY = 10;

    private record MemoryEntry(WeakReference<AbstractClientPlayer> owner, FaceMemory memory) {}

    /**
     * A plain HashMap with no synchronization, so every call that touches it must come from the
     * same thread.
     */
    private static final Map<Integer, MemoryEntry> MEMORY = new HashMap<>();
    private static int sweep;

    /** One frame for one player: {@code player} may be null, in which case only the pose
     *  state is read. */
    public static FaceReactions.Frame frame(FacePose state, AbstractClientPlayer player, PlayerModel<?> model) {
        // Cues are built before anything reads a reaction, and the preview staging below writes
        // into these same cues, so staging must follow this call.
        FaceCues cues = cues(state, player, model);
        // A previewed reaction is staged and plays alone (plus the gaze).
        String played = FacePreview.reaction();
        if (played != null) FaceReactions.stage(played, cues);
        Predicate<String> on = played != null
                ? id -> id.equals(played) || id.equals("gaze")
                : FaceSettings::reaction;
        FaceExpression shown = FacePreview.look();
        FaceReactions.Winner winner = shown != null ? null : FaceReactions.winner(cues, on);
        // Only live, unpreviewed frames go through the memory's hold, so a previewed reaction
        // shows at once instead of waiting out the current one.
        if (winner != null && played == null && cues.memory != null)
            winner = cues.memory.hold(winner, cues.age);
        FaceExpression target = shown != null ? shown : winner.look();
        // Easing runs on the chosen target every frame; with no memory the target is shown as is.
        FaceExpression look = cues.memory != null ? target.withParts(
                cues.memory.ease(target.parts(), cues.age)) : target;
        // A clip face from the host is layered over low-priority looks only.
        if (winner != null && played == null && cues.clipFace != null && winner.priority() <= 1135)
            look = cues.clipFace.over(look, FaceLibrary::look, FaceLibrary::shape);
        // Idle glancing: off when disabled, driven by memory for live unpreviewed frames.
        float idle = !FaceSettings.glancing() ? 0f
                : cues.memory != null && played == null && shown == null
                ? cues.memory.idle(winner.priority() <= 300,
                        cues.headYaw, cues.headPitch, cues.age) : 1f;
        // Blink interval goes from seconds to ticks, for example 4 s becomes 80 ticks.
        FaceReactions.Frame frame = FaceReactions.frame(cues, look,
                FaceSettings.blinking(), FaceSettings.blinkSeconds() * 20f,
                on.test("gaze"),
                idle);
        // Resolve each eye's shape id through the library.
        for (int side = 0; side < 2; side++) {
            FaceShape drawn = FaceLibrary.resolve(frame.form(side));
            // Compared by identity, so the frame is rebuilt only when the library hands back a
            // different shape; the lid value is carried over.
            if (drawn != frame.form(side))
                frame = frame.withEye(side, drawn, frame.lid(side));
        }
        // Memory shapes apply after library resolution, so they see resolved shapes.
        if (cues.memory != null) frame = cues.memory.shapes(frame);
        // The preview override runs last, so it wins over everything above.
        return FacePreview.apply(frame);
    }

    // -------- signals ------------------------------------------------------------

    /**
     * Cues from the live state, plus the player-only reads when {@code player} is not null.
     */
    static FaceCues cues(FacePose state, AbstractClientPlayer player, PlayerModel<?> model) {
        FaceCues c = new FaceCues();
        // model must not be null; the head rotation reads below use it unconditionally.
        c.id = state.id();

        c.age = state.ageInTicks();
        c.sleeping = state.hasPose(Pose.SLEEPING);
        c.dying = state.deathTime() > 0f;
        c.hurt = state.hasRedOverlay();
        c.riptide = state.isAutoSpinAttack();
        c.frozen = state.isFullyFrozen();
        c.burning = state.displayFireAnimation();
        c.crouching = state.isCrouching();
        c.inWater = state.isInWater();
        // Swimming and crawling share the visual swim pose and are told apart only by being in
        // water.
        c.swimming = state.isVisuallySwimming() && state.isInWater();
        c.crawling = state.isVisuallySwimming() && !state.isInWater();
        c.fallFlying = state.isFallFlying();
        c.passenger = state.isPassenger();
        c.ghost = state.isInvisible() && !state.isInvisibleToPlayer();
        c.glowing = state.appearsGlowing();
        // 1 for left and 0 for right, the same indices arm() returns.
        c.mainArm = state.mainArm() == HumanoidArm.LEFT ? 1 : 0;
        c.spyglassArm = arm(state, HumanoidModel.ArmPose.SPYGLASS);
        c.aimArm = arm(state, HumanoidModel.ArmPose.BOW_AND_ARROW);
        // A bow pose wins over a crossbow hold when both arms have one.
        if (c.aimArm < 0) c.aimArm = arm(state, HumanoidModel.ArmPose.CROSSBOW_HOLD);
        c.blocking = arm(state, HumanoidModel.ArmPose.BLOCK) >= 0;
        c.tooting = arm(state, HumanoidModel.ArmPose.TOOT_HORN) >= 0;
        c.attack = state.attackTime();
        // Model rotations are radians; the cues keep degrees.
        c.headYaw = (float) Math.toDegrees(model.head.yRot);
        c.headPitch = (float) Math.toDegrees(model.head.xRot);

        // Without a player, the red overlay stands in for a fresh hit; player() refines it.
        c.hurtTicks = state.hasRedOverlay() ? 3f : FaceCues.NEVER;
        if (state.isUsingItem()) {
            UseAnim use = usedStack(state).getUseAnimation();
            c.eating = use == UseAnim.EAT;
            c.drinking = use == UseAnim.DRINK;
            c.chargingThrow = use == UseAnim.SPEAR;
            c.brushing = use == UseAnim.BRUSH;
        }
        // Holding something readable while looking down.
        c.studying = (readable(state.rightHandItemStack()) || readable(state.leftHandItemStack()))
                && state.xRot() > 10f;
        c.holdingLight = shines(state.rightHandItemStack()) || shines(state.leftHandItemStack());
        // Seconds to ticks, 20 per second.
        c.daydreamTicks = FaceSettings.daydreamSeconds() * 20f;

        if (player != null) player(c, state, player);
        return c;
    }

    /** The player-only signals, for the local player and others alike. */
    private static void player(FaceCues c, FacePose state, AbstractClientPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        boolean local = mc.player == player;

        // Everything from here on needs a live entity and overwrites the pose-only guesses made in
        // cues().
        c.health = player.getHealth();
        {
            // Ticks since the hit, from hurtTime, plus the partial tick.
            if (player.hurtTime > 0) {
                // For example, hurtDuration 10, hurtTime 7 and ageInTicks 123.4 give 3 + 0.4 = 3.4
                // ticks since the hit.
                c.hurtTicks = Math.max(0, player.hurtDuration - player.hurtTime)
                        + (state.ageInTicks() - (float) Math.floor(state.ageInTicks()));
            }
        }

        c.onGround = player.onGround();
        c.climbing = player.onClimbable() && !player.onGround();
        c.underWater = player.isEyeInFluid(FluidTags.WATER);
        c.inLava = player.isInLava();
        c.carrying = player.isVehicle();
        // Remaining air as a fraction of the maximum.
        {
            int maxAir = player.getMaxAirSupply();
            // For example, 150 of 300 air gives 0.5; negative air counts as 0, and a zero maximum
            // reads as full.
            c.air = maxAir > 0 ? (float) Math.max(0, player.getAirSupply()) / maxAir : 1f;
        }
        c.levitating = player.hasEffect(MobEffects.LEVITATION);
        c.blind = player.hasEffect(MobEffects.BLINDNESS) || player.hasEffect(MobEffects.DARKNESS);
        c.nauseous = player.hasEffect(MobEffects.CONFUSION);
        c.poisoned = player.hasEffect(MobEffects.POISON) || player.hasEffect(MobEffects.WITHER);
        c.boosted = player.hasEffect(MobEffects.MOVEMENT_SPEED)
                || player.hasEffect(MobEffects.DAMAGE_BOOST)
                || player.hasEffect(MobEffects.DIG_SPEED)
                || player.hasEffect(MobEffects.JUMP);
        // Food level runs 0 to 20, so 6 or less counts as starving.
        c.starving = player.getFoodData().getFoodLevel() <= HUNGRY_FOOD;

        // Movement since the previous tick position.
        c.move(player.getX() - player.xo, player.getY() - player.yo,
                player.getZ() - player.zo, state.bodyRot());

        FaceHost host = Faces.host();
        c.emote = host == null ? null : host.emoteFace(player);

        Entity vehicle = player.getVehicle();
        c.vehicle = vehicleKind(vehicle);
        // Horizontal vehicle speed over the last tick.
        c.vehicleSpeed = vehicle == null ? 0.0
                : Math.hypot(vehicle.getX() - vehicle.xo, vehicle.getZ() - vehicle.zo);
        // Falling with a mace in the main hand.
        c.slamming = player.getMainHandItem().is(Items.MACE)
                && !c.onGround && !c.fallFlying && c.dy < -0.3;

        FaceSignals signals = host == null ? null : host.signals(player);
        // Stale signals are skipped whole, so their cues keep the defaults from FaceCues.
        if (signals != null && signals.fresh(player.tickCount)) signals(c, signals, player.tickCount);

        c.clipFace = FaceChannels.read(host == null ? Map.of() : host.faceBones(player));

        FaceMemory memory = memory(player);
        c.memory = memory;
        // Only the local player's experience level is known.
        if (memory.step(player.tickCount, local ? player.experienceLevel : -1))
            surroundings(memory, player);
        memory.into(c);
    }

    /**
     * The host-fed signals → cues.
     */
    static void signals(FaceCues c, FaceSignals s, int now) {
        c.moving = s.moving();
        c.walkForward = s.walkForward();
        c.walkLeft = s.walkLeft();
        c.running = s.running();
        c.runSeconds = s.runSeconds();
        c.sinceRunStart = since(s.runStarted(), now);
        c.sinceRunStop = since(s.runStopped(), now);
        c.sinceCrouch = since(s.crouched(), now);
        c.sinceLiftoff = since(s.jumped(), now);
        c.leaping = s.jumpMoving();
        c.fallWeight = s.fallWeight();
        c.sinceLanding = since(s.landed(), now);
        c.landingWeight = s.landingWeight();

        c.waterBelow = s.waterBelow();
        c.lavaBelow = s.lavaBelow();
        c.sinceSplash = since(s.splashed(), now);
        c.surfaceSwimming = s.surfaceSwimming();
        c.submergedSwimming = s.submergedSwimming();
        c.swimSprint = s.swimSprint();
        c.shallowWater = s.shallowWater();
        c.climbDirection = s.climbDirection();

        c.flying = s.creativeFlight();
        c.fastFlight = s.fastFlight();
        c.elytraSpeed = s.elytraSpeed();
        c.elytraBank = s.elytraBank();
        c.sinceBoost = since(s.boosted(), now);

        c.onFence = s.onFence();
        c.mining = s.mining();
        c.music = s.musicNearby();
        c.freezing = s.freezing();
        c.loading = s.chargingCrossbow();
        c.mapView = s.mapView();
        c.stillTicks = s.stillSeconds() * 20f;

        c.sinceSwap = since(s.swapped(), now);
        c.sinceEquip = since(s.equipped(), now);
        c.sinceInteract = since(s.interacted(), now);
        c.sinceThrow = since(s.threw(), now);
        c.thrown = s.thrown();
        c.sinceIgnite = since(s.ignited(), now);
        c.sinceShear = since(s.sheared(), now);
        c.sinceRelease = since(s.released(), now);
        c.sinceHurl = since(s.hurled(), now);
        c.sinceLunge = since(s.lunged(), now);
        // A cast only counts while fishing() is true; otherwise it reads as never.
        c.sinceCast = s.fishing() ? since(s.cast(), now) : FaceCues.NEVER; // gate on fishing()
        c.biting = s.biting();
        c.sinceReel = since(s.reeled(), now);

        // Hit from behind within the last 12 ticks.
        c.hurtBehind = !s.hurtFromFront() && since(s.hurt(), now) <= 12;

        c.sinceIdleEvent = since(s.idleEvent(), now);
    }

    private static int since(int moment, int now) {
        // Clamping keeps every "since" value at or below NEVER, so comparisons against NEVER stay
        // uniform.
        return Math.min(FaceCues.NEVER, FaceSignals.since(moment, now));
    }

    /** The world reads, run whenever the memory's step asks for a scan. */
    private static void surroundings(FaceMemory memory, AbstractClientPlayer player) {
        Level level = player.level();
        Vec3 eye = player.getEyePosition();
        BlockPos head = BlockPos.containing(eye);
        BlockPos feet = player.blockPosition();
            memory.inRain = level.isRainingAt(head);
            memory.night = level.isNight();
            memory.nether = level.dimension() == Level.NETHER;
            memory.end = level.dimension() == Level.END;
            boolean sky = level.canSeeSky(head);
            // Below Y 0 in the overworld with no sky above the head.
            memory.deep = level.dimension() == Level.OVERWORLD && player.getY() < 0
                    && !sky;
            Holder<Biome> biome = level.getBiome(feet);
            memory.frosty = sky && biome.value().coldEnoughToSnow(feet);
            // The nether always counts as hot; elsewhere it takes open sky and a base temperature
            // of at least 1.5.
            memory.hot = memory.nether || (sky && biome.value().getBaseTemperature() >= HOT_BIOME);
            memory.flowery = biome.is(Biomes.CHERRY_GROVE) || biome.is(Biomes.FLOWER_FOREST)
                    || biome.is(Biomes.MEADOW) || biome.is(Biomes.SUNFLOWER_PLAINS);
            memory.eerie = biome.is(Biomes.DARK_FOREST)
                    || biome.is(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("pale_garden")))
                    || biome.is(Biomes.DEEP_DARK) || biome.is(Biomes.SOUL_SAND_VALLEY);
            // Standing on the ground, looking down, with a drop ahead; the pitch threshold
            // is looser once the edge is already noticed.
            memory.overEdge = player.onGround()
                    && player.getXRot() >= (memory.overEdge ? EDGE_LEAVE : EDGE_LOOK)
                    && dropAhead(level, player) >= EDGE_DROP;
            AABB box = player.getBoundingBox();
            float headYaw = player.getYHeadRot();
            // The previous hostileNear picks the band, so it has to be read before being
            // overwritten below.
            double hostileRange = memory.hostileNear ? HOSTILE_LEAVE : HOSTILE_RANGE;
            Entity hostile = null;
            // The inflated box is a cube; starting from range squared drops its corners. For
            // example, range 6 keeps distances up to 36 squared.
            double best = hostileRange * hostileRange;
            for (Entity e : level.getEntities(player, box.inflate(hostileRange),
                    e -> e instanceof Enemy && e.isAlive())) {
                double d = e.distanceToSqr(player);
                // Keeps the nearest; with `<=`, a tie goes to the later entity.
                if (d <= best) { best = d; hostile = e; }
            }
            memory.hostileNear = hostile != null;
            // The previous side is passed in along with the offset.
            memory.hostileSide = hostile == null ? 0
                    : FaceCues.sideOf(hostile.getX() - player.getX(), hostile.getZ() - player.getZ(), headYaw, memory.hostileSide);
            double creeperRange = memory.creeperNear ? CREEPER_LEAVE : CREEPER_RANGE;
            memory.creeperNear = !level.getEntitiesOfClass(Creeper.class, box.inflate(creeperRange),
                    c -> c.isAlive() && c.getSwelling(1f) > 0.1F
                            && c.distanceToSqr(player) <= creeperRange * creeperRange).isEmpty();
            double wardenRange = memory.wardenNear ? WARDEN_LEAVE : WARDEN_RANGE;
            memory.wardenNear = !level.getEntitiesOfClass(Warden.class, box.inflate(wardenRange),
                    w -> w.isAlive() && w.distanceToSqr(player) <= wardenRange * wardenRange).isEmpty();
            Vec3 view = player.getViewVector(1f);
            // Any lightning bolt in range flashes.
            if (!level.getEntitiesOfClass(LightningBolt.class, box.inflate(LIGHTNING_RANGE)).isEmpty()) {
                memory.flash();
            }
            // Adoring: a baby, or a pet tamed by this player, close and in front of the view.
            double adoreCos = memory.adoring ? ADORE_LEAVE_COS : ADORE_COS;
            memory.adoring = false;
            for (AgeableMob e : level.getEntitiesOfClass(AgeableMob.class, box.inflate(ADORE_RANGE),
                    e -> e.isAlive() && !(e instanceof Enemy))) {
                // Groups as (tamed and owned by this player) or baby, so a baby counts whoever
                // owns it.
                boolean dear = e instanceof TamableAnimal t && (t.isTame() && t.isOwnedBy(player))
                        || e.isBaby();
                Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
                double d = to.length();
                // d > 0.1 keeps the division away from zero. Distance is measured from the eyes to
                // the box centre and capped at 5, while candidates come from a box inflated by 4.
                if (dear && d > 0.1 && d <= 5.0 && view.dot(to) / d >= adoreCos) {
                    memory.adoring = true;
                    break;
                }
            }
        // Lit campfire near the feet, scanned once every SCAN_EVERY ticks.
        if (Math.floorMod(player.tickCount + player.getId(), SCAN_EVERY) == 0)
            memory.campfire = blockEntityNear(level, feet, CAMPFIRE_RANGE, be -> CampfireBlock.isLitCampfire(be.getBlockState()));
            // Watched: the first other visible player within range looking at this player's eyes.
            double watchCos = memory.watched ? WATCH_LEAVE_COS : WATCH_COS;
            // Takes the first match in players() order, not the nearest. cos 8° ≈ 0.990 starts it
            // and cos 12° ≈ 0.978 keeps it.
            Player watcher = null;
            for (Player other : level.players()) {
                if (other == player || other.isSpectator() || other.isInvisible()) continue;
                // Direction from the other player's eyes to this player's eyes, compared with the
                // other player's view.
                Vec3 to = eye.subtract(other.getEyePosition());
                double d = to.length();
                // Skips players closer than half a block as well as those beyond WATCH_RANGE.
                if (d <= 0.5 || d > WATCH_RANGE) continue;
                if (other.getViewVector(1f).dot(to) / d < watchCos) continue;
                watcher = other;
                break;
            }
            memory.watched = watcher != null;
            memory.watcherSide = watcher == null ? 0
                    : FaceCues.sideOf(watcher.getX() - player.getX(), watcher.getZ() - player.getZ(), headYaw, memory.watcherSide);
    }

    /**
     * How many air blocks (up to {@link #EDGE_DROP} + 1) lie below the spot 1.2 blocks ahead
     * in the horizontal look direction; fluid or a solid block stops the count.
     */
    private static int dropAhead(Level level, AbstractClientPlayer player) {
        Vec3 look = player.getViewVector(1f);
        double flat = Math.hypot(look.x, look.z);
        // Without a horizontal direction there is no "ahead", so no drop.
        if (flat < 0.001) return 0; // looking (nearly) straight up or down
        // Unit horizontal look times 1.2. Y minus 0.5 starts at the block level under the feet, so
        // a level floor ahead stops the count at 0.
        BlockPos at = BlockPos.containing(player.getX() + look.x / flat * 1.2,
                player.getY() - 0.5, player.getZ() + look.z / flat * 1.2);
        int drop = 0;
        // At most EDGE_DROP + 1 cells are checked; reaching 6 needs six air cells in a row.
        for (int i = 0; i <= EDGE_DROP; i++) {
            BlockPos p = at.below(i);
            if (!level.getBlockState(p).isAir() || !level.getFluidState(p).isEmpty()) break;
            drop++;
        }
        return drop;
    }

    /** Whether any block entity within {@code range} of {@code pos} matches {@code test},
     *  searching only loaded chunks. */
    private static boolean blockEntityNear(Level level, BlockPos pos, double range, Predicate<BlockEntity> test) {
        // For example, range 3.5 gives r = 4 and r2 = 12.25, measured between block positions.
        int r = (int) Math.ceil(range);
        double r2 = range * range;
        // >> 4 rounds down for negatives as well; x = -1 with r = 4 spans chunks -1 to 0.
        for (int cx = (pos.getX() - r) >> 4; cx <= (pos.getX() + r) >> 4; cx++) {
            for (int cz = (pos.getZ() - r) >> 4; cz <= (pos.getZ() + r) >> 4; cz++) {
                // Chunks that are not loaded are skipped rather than fetched.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (var e : chunk.getBlockEntities().entrySet()) {
                    if (e.getKey().distSqr(pos) <= r2 && test.test(e.getValue())) return true;
                }
            }
        }
        return false;
    }

    /** The kind of vehicle ridden; entity type names for those without a class here. */
    private static int vehicleKind(Entity vehicle) {
        if (vehicle == null) return FaceCues.ON_FOOT;
        if (vehicle instanceof Boat) return FaceCues.BOAT;
        if (vehicle instanceof AbstractHorse) return FaceCues.HORSE;
        if (vehicle instanceof AbstractMinecart) return FaceCues.CART;
        if (vehicle instanceof Pig || vehicle instanceof Strider) return FaceCues.PIG;
        // Matched on the registry path: "happy_ghast" must be exact, while any path containing
        // "nautilus" matches.
        String t = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).getPath();
        if (t.equals("happy_ghast")) return FaceCues.GHAST;
        if (t.contains("nautilus")) return FaceCues.NAUTILUS;
        return FaceCues.OTHER_MOUNT; // ridden but unclassified
    }

    // -------- memory — per-player hysteresis (see FaceMemory) --------------

    /** The memory for {@code player}, keyed by entity id. The weak owner reference guards
     *  against a reused id inheriting another player's memory; every 4096 calls, entries
     *  whose owner is gone or unseen for 30 seconds are removed. */
    private static FaceMemory memory(AbstractClientPlayer player) {
        // Wall-clock milliseconds, compared with the 30-second idle limit below.
        long now = System.currentTimeMillis();
        // The sweep counts calls, not time, so with few frames stale entries can linger.
        if (++sweep >= 4096) {
            sweep = 0;
            MEMORY.values().removeIf(r -> r.owner().get() == null || now - r.memory().seen > 30_000L);
        }
        int id = player.getId();
        MemoryEntry entry = MEMORY.get(id);
        // A different live player under the same id, or a collected owner, gets fresh memory
        // instead of inheriting old state.
        if (entry == null || entry.owner().get() != player) {
            entry = new MemoryEntry(new WeakReference<>(player), new FaceMemory());
            MEMORY.put(id, entry);
        }
        entry.memory().seen = now;
        return entry.memory();
    }

    /** Forgets every player's memory. */
    public static void clear() { MEMORY.clear(); sweep = 0; }

    /** The arm carrying {@code pose} (0 right / 1 left), or -1 if neither does. */
    private static int arm(FacePose state, HumanoidModel.ArmPose pose) {
        if (state.rightArmPose() == pose) return 0;
        if (state.leftArmPose() == pose) return 1;
        return -1;
    }

    /** The stack in the hand being used, or {@link ItemStack#EMPTY}. */
    private static ItemStack usedStack(FacePose state) {
        // The used hand is on the right when main hand and right main arm agree. For example, off
        // hand with a left main arm means the right hand.
        boolean right = (state.useItemHand() == InteractionHand.MAIN_HAND)
                == (state.mainArm() == HumanoidArm.RIGHT);
        ItemStack stack = right ? state.rightHandItemStack() : state.leftHandItemStack();
        // Null becomes EMPTY so getUseAnimation() can be called without a check.
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /** Filled maps and every kind of book. */
    private static boolean readable(ItemStack stack) {
        return stack != null && (stack.is(Items.FILLED_MAP)
                || stack.is(Items.BOOK) || stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK)
                || stack.is(Items.ENCHANTED_BOOK) || stack.is(Items.KNOWLEDGE_BOOK));
    }

    /** A block item whose default state emits at least {@link #LIGHT} light. */
    private static boolean shines(ItemStack stack) {
        // Only block items count; the check is the default state's emission, 10 or more.
        return stack != null && stack.getItem() instanceof BlockItem bi
                && bi.getBlock().defaultBlockState().getLightEmission() >= LIGHT;
    }
}

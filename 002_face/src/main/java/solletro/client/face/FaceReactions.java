/*
 * Picks a face expression from a player's per-tick cues and turns it into the numbers a face
 * renderer draws. Each Reaction pairs an id and a priority with a rule that maps FaceCues to an
 * expression, or to null when it does not apply. winner walks the reactions FaceLibrary supplies
 * and skips ids the caller's filter rejects. It keeps the first applicable look, plus the first
 * blink pace that any applicable rule sets. frame then adds head gaze, idle drift, the hurt
 * startle animation and blinking to that expression and clamps the result into a Frame. stage
 * writes just enough cues for a named reaction's rule to fire, and sets everyMoment so mood-gated
 * rules are not held back by their time windows.
 */
package solletro.client.face;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public final class FaceReactions {

    /**
     * Tuning thresholds compared against FaceCues fields. The *_TICKS values are durations in
     * ticks; marathon's rule converts runSeconds with a factor of 20, so 20 ticks make one second.
     */
    static final float FLUTTER = 4.5f, LOW_HEALTH = 6f, LOW_AIR = 0.25f;
    static final double ASCENT_SPEED = 0.1, RECOIL_SPEED = 0.3;
    static final float WALK_WAY = 0.5f, JET_SPEED = 0.5f, BANK_DEGREES = 8f;
    static final double GALLOP_SPEED = 0.25, RAIL_SPEED = 0.1;
    /**
     * Kept as floats because they are compared with float cue fields such as stillTicks.
     */
    static final float SLAM_DROP = 1.5f, STILL_TICKS = 40f, JAM_STILL = 20f;
    /**
     * Each window is tested as "since < N", so a counter of 0 fires and a counter equal to N no
     * longer does.
     */
    static final int LIFTOFF_TICKS = 4, LEAP_TICKS = 10, TOUCHDOWN_TICKS = 5, STUMBLE_TICKS = 8,
            THUD_TICKS = 14, SPLASH_TICKS = 8, KICKOFF_TICKS = 10, SKID_TICKS = 12, MARATHON_TICKS = 120,
            MOOD_SHOW_TICKS = 80, MOOD_PERIOD_TICKS = 600, DUCK_TICKS = 8, BOOST_TICKS = 20, SWAP_TICKS = 8,
            EQUIP_TICKS = 24, TINKER_TICKS = 10, THROW_TICKS = 14, IGNITE_TICKS = 16, SHEAR_TICKS = 12,
            LUNGE_TICKS = 12, RELEASE_TICKS = 12, HURL_TICKS = 14, CAST_TICKS = 16, REEL_TICKS = 14,
            LEVEL_TICKS = 40;
    /**
     * STARTLE_TICKS bounds both the startle rules and the startle animation in frame.
     * STARTLE_REPLAY is the loop length stage uses to replay a hit.
     */
    static final float STARTLE_TICKS = 12f, STARTLE_REPLAY = 24f;

    /**
     * A rule returns null when its cue is absent, and that reaction is then skipped.
     */
    public record Reaction(String id, int priority, Function<FaceCues, FaceExpression> rule) {}

    /**
     * One rendered face state. Form, lid and brow fields are stored separately for the right eye
     * (side 0) and the left eye (side 1).
     */
    public record Frame(FaceShape rightForm, FaceShape leftForm,
            float rightLid, float leftLid, float lower, float smile, float slant, float wide,
            float pupilX, float pupilY, float rightBrow, float leftBrow, float tilt,
            float blush, float tears, float sweat, float bags, float anger, float sparkle,
            float age) {

        /**
         * Side 2 asks for both eyes combined: FaceForm.middle merges the two forms here, lid takes
         * the more closed eye, and brow averages the two brows.
         */
        public FaceShape form(int side) {
            return side == 2 ? FaceForm.middle(rightForm, leftForm) : (side == 0 ? rightForm : leftForm);
        }

        public float lid(int eye) {
            return eye == 2 ? Math.max(rightLid, leftLid) : (eye == 0 ? rightLid : leftLid);
        }

        public float brow(int side) {
            if (side == 2) {
                return (rightBrow + leftBrow) / 2f;
            }
            return side == 0 ? rightBrow : leftBrow;
        }

        /**
         * Replaces form and lid on one eye only; side 2 matches neither test, so it returns an
         * unchanged copy.
         */
        public Frame withEye(int side, FaceShape f, float lid) {
            return new Frame(side == 0 ? f : rightForm, side == 1 ? f : leftForm,
                    side == 0 ? lid : rightLid, side == 1 ? lid : leftLid,
                    lower, smile, slant, wide, pupilX, pupilY, rightBrow, leftBrow, tilt,
                    blush, tears, sweat, bags, anger, sparkle, age);
        }

        /**
         * Sets both lids to one value and also zeroes lower, smile and slant. Callers that need
         * those kept should use the constructor instead.
         */
        public Frame withLids(float both) {
            return new Frame(rightForm, leftForm, both, both, 0f, 0f, 0f, wide, pupilX, pupilY,
                    rightBrow, leftBrow, tilt, blush, tears, sweat, bags, anger, sparkle, age);
        }

        public Frame withPupils(float x, float y) {
            return new Frame(rightForm, leftForm, rightLid, leftLid, lower, smile, slant, wide,
                    x, y, rightBrow, leftBrow, tilt, blush, tears, sweat, bags, anger, sparkle, age);
        }

        public Frame withBrows(float rbrow, float lbrow) {
            return new Frame(rightForm, leftForm, rightLid, leftLid, lower, smile, slant, wide,
                    pupilX, pupilY, rbrow, lbrow, tilt, blush, tears, sweat, bags, anger, sparkle, age);
        }
    }

    /**
     * Eyes dropped and brows raised slightly; shown briefly after a hotbar swap.
     */
    static final FaceExpression GLANCE_DOWN = FaceExpression.of().pupils(0, 0.45f).brows(0.2f);
    /**
     * The pool fidget picks from; its size is the modulus for the pick.
     */
    static final List<FaceExpression> FIDGETS = List.of(FaceExpression.SLY, FaceExpression.CURIOUS,
            FaceExpression.BORED, FaceExpression.WINK, FaceExpression.SMUG, FaceExpression.HAPPY);

    /**
     * Sorted by descending priority, so earlier entries outrank later ones and "gaze" (10, never
     * null) comes last as a catch-all. Rules that share a cue are split by how specific they are.
     * For example, "lava" and "blindside" sit above "struck", which fires for any hurt within 12
     * ticks. "bank", "jet" and "glide" all need fallFlying, and the more specific conditions win.
     * Rules gated by moment show only during their mood window unless everyMoment is set.
     */
    public static final List<Reaction> ALL = sorted(List.of(
            new Reaction("fading", 1_190, c -> c.dying ? FaceExpression.KNOCKED : null),
            new Reaction("doze", 1_180, c -> c.sleeping ? FaceExpression.SHUT : null),
            new Reaction("lava", 1_170, c -> c.inLava && c.hurtTicks < STARTLE_TICKS ? FaceExpression.STARTLE : null),
            new Reaction("blindside", 1_165, c -> c.hurtBehind && c.hurtTicks < STARTLE_TICKS ? FaceExpression.STARTLE_SHOCK : null),
            new Reaction("struck", 1_160, c -> c.hurtTicks < STARTLE_TICKS ? FaceExpression.STARTLE : null),
            new Reaction("dread", 1_150, c -> c.wardenNear ? FaceExpression.SCARED : null),
            new Reaction("brace", 1_140, c -> c.creeperNear ? FaceExpression.SHOCKED : null),
            new Reaction("freefall", 1_130, c -> c.fallWeight >= 2 ? FaceExpression.SHOCKED : null),
            new Reaction("thud", 1_120, c -> c.landingWeight == 3 && c.sinceLanding < THUD_TICKS ? FaceExpression.PAIN : null),
            new Reaction("scald", 1_110, c -> c.lavaBelow ? FaceExpression.SCARED : null),
            new Reaction("spin", 1_100, c -> c.riptide ? FaceExpression.DIZZY : null),
            new Reaction("splash", 1_090, c -> c.sinceSplash < SPLASH_TICKS ? FaceExpression.PAIN : null),
            new Reaction("stumble", 1_080, c -> c.landingWeight == 2 && c.sinceLanding < STUMBLE_TICKS ? FaceExpression.WINCE : null),
            new Reaction("smash", 1_070, c -> c.attack > 0 && dropping(c) ? FaceExpression.FURIOUS : null),
            new Reaction("slam", 1_060, c -> c.slamming ? FaceExpression.FURIOUS : null),
            new Reaction("breathless", 1_050, c -> c.underWater && c.air < LOW_AIR ? FaceExpression.SCARED : null),
            new Reaction("hurl", 1_040, c -> c.sinceHurl < HURL_TICKS ? FaceExpression.FURIOUS : null),
            new Reaction("flash", 1_030, c -> c.lightning ? FaceExpression.SHOCKED : null),
            new Reaction("lunge", 1_020, c -> c.sinceLunge < LUNGE_TICKS ? FaceExpression.DETERMINED : null),
            new Reaction("plunge", 1_010, c -> c.fallWeight == 1 ? FaceExpression.SURPRISED : null),
            new Reaction("cannonball", 1_000, c -> c.waterBelow ? FaceExpression.JOYFUL : null),
            new Reaction("recoil", 990, c -> c.forward < -RECOIL_SPEED ? FaceExpression.SURPRISED : null),
            new Reaction("boost", 980, c -> c.fallFlying && c.sinceBoost < BOOST_TICKS ? FaceExpression.EXCITED : null),
            new Reaction("spooked", 970, c -> c.hostileNear ? FaceExpression.NERVOUS.toward(c.hostileSide) : null),
            new Reaction("nibble", 960, c -> c.biting ? FaceExpression.SURPRISED : null),
            new Reaction("scope", 950, c -> c.spyglassArm >= 0 ? scope(offEye(c.spyglassArm)) : null),
            new Reaction("levelup", 940, c -> c.sinceLevelUp < LEVEL_TICKS ? FaceExpression.SPARKLY : null),
            new Reaction("toot", 930, c -> c.tooting ? FaceExpression.JOYFUL : null),
            new Reaction("emote", 920, c -> c.emote != null
                    ? Objects.requireNonNullElse(FaceLibrary.look(c.emote), FaceExpression.HAPPY) : null),
            new Reaction("windup", 910, c -> c.chargingThrow ? FaceExpression.DETERMINED : null),
            new Reaction("load", 900, c -> c.loading ? FaceExpression.STRAIN : null),
            new Reaction("aim", 890, c -> c.aimArm >= 0 ? aim(offEye(c.mainArm)) : null),
            new Reaction("release", 880, c -> c.sinceRelease < RELEASE_TICKS ? FaceExpression.SMUG : null),
            new Reaction("guard", 870, c -> c.blocking ? FaceExpression.DETERMINED : null),
            new Reaction("reel", 860, c -> c.sinceReel < REEL_TICKS ? FaceExpression.JOYFUL : null),
            new Reaction("munch", 850, c -> c.eating ? FaceExpression.JOYFUL : null),
            new Reaction("sip", 840, c -> c.drinking ? FaceExpression.ZEN : null),
            new Reaction("cast", 830, c -> c.sinceCast < CAST_TICKS ? FaceExpression.SPARKLY : null),
            new Reaction("adore", 820, c -> c.adoring ? FaceExpression.LOVE : null),
            new Reaction("chart", 815, c -> c.mapView ? FaceExpression.CURIOUS.pupils(0, 0.4f) : null),
            new Reaction("study", 810, c -> c.studying ? FaceExpression.FOCUSED.pupils(0, 0.35f).blinks(0.5f) : null),
            new Reaction("brush", 805, c -> c.brushing ? FaceExpression.FOCUSED.pupils(0, 0.4f).tilt(0.3f) : null),
            new Reaction("ignite", 800, c -> c.sinceIgnite < IGNITE_TICKS ? FaceExpression.MENACING : null),
            new Reaction("mine", 795, c -> c.mining ? FaceExpression.FOCUSED : null),
            new Reaction("strike", 790, c -> c.attack > 0 ? FaceExpression.DETERMINED : null),
            new Reaction("shear", 785, c -> c.sinceShear < SHEAR_TICKS ? FaceExpression.HAPPY : null),
            new Reaction("toss", 780, c -> c.thrown == FaceCues.TOSS && c.sinceThrow < THROW_TICKS ? FaceExpression.WINK : null),
            new Reaction("pearl", 775, c -> c.thrown == FaceCues.PEARL && c.sinceThrow < THROW_TICKS ? FaceExpression.EXCITED : null),
            new Reaction("brew", 770, c -> c.thrown == FaceCues.BREW && c.sinceThrow < THROW_TICKS ? FaceExpression.SLY : null),
            new Reaction("tinker", 765, c -> c.sinceInteract < TINKER_TICKS ? FaceExpression.CURIOUS : null),
            new Reaction("equip", 760, c -> c.sinceEquip < EQUIP_TICKS ? FaceExpression.PROUD : null),
            new Reaction("swap", 755, c -> c.sinceSwap < SWAP_TICKS ? GLANCE_DOWN : null),
            new Reaction("chill", 700, c -> c.frozen ? FaceExpression.COLD.tremble(1f).bags(0.4f) : null),
            new Reaction("scorch", 695, c -> c.burning && c.hurtTicks < STARTLE_TICKS ? FaceExpression.STARTLE : null),
            new Reaction("shiver", 690, c -> c.freezing ? FaceExpression.COLD : null),
            new Reaction("dim", 685, c -> c.blind ? FaceExpression.BLINDED : null),
            new Reaction("woozy", 680, c -> c.nauseous ? FaceExpression.DIZZY : null),
            new Reaction("queasy", 675, c -> c.poisoned ? FaceExpression.SICK : null),
            new Reaction("wounded", 670, c -> c.health > 0 && c.health <= LOW_HEALTH ? FaceExpression.SAD.blinks(2f) : null),
            new Reaction("hungry", 665, c -> c.starving && moment(c, 1) ? FaceExpression.TIRED : null),
            new Reaction("boosted", 660, c -> c.boosted ? FaceExpression.EXCITED : null),
            new Reaction("dolphin", 600, c -> c.submergedSwimming && c.swimSprint ? FaceExpression.DETERMINED : null),
            new Reaction("submerged", 595, c -> c.underWater ? FaceExpression.SQUINT.blinks(0.5f) : null),
            new Reaction("paddle", 590, c -> c.swimming ? FaceExpression.FOCUSED : null),
            new Reaction("surface", 585, c -> c.surfaceSwimming ? FaceExpression.HAPPY : null),
            new Reaction("wade", 580, c -> c.shallowWater ? FaceExpression.WORRIED : null),
            new Reaction("drizzle", 575, c -> c.inRain ? FaceExpression.SQUINT.blinks(2f) : null),
            new Reaction("bank", 550, c -> c.fallFlying && Math.abs(c.elytraBank) >= BANK_DEGREES
                    ? FaceExpression.HAPPY.toward(c.elytraBank > 0 ? 1 : -1) : null),
            new Reaction("jet", 545, c -> c.fallFlying && c.elytraSpeed >= JET_SPEED ? FaceExpression.SQUINT : null),
            new Reaction("glide", 540, c -> c.fallFlying ? FaceExpression.HAPPY : null),
            new Reaction("zoom", 535, c -> c.flying && c.fastFlight ? FaceExpression.DETERMINED : null),
            new Reaction("hover", 530, c -> c.flying ? FaceExpression.RELAXED : null),
            new Reaction("float", 525, c -> c.levitating ? FaceExpression.NERVOUS : null),
            new Reaction("leap", 520, c -> c.leaping && c.sinceLiftoff < LEAP_TICKS ? FaceExpression.EXCITED : null),
            new Reaction("liftoff", 515, c -> c.sinceLiftoff < LIFTOFF_TICKS ? FaceExpression.HAPPY : null),
            new Reaction("ascent", 510, c -> rising(c) ? FaceExpression.HAPPY : null),
            new Reaction("touchdown", 505, c -> c.sinceLanding < TOUCHDOWN_TICKS ? FaceExpression.SQUINT : null),
            new Reaction("scramble", 500, c -> c.climbing && c.climbDirection > 0 ? FaceExpression.STRAIN : null),
            new Reaction("descend", 495, c -> c.climbing && c.climbDirection < 0 ? FaceExpression.FOCUSED.pupils(0, 0.4f) : null),
            new Reaction("shimmy", 490, c -> c.climbing ? FaceExpression.WORRIED : null),
            new Reaction("skyride", 470, c -> c.vehicle == FaceCues.GHAST ? FaceExpression.SPARKLY : null),
            new Reaction("gallop", 465, c -> c.vehicle == FaceCues.HORSE && c.vehicleSpeed >= GALLOP_SPEED ? FaceExpression.EXCITED : null),
            new Reaction("rail", 460, c -> c.vehicle == FaceCues.CART && c.vehicleSpeed >= RAIL_SPEED ? FaceExpression.SURPRISED : null),
            new Reaction("saddle", 455, c -> c.vehicle == FaceCues.PIG ? FaceExpression.JOYFUL : null),
            new Reaction("voyage", 450, c -> c.vehicle == FaceCues.NAUTILUS ? FaceExpression.CURIOUS : null),
            new Reaction("sail", 445, c -> c.vehicle == FaceCues.BOAT ? FaceExpression.RELAXED : null),
            new Reaction("mounted", 440, c -> c.passenger ? FaceExpression.HAPPY.blinks(0.75f) : null),
            new Reaction("carrying", 435, c -> c.carrying ? FaceExpression.STRAIN : null),
            new Reaction("vertigo", 420, c -> c.overEdge ? FaceExpression.NERVOUS.pupils(0, 0.45f) : null),
            new Reaction("tightrope", 415, c -> c.onFence ? FaceExpression.WORRIED.pupils(0, 0.4f) : null),
            new Reaction("kickoff", 410, c -> c.running && c.sinceRunStart < KICKOFF_TICKS ? FaceExpression.EXCITED : null),
            new Reaction("skid", 405, c -> c.sinceRunStop < SKID_TICKS ? FaceExpression.SURPRISED : null),
            new Reaction("marathon", 400, c -> c.running && c.runSeconds * 20f >= MARATHON_TICKS
                    && moment(c, 2) ? FaceExpression.STRAIN : null),
            new Reaction("dash", 395, c -> c.running ? FaceExpression.DETERMINED : null),
            new Reaction("duck", 390, c -> c.crouching && c.sinceCrouch < DUCK_TICKS ? FaceExpression.WARY : null),
            new Reaction("sneak", 385, c -> c.crouching && c.moving ? FaceExpression.SNEAKY : null),
            new Reaction("crouch", 380, c -> c.crouching ? FaceExpression.FOCUSED : null),
            new Reaction("prone", 375, c -> c.crawling ? FaceExpression.FOCUSED : null),
            new Reaction("backpedal", 370, c -> c.moving && c.walkForward < -WALK_WAY ? FaceExpression.WORRIED : null),
            new Reaction("sidestep", 365, c -> {
                // sidestep returns -1, 0 or 1, and 0 means no sideways walk, so the rule yields
                // null.
                int s = sidestep(c);
                return s != 0 ? FaceExpression.NEUTRAL.toward(s) : null;
            }),
            new Reaction("stride", 360, c -> c.moving && !c.running ? FaceExpression.rate(1f) : null),
            new Reaction("jam", 300, c -> c.music && c.stillTicks >= JAM_STILL
                    ? FaceExpression.ZEN.bob(1f) : null),
            new Reaction("cozy", 295, c -> c.campfire && c.stillTicks >= JAM_STILL
                    ? FaceExpression.ZEN.blush(0.5f) : null),
            new Reaction("noticed", 290, c -> c.watched ? FaceExpression.SLY.toward(c.watcherSide) : null),
            new Reaction("ghost", 285, c -> c.ghost ? FaceExpression.SLY : null),
            new Reaction("beacon", 280, c -> c.glowing ? FaceExpression.SPARKLY : null),
            new Reaction("glow", 275, c -> c.holdingLight && (c.night || c.deep)
                    ? FaceExpression.CURIOUS.wide(0.6f).blinks(1f) : null),
            new Reaction("fidget", 270, c -> c.sinceIdleEvent < 60f ? fidget(c) : null),
            new Reaction("daydream", 265, c -> c.stillTicks >= c.daydreamTicks ? FaceExpression.SLEEPY : null),
            new Reaction("still", 260, c -> c.stillTicks >= STILL_TICKS ? FaceExpression.rate(1f) : null),
            new Reaction("bloom", 200, c -> c.flowery ? FaceExpression.HAPPY : null),
            new Reaction("frosty", 195, c -> c.frosty && !c.inWater && moment(c, 3)
                    ? FaceExpression.COLD.tremble(0f).blinks(1.3f) : null),
            new Reaction("swelter", 190, c -> c.hot && (c.nether || !c.night) && moment(c, 4)
                    ? FaceExpression.HOT : null),
            new Reaction("eerie", 185, c -> c.eerie ? FaceExpression.NERVOUS.sweat(0f) : null),
            new Reaction("night", 180, c -> c.night && moment(c, 5)
                    ? FaceExpression.SLEEPY.lids(0.2f).bags(0f).blinks(1.3f) : null),
            new Reaction("hellish", 175, c -> c.nether ? FaceExpression.DETERMINED.slant(0.5f).brows(-0.45f) : null),
            new Reaction("void", 170, c -> c.end ? FaceExpression.WORRIED : null),
            new Reaction("deep", 165, c -> c.deep ? FaceExpression.WARY : null),
            new Reaction("gaze", 10, c -> FaceExpression.NOTHING)));

    /**
     * Only static members; never instantiated.
     */
    private FaceReactions() {}

    /**
     * Linear search of ALL returning the first id match, or null for an unknown id.
     */
    public static Reaction get(String id) {
        for (Reaction r : ALL) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * priority is 0 when no rule supplied a look and the neutral face was used.
     */
    public record Winner(FaceExpression look, int priority) {}

    /**
     * Same as winner but drops the priority.
     */
    public static FaceExpression target(FaceCues cues, Predicate<String> on) {
        return winner(cues, on).look();
    }

    /**
     * Every enabled rule is evaluated even after a look is found, because blink pace is collected
     * separately. A later, lower-priority rule can still supply the pace when the winning look
     * leaves it NaN. Each non-null result first passes through FaceLibrary.replaced and then
     * lookFor with the reaction id. Only a result whose look() is true can become the winner;
     * others can only contribute pace.
     */
    public static Winner winner(FaceCues cues, Predicate<String> on) {
        FaceExpression look = null;
        int priority = 0;
        // NaN marks "no rule has set a pace yet".
        float pace = Float.NaN;
        for (Reaction r : FaceLibrary.reactions()) {
            if (!on.test(r.id())) {
                continue;
            }
            FaceExpression e = r.rule().apply(cues);
            if (e == null) {
                continue;
            }
            e = FaceLibrary.lookFor(r.id(), FaceLibrary.replaced(e));
            if (look == null && e.look()) {
                look = e;
                priority = r.priority();
            }
            if (Float.isNaN(pace) && !Float.isNaN(e.blinkPace())) {
                pace = e.blinkPace();
            }
        }
        // With no look found, falls back to NEUTRAL; the collected pace is applied to whichever
        // expression is returned.
        return new Winner((look == null ? FaceExpression.NEUTRAL : look).blinks(pace), priority);
    }

    /**
     * Resolves the expression through winner, and turns head gaze on only when the "gaze" reaction
     * passes the filter.
     */
    public static Frame frame(FaceCues cues, Predicate<String> on, boolean blinking, float blinkTicks, boolean idle) {
        return frame(cues, target(cues, on), blinking, blinkTicks, on.test("gaze"), idle);
    }

    public static Frame frame(FaceCues c, FaceExpression e, boolean blinking, float blinkTicks, boolean gaze, boolean idle) {
        // A boolean idle becomes a full (1) or absent (0) drift weight.
        return frame(c, e, blinking, blinkTicks, gaze, idle ? 1f : 0f);
    }

    public static Frame frame(FaceCues c, FaceExpression e, boolean blinking, float blinkTicks, boolean gaze, float idle) {
        // Head pitch splits into two one-sided amounts in 0..1. Negative pitch looks up and
        // saturates at 45 degrees; positive pitch looks down and saturates at 35. Example: pitch
        // -22.5 gives lookUp 0.5 and lookDown 0.
        float lookUp = gaze ? clamp(-c.headPitch / 45f) : 0f;
        float lookDown = gaze ? clamp(c.headPitch / 35f) : 0f;
        // Unlike the pitch amounts this keeps its sign, covering -1..1; yaw 50 clamps to 1.
        float lookRight = gaze ? Math.max(-1f, Math.min(1f, c.headYaw / 45f)) : 0f;
        float driftUp = 0f;
        float driftRight = 0f;
        float driftLid = 0f;
        // Idle drift runs only after STILL_TICKS (40) ticks without movement, scaled by the idle
        // weight.
        if (idle > 0f && c.stillTicks >= STILL_TICKS) {
            float[] spell = FaceLook.spell(c.id, c.age);
            driftUp = spell[0] * idle;
            driftRight = spell[1] * idle;
            driftLid = FaceLook.drift(c.id, c.age) * idle;
        }

        FaceShape rf = e.form(0), lf = e.form(1);
        // Looking down or drifting up can only close the lids further. Looking up then scales the
        // result toward open, and full lookUp forces the lids fully open. Example: lid 0.2 with
        // lookDown 1 gives max(0.2, 0.45) = 0.45.
        float lids = Math.max(e.lid(), Math.max(0.45f * lookDown, 0.3f * driftUp)) * (1f - lookUp);
        float wide = Math.max(e.wide(), 0.9f * lookUp);
        // The TREMBLE part drives per-eye jitter at a quarter of its strength.
        float shiver = e.part(FaceExpression.TREMBLE) * 0.25f;
        // Yaw pushes the pupils opposite to its sign (-0.55 per unit), while drift and any SWING
        // sway add on top.
        float px = e.part(FaceExpression.LOOK_X) - 0.55f * lookRight + 0.45f * driftRight
                + e.part(FaceExpression.SWING) * FaceLook.sway(c.age)
                + shiver * FaceLook.jitter(c.id, c.age, 0);
        float py = e.part(FaceExpression.LOOK_Y) - 0.45f * lookUp + 0.3f * lookDown + 0.12f * driftUp
                + shiver * FaceLook.jitter(c.id, c.age, 1);
        // One brow offset is shared by both brows. The BOB term uses |sin(pi*age/12)|, which
        // repeats every 12 ticks and peaks at +0.3 at ages 6, 18, and so on.
        float brow = 0.55f * lookUp - 0.35f * lookDown + 0.15f * driftUp + driftLid
                + e.part(FaceExpression.BOB) * 0.3f * (float) Math.abs(Math.sin(Math.PI * c.age / 12.0));
        float rb = e.brow(0) + brow;
        float lb = e.brow(1) + brow;
        float tilt = e.part(FaceExpression.TILT);
        float lower = e.part(FaceExpression.LOWER);
        float smile = e.part(FaceExpression.SMILE);
        float slant = e.part(FaceExpression.SLANT);

        // The startle layer runs only for expressions whose startle kind is not CALM, and only in
        // the first STARTLE_TICKS after a hit. hurtTicks serves as the animation clock.
        if (e.startle() != FaceExpression.CALM && c.hurtTicks < STARTLE_TICKS) {
            float t = c.hurtTicks;
            float flare = startleBrows(t);
            rb += flare;
            lb += flare;
            // Tilt rises over ticks 4 to 6 and fades over ticks 11 to 12; it never lowers a tilt
            // the expression already has.
            tilt = Math.max(tilt, ramp(t, 4f, 6f) * (1f - ramp(t, STARTLE_TICKS - 1f, STARTLE_TICKS)));
            // First 4 ticks: within one tick, lids and lower lids snap open, the eyes widen fully
            // and the pupils shift 0.35 along y. The SHOCK variant also blanks both eye forms.
            if (t < 4f) {
                float sting = ramp(t, 0f, 1f);
                lids *= 1f - sting;
                lower *= 1f - sting;
                wide = Math.max(wide, 1f * sting);
                py -= 0.35f * sting;
                if (e.startle() == FaceExpression.SHOCK) {
                    rf = FaceForm.BLANK;
                    lf = FaceForm.BLANK;
                }
            } else if (t < STARTLE_TICKS - 1f) {
                rf = FaceForm.PRESS;
                lf = FaceForm.PRESS;
            }
        }

        // A NaN pace means the default rate 1. A rate of 0 or less disables blink beats entirely.
        float rate = Float.isNaN(e.blinkPace()) ? 1f : e.blinkPace();
        // blinkTicks is divided by the rate before going to FaceLids.beat, so rate 2 passes half
        // the value.
        float beat = blinking && rate > 0f ? FaceLids.beat(c.id, c.age, blinkTicks / rate) : 0f;
        lids = Math.max(lids, beat);
        // Wink parts close one eye without touching the other. Most channels are clamped to 0..1,
        // slant and tilt to -1..1. Pupil and brow offsets are left unclamped.
        return new Frame(rf, lf, clamp(Math.max(lids, e.part(FaceExpression.WINK_RIGHT))),
                clamp(Math.max(lids, e.part(FaceExpression.WINK_LEFT))), clamp(lower), clamp(smile),
                Math.max(-1f, Math.min(1f, slant)), clamp(wide), px, py, rb, lb,
                Math.max(-1f, Math.min(1f, tilt)), clamp(e.part(FaceExpression.BLUSH)),
                clamp(e.part(FaceExpression.TEARS)), clamp(e.part(FaceExpression.SWEAT)),
                clamp(e.part(FaceExpression.BAGS)), clamp(e.part(FaceExpression.ANGER)),
                clamp(e.part(FaceExpression.SPARKLE)), c.age);
    }

    /**
     * Brow flare over the startle clock. It rises on a quarter sine to 1.3 by tick 4, drops
     * linearly to -0.35 by tick 6, holds until tick 11, then returns to 0 by tick 12. Examples:
     * t=2 gives 1.3*sin(pi/4) ≈ 0.92, and t=5 gives 1.3 - 1.65*0.5 = 0.475.
     */
    static float startleBrows(float t) {
        float high = 1.3f, dip = -0.35f, rise = 4f;
        if (t < rise) {
            return high * (float) Math.sin(Math.PI / 2 * clamp(t / rise));
        }
        if (t < rise + 2f) {
            return high + (dip - high) * (t - rise) / 2f;
        }
        if (t < STARTLE_TICKS - 1f) {
            return dip;
        }
        return dip * (1f - ramp(t, STARTLE_TICKS - 1f, STARTLE_TICKS));
    }

    /**
     * Squints the off eye into a line, with its brow pulled lower (-0.8) than the other (-0.25),
     * and sets the blink pace to 0.
     */
    static FaceExpression aim(int offEye) {
        FaceExpression e = FaceExpression.of().lids(0.2f).lower(0.15f)
                .form(offEye, FaceForm.LINE).blinks(0f);
        return offEye == 0 ? e.brows(-0.8f, -0.25f) : e.brows(-0.25f, -0.8f);
    }

    /**
     * Like aim, but the open eye widens and its brow lifts while the off eye's brow drops.
     */
    static FaceExpression scope(int offEye) {
        FaceExpression e = FaceExpression.of().wide(0.35f).form(offEye, FaceForm.LINE).blinks(0f);
        return offEye == 0 ? e.brows(-0.6f, 0.45f) : e.brows(0.45f, -0.6f);
    }

    /**
     * moment is the tick at which the current idle event began. While sinceIdleEvent keeps pace
     * with age, the hash input, and so the chosen fidget, stays fixed for the whole event.
     * floorMod keeps the index non-negative even for a negative hash.
     */
    static FaceExpression fidget(FaceCues c) {
        int moment = (int) Math.floor(c.age) - c.sinceIdleEvent;
        return FIDGETS.get(Math.floorMod(FaceLids.mix(c.id, moment), FIDGETS.size()));
    }

    /**
     * Mutates c in place and never clears unrelated cues. A higher-priority reaction already true
     * in c can therefore still win over the staged one. Unknown ids only set everyMoment.
     */
    public static void stage(String id, FaceCues c) {
        c.everyMoment = true;
        switch (id) {
            case "fading" -> c.dying = true;
            case "doze" -> c.sleeping = true;
            case "lava" -> {
                c.inLava = true;
                // replay loops hurtTicks through 0..24, so a staged hit shows its startle during
                // the first 12 ticks of every 24.
                c.hurtTicks = replay(c);
            }
            case "blindside" -> {
                c.hurt = true;
                c.hurtBehind = true;
                c.hurtTicks = replay(c);
            }
            case "struck" -> {
                c.hurt = true;
                c.hurtTicks = replay(c);
            }
            case "dread" -> c.wardenNear = true;
            case "brace" -> c.creeperNear = true;
            case "freefall" -> {
                airborne(c, -1.2);
                // Weight 3 meets freefall's ">= 2" test; airborne clears ground, water and flight
                // flags first.
                c.fallWeight = 3;
            }
            case "thud" -> landing(c, 3);
            case "scald" -> {
                airborne(c, -0.5);
                c.lavaBelow = true;
            }
            case "spin" -> c.riptide = true;
            case "splash" -> c.sinceSplash = 0;
            case "stumble" -> landing(c, 2);
            case "smash" -> {
                c.attack = 0.5f;
                // A negative dy with the cleared flags makes dropping true, which with attack > 0
                // fires smash.
                airborne(c, -0.3);
            }
            case "slam" -> c.slamming = true;
            case "breathless" -> {
                c.underWater = true;
                // 0.1 is below LOW_AIR (0.25).
                c.air = 0.1f;
            }
            case "hurl" -> c.sinceHurl = 0;
            case "flash" -> c.lightning = true;
            case "lunge" -> c.sinceLunge = 0;
            case "plunge" -> {
                airborne(c, -0.9);
                c.fallWeight = 1;
            }
            case "cannonball" -> {
                airborne(c, -0.5);
                c.waterBelow = true;
            }
            // -0.5 is past -RECOIL_SPEED (-0.3).
            case "recoil" -> c.forward = -0.5;
            case "boost" -> {
                c.fallFlying = true;
                c.sinceBoost = 0;
            }
            case "spooked" -> {
                c.hostileNear = true;
                c.hostileSide = -1;
            }
            case "nibble" -> c.biting = true;
            // Uses the main arm; offEye then decides which eye narrows.
            case "scope" -> c.spyglassArm = c.mainArm;
            case "levelup" -> c.sinceLevelUp = 0;
            case "toot" -> c.tooting = true;
            // Only makes emote non-null, keeping any existing one. The rule falls back to HAPPY
            // when FaceLibrary.look finds nothing for the value.
            case "emote" -> c.emote = c.emote == null ? "" : c.emote;
            case "windup" -> c.chargingThrow = true;
            case "load" -> c.loading = true;
            case "aim" -> c.aimArm = c.mainArm;
            case "release" -> c.sinceRelease = 0;
            case "guard" -> c.blocking = true;
            case "reel" -> c.sinceReel = 0;
            case "munch" -> c.eating = true;
            case "sip" -> c.drinking = true;
            case "cast" -> c.sinceCast = 0;
            case "adore" -> c.adoring = true;
            case "chart" -> c.mapView = true;
            case "study" -> c.studying = true;
            case "brush" -> c.brushing = true;
            case "ignite" -> c.sinceIgnite = 0;
            case "mine" -> c.mining = true;
            case "strike" -> c.attack = 0.5f;
            case "shear" -> c.sinceShear = 0;
            case "toss" -> thrown(c, FaceCues.TOSS);
            case "pearl" -> thrown(c, FaceCues.PEARL);
            case "brew" -> thrown(c, FaceCues.BREW);
            case "tinker" -> c.sinceInteract = 0;
            case "equip" -> c.sinceEquip = 0;
            case "swap" -> c.sinceSwap = 0;
            case "chill" -> c.frozen = true;
            case "scorch" -> {
                c.burning = true;
                c.hurtTicks = replay(c);
            }
            case "shiver" -> c.freezing = true;
            case "dim" -> c.blind = true;
            case "woozy" -> c.nauseous = true;
            case "queasy" -> c.poisoned = true;
            // 4, inside the (0, LOW_HEALTH] band the wounded rule checks.
            case "wounded" -> c.health = LOW_HEALTH - 2f;
            case "hungry" -> c.starving = true;
            case "boosted" -> c.boosted = true;
            case "dolphin" -> {
                c.swimming = true;
                c.underWater = true;
                c.inWater = true;
                c.submergedSwimming = true;
                c.swimSprint = true;
            }
            case "submerged" -> c.underWater = true;
            case "paddle" -> c.swimming = true;
            case "surface" -> {
                c.inWater = true;
                // surface and wade clear the underwater and swimming cues, because the
                // higher-priority submerged and paddle rules would otherwise win.
                c.underWater = false;
                c.swimming = false;
                c.surfaceSwimming = true;
            }
            case "wade" -> {
                c.inWater = true;
                c.swimming = false;
                c.underWater = false;
                c.shallowWater = true;
            }
            case "drizzle" -> c.inRain = true;
            case "bank" -> {
                c.fallFlying = true;
                // 16 degrees, twice the bank threshold; a positive bank turns the look toward side
                // 1.
                c.elytraBank = BANK_DEGREES * 2f;
            }
            case "jet" -> {
                c.fallFlying = true;
                c.elytraSpeed = 1f;
            }
            case "glide" -> c.fallFlying = true;
            case "zoom" -> {
                c.flying = true;
                c.fastFlight = true;
            }
            case "hover" -> c.flying = true;
            case "float" -> c.levitating = true;
            case "leap" -> {
                c.sinceLiftoff = 0;
                c.leaping = true;
            }
            case "liftoff" -> c.sinceLiftoff = 0;
            // 0.3 exceeds ASCENT_SPEED (0.1); airborne also clears fallFlying and flying, which
            // rising requires.
            case "ascent" -> airborne(c, 0.3);
            case "touchdown" -> landing(c, 1);
            case "scramble" -> climb(c, 1);
            case "descend" -> climb(c, -1);
            case "shimmy" -> climb(c, 0);
            // Ride speeds are chosen against each rule's threshold. Horse 0.4 is at least
            // GALLOP_SPEED (0.25), and cart 0.3 is at least RAIL_SPEED (0.1). The other vehicles
            // have no speed test.
            case "skyride" -> ride(c, FaceCues.GHAST, GALLOP_SPEED * 0.4);
            case "gallop" -> ride(c, FaceCues.HORSE, 0.4);
            case "rail" -> ride(c, FaceCues.CART, 0.3);
            case "saddle" -> ride(c, FaceCues.PIG, GALLOP_SPEED * 0.4);
            case "voyage" -> ride(c, FaceCues.NAUTILUS, GALLOP_SPEED * 0.4);
            case "sail" -> ride(c, FaceCues.BOAT, GALLOP_SPEED * 0.4);
            case "mounted" -> c.passenger = true;
            case "carrying" -> c.carrying = true;
            case "vertigo" -> c.overEdge = true;
            case "tightrope" -> c.onFence = true;
            // 0.1 seconds run with sinceRunStart 0 lands inside the 10-tick kickoff window.
            case "kickoff" -> run(c, 0.1f, 0);
            case "skid" -> c.sinceRunStop = 0;
            // 6 seconds * 20 = 120 meets MARATHON_TICKS. sinceRunStart 120 is outside the kickoff
            // window, so kickoff does not outrank it.
            case "marathon" -> run(c, 6f, MARATHON_TICKS);
            // sinceRunStart 10 misses the kickoff window, and 1 second (20 ticks) is under the
            // marathon threshold, so the dash rule decides.
            case "dash" -> run(c, 1f, KICKOFF_TICKS);
            case "duck" -> {
                c.crouching = true;
                c.sinceCrouch = 0;
            }
            case "sneak" -> {
                c.crouching = true;
                // A forward amount of 1 counts as moving, and crouching then makes sneak win over
                // crouch.
                walk(c, WALK_WAY * 2, 0f);
            }
            case "crouch" -> c.crouching = true;
            case "prone" -> c.crawling = true;
            case "backpedal" -> walk(c, -WALK_WAY * 2, 0f);
            // Lateral 1 with no forward movement passes every sidestep test and yields side 1.
            case "sidestep" -> walk(c, 0f, WALK_WAY * 2);
            case "stride" -> walk(c, WALK_WAY * 2, 0f);
            case "jam" -> {
                c.music = true;
                // Raises stillTicks to the threshold but never lowers a longer stillness.
                c.stillTicks = Math.max(c.stillTicks, JAM_STILL);
            }
            case "cozy" -> {
                c.campfire = true;
                c.stillTicks = Math.max(c.stillTicks, JAM_STILL);
            }
            case "noticed" -> {
                c.watched = true;
                c.watcherSide = 1;
            }
            case "ghost" -> c.ghost = true;
            case "beacon" -> c.glowing = true;
            case "glow" -> {
                c.holdingLight = true;
                c.night = true;
            }
            // Keeps sinceIdleEvent below 60 so the fidget rule fires. floor(age) minus this value
            // is then a multiple of 60, so the staged fidget changes every 60 ticks. Example: age
            // 130.5 gives 10, and the fidget is keyed to tick 120.
            case "fidget" -> c.sinceIdleEvent = Math.floorMod((int) Math.floor(c.age), 60);
            case "daydream" -> c.stillTicks = Math.max(c.stillTicks, c.daydreamTicks);
            case "still" -> c.stillTicks = Math.max(c.stillTicks, STILL_TICKS);
            case "bloom" -> c.flowery = true;
            case "frosty" -> c.frosty = true;
            case "swelter" -> {
                c.hot = true;
                // Clearing night satisfies swelter's "(nether or not night)" test outside the
                // nether.
                c.night = false;
            }
            case "eerie" -> c.eerie = true;
            case "night" -> c.night = true;
            case "hellish" -> c.nether = true;
            case "void" -> c.end = true;
            case "deep" -> c.deep = true;
            // 50 degrees yaw saturates the gaze to full lookRight in frame.
            case "gaze" -> c.headYaw = 50f;
            default -> {
            }
        }
    }

    /**
     * Splits time into MOOD_PERIOD_TICKS (600) cycles. In each cycle the mood is true for one
     * MOOD_SHOW_TICKS (80) window, whose start is hashed from the cue id, the mood number and the
     * cycle into 0..519, so the window always ends inside the cycle. Different mood numbers get
     * independent windows. Example: age 1300 is cycle 2, 100 ticks in; a start of 60 makes ticks
     * 60 to 139 true.
     */
    static boolean moment(FaceCues c, int mood) {
        if (c.everyMoment) {
            return true;
        }
        int cycle = (int) Math.floor(c.age / MOOD_PERIOD_TICKS);
        float into = c.age - cycle * (float) MOOD_PERIOD_TICKS;
        int start = Math.floorMod(FaceLids.mix(c.id * 31 + mood, cycle),
                MOOD_PERIOD_TICKS - MOOD_SHOW_TICKS);
        return into >= start && into < start + MOOD_SHOW_TICKS;
    }

    /**
     * Loops 0..24 with age, so a staged hurt replays instead of expiring once.
     */
    private static float replay(FaceCues c) {
        return c.age % STARTLE_REPLAY;
    }

    /**
     * Clears every flag that would block dropping or rising and leaves only the vertical speed
     * set. It also stops horizontal movement cues.
     */
    private static void airborne(FaceCues c, double dy) {
        c.onGround = false;
        c.climbing = false;
        c.inWater = false;
        c.fallFlying = false;
        c.blind = false;
        c.passenger = false;
        c.flying = false;
        c.moving = false;
        c.dy = dy;
    }

    private static void walk(FaceCues c, float forward, float left) {
        c.onGround = true;
        c.moving = true;
        c.walkForward = forward;
        c.walkLeft = left;
    }

    /**
     * Running always walks straight ahead at full forward amount, which keeps sidestep and
     * backpedal from firing.
     */
    private static void run(FaceCues c, float seconds, int sinceStart) {
        walk(c, 1f, 0f);
        c.running = true;
        c.runSeconds = seconds;
        c.sinceRunStart = sinceStart;
    }

    private static void landing(FaceCues c, int weight) {
        c.landingWeight = weight;
        c.sinceLanding = 0;
    }

    private static void climb(FaceCues c, int direction) {
        c.climbing = true;
        c.onGround = false;
        c.climbDirection = direction;
    }

    private static void ride(FaceCues c, int vehicle, double speed) {
        c.passenger = true;
        c.vehicle = vehicle;
        c.vehicleSpeed = speed;
    }

    private static void thrown(FaceCues c, int kind) {
        c.thrown = kind;
        c.sinceThrow = 0;
    }

    /**
     * Arm 1 maps to eye 0; every other value, including negatives, maps to eye 1.
     */
    static int offEye(int arm) {
        return arm == 1 ? 0 : 1;
    }

    /**
     * Falling freely: any support, water, blindness or riding cancels it, and dy must be strictly
     * negative.
     */
    static boolean dropping(FaceCues c) {
        return !c.onGround && !c.climbing && !c.inWater && !c.blind && !c.passenger && c.dy < 0.0;
    }

    /**
     * Like dropping, but upward faster than ASCENT_SPEED, and powered flight or gliding rule it
     * out.
     */
    static boolean rising(FaceCues c) {
        return !c.onGround && !c.climbing && !c.inWater && !c.fallFlying && !c.flying && c.dy > ASCENT_SPEED;
    }

    /**
     * Strafing means lateral input of at least WALK_WAY and forward input below WALK_WAY in size.
     * The sign of walkLeft picks the side. Example: walkLeft 1 and walkForward 0 give 1.
     */
    static int sidestep(FaceCues c) {
        if (!c.moving || Math.abs(c.walkLeft) < WALK_WAY || Math.abs(c.walkForward) >= WALK_WAY) {
            return 0;
        }
        return c.walkLeft > 0 ? 1 : -1;
    }

    /**
     * Linear 0 to 1 as t goes from a to b, held at the ends. Example: ramp(5, 4, 6) = 0.5.
     */
    static float ramp(float t, float a, float b) {
        return clamp((t - a) / (b - a));
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Orders by descending priority, then freezes the list with List.copyOf so ALL cannot be
     * modified.
     */
    private static List<Reaction> sorted(List<Reaction> reactions) {
        List<Reaction> list = new ArrayList<>(reactions);
        list.sort(Comparator.comparingInt(Reaction::priority).reversed());
        return List.copyOf(list);
    }
}

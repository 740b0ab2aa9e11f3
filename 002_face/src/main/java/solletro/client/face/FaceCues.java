package solletro.client.face;

/**
 * Everything the face judges an avatar by: its body, hands, health and surroundings, and how many
 * ticks ago each recent event happened.
 */
public final class FaceCues {

    /** A tick count that stands for "not recently". */
    public static final int NEVER = 1000000;

    /** What an avatar rides. */
    public static final int ON_FOOT = 0, BOAT = 1, HORSE = 2, CART = 3, PIG = 4, GHAST = 5,
            NAUTILUS = 6, OTHER_MOUNT = 7;

    /** What a throw was, judged from what the thrower held. */
    public static final int TOSS = 1, PEARL = 2, BREW = 3;

    public int id;
    public float age;
    public boolean everyMoment;

    // --- Body ---

    public boolean sleeping, dying, hurt, riptide, frozen, burning;
    public boolean crouching, swimming, crawling, inWater, fallFlying;
    public boolean passenger;
    public boolean ghost, glowing;

    // --- Arms ---

    /** The arm holding a spyglass, or -1 for none. */
    public int spyglassArm = -1;
    /** The arm aiming, or -1 for none. */
    public int aimArm = -1;
    public int mainArm;
    public boolean blocking;
    public boolean tooting, eating, drinking, chargingThrow, loading, brushing, studying, mapView, holdingLight;
    public float attack;

    // --- Head ---

    public float headYaw, headPitch;

    // --- Hurt ---

    /** Ticks since the last hit. */
    public float hurtTicks = NEVER;
    public boolean hurtBehind;

    FaceMemory memory;
    FaceChannels.ClipFace clipFace;

    // --- State ---

    public float health = 20f;
    public boolean onGround = true;
    public boolean climbing, underWater, inLava, carrying;
    /** What the avatar rides, one of the constants above. */
    public int vehicle = ON_FOOT;
    public double vehicleSpeed;
    public float air = 1f;
    public boolean levitating, blind, nauseous, poisoned, starving, freezing;
    public boolean boosted, slamming;

    // --- Motion, relative to the body ---

    public double dy, forward, sideways;

    // --- Surroundings ---

    public boolean inRain, night, nether, end, deep, lightning;
    public boolean creeperNear, hostileNear, wardenNear, watched;
    public int hostileSide, watcherSide;
    public boolean overEdge, adoring, campfire, frosty, hot, flowery, eerie;

    // --- Movement ---

    public boolean moving;
    public float walkForward, walkLeft;
    public boolean running;
    public float runSeconds;
    public int sinceRunStart = NEVER;
    public int sinceRunStop = NEVER;
    public int sinceCrouch = NEVER;
    public int sinceLiftoff = NEVER;
    public boolean leaping;
    public int fallWeight;
    public int sinceLanding = NEVER;
    public int landingWeight;
    public boolean waterBelow, lavaBelow;
    public int sinceSplash = NEVER;
    public boolean surfaceSwimming, submergedSwimming, swimSprint, shallowWater;
    public int climbDirection;
    public boolean flying, fastFlight;
    public float elytraSpeed, elytraBank;
    public int sinceBoost = NEVER;
    public boolean onFence;

    // --- Activity ---

    public boolean mining, music;
    public float stillTicks;
    public int sinceSwap = NEVER;
    public int sinceEquip = NEVER;
    public int sinceInteract = NEVER;
    public int sinceThrow = NEVER;
    /** What was last thrown: {@link #TOSS}, {@link #PEARL} or {@link #BREW}. */
    public int thrown;
    public int sinceIgnite = NEVER;
    public int sinceShear = NEVER;
    public int sinceRelease = NEVER;
    public int sinceHurl = NEVER;
    public int sinceLunge = NEVER;
    public int sinceCast = NEVER;
    public boolean biting;
    public int sinceReel = NEVER;
    public int sinceIdleEvent = NEVER;
    public int sinceLevelUp = NEVER;
    public float daydreamTicks = 600f;
    public String emote;

    /** Store a movement step, split into forward and sideways parts relative to the body's yaw. */
    public void move(double dx, double dy, double dz, float bodyYaw) {
        double yaw = Math.toRadians(bodyYaw);
        this.dy = dy;
        // Yaw 0 faces +z, so dz = 1 gives forward 1. At yaw 90, dx = -1 gives forward 1 and
        // sideways 0.
        forward = dz * Math.cos(yaw) - dx * Math.sin(yaw);
        sideways = dx * Math.cos(yaw) + dz * Math.sin(yaw);
    }

    public double speed() {
        // Horizontal only; dy plays no part.
        return Math.sqrt(forward * forward + sideways * sideways);
    }

    public static int sideOf(double dx, double dz, float headYaw) {
        return sideOf(dx, dz, headYaw, 0);
    }

    /**
     * Which side of the head a direction lies on: -1 or 1, and 0 when it is almost straight ahead or
     * behind. A side held last time keeps a narrower dead zone so the answer does not flicker.
     */
    public static int sideOf(double dx, double dz, float headYaw, int previous) {
        // A direction shorter than 0.001 has no usable heading, so it counts as straight ahead.
        if (dx * dx + dz * dz < 1e-6) {
            return 0;
        }
        double toward = Math.toDegrees(Math.atan2(-dx, dz));
        double relative = wrap(toward - headYaw);
        // Relative is the angle in degrees off the head's facing. With head yaw 0, dx = -1 gives
        // 90 and side -1.
        int side = relative > 0 ? -1 : 1;
        // Only a previous answer equal to the new side narrows the zone. A held opposite side gets
        // the wide one.
        boolean held = previous != 0 && previous == side;
        // For a fresh answer the dead zone is 15 degrees around the front and 10 around the back;
        // for a held side it is 8 and 5.
        if (!(Math.abs(relative) < (held ? 8.0 : 15.0)) && !(Math.abs(relative) > (held ? 175.0 : 170.0))) {
            return side;
        }
        return 0;
    }

    /** Whether a direction lies more than 100 degrees away from the body's facing. */
    public static boolean behind(double dx, double dz, float bodyYaw) {
        if (dx * dx + dz * dz < 1e-6) {
            return false;
        }
        double toward = Math.toDegrees(Math.atan2(-dx, dz));
        // The limit is past 100 degrees, so a direction straight to the side is not behind.
        return Math.abs(wrap(toward - bodyYaw)) > 100.0;
    }

    /** Wrap an angle into [-180, 180). */
    static double wrap(double degrees) {
        // Java's remainder keeps the sign. So -370 gives -10 directly, -190 needs the second step
        // to reach 170, and 540 gives 180 and then -180.
        double d = degrees % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }
}

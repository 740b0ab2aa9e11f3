/*
 * Keeps every option of the face feature in static, process-wide state and mirrors it to a JSON
 * file under the game directory's config folder. Getters and setters call load() before touching
 * state, directly or through light(). load() reads the file once on first use, so a setter never
 * writes defaults over settings that were not read yet. Setters then call save(), which rebuilds
 * the whole JSON from memory and overwrites the file. Glow options live in two EyeLight objects:
 * light() and change() send an eye index to the left setup unless the eyes are kept apart.
 * reload() returns memory to defaults and makes the next access read the file again.
 */
package solletro.client.face;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * The options behind the face feature, kept in `config/punchy_moves/face.json`.
 */
public final class FaceSettings {

    /**
     * A category of reactions, with the reactions it gathers.
     */
    public record Group(String id, String title, List<String> reactions) {
    }

    /**
     * The reaction ids listed here are the keys that reaction() and setReaction() look up.
     * REACTIONS is flattened from these lists in this order, and that order also sets the key
     * order of the "reactions" object that save() writes. List.of makes both the outer list and
     * each inner list immutable.
     */
    public static final List<Group> GROUPS = List.of(
            group("always", "Always", List.of("gaze")),
            group("idle", "Standing about", List.of("still", "fidget", "daydream",
                    "stride", "sidestep", "backpedal")),
            group("running", "Running and crouching", List.of("kickoff", "dash",
                    "marathon", "skid", "crouch", "duck", "sneak", "prone", "tightrope",
                    "vertigo")),
            group("air", "Jumps and falls", List.of("liftoff", "leap", "ascent", "plunge",
                    "freefall", "touchdown", "stumble", "thud", "cannonball", "splash",
                    "scald", "spin", "float")),
            group("flying", "Flying", List.of("glide", "boost", "bank", "jet", "hover",
                    "zoom")),
            group("climbing", "Climbing", List.of("shimmy", "scramble", "descend")),
            group("fluids", "Water and weather", List.of("wade", "paddle", "surface",
                    "dolphin", "submerged", "breathless", "lava", "drizzle", "flash")),
            group("riding", "Riding", List.of("mounted", "sail", "gallop", "rail",
                    "saddle", "skyride", "voyage", "carrying")),
            group("combat", "Combat", List.of("strike", "smash", "slam", "lunge",
                    "struck", "blindside", "wounded", "fading", "guard", "aim", "load",
                    "release", "windup", "hurl", "recoil")),
            group("items", "Items and tools", List.of("swap", "equip", "mine", "tinker",
                    "brush", "ignite", "shear", "toss", "pearl", "brew", "scope", "munch",
                    "sip", "toot", "study", "chart", "glow")),
            group("fishing", "Fishing", List.of("cast", "nibble", "reel")),
            group("body", "Body and effects", List.of("scorch", "chill", "shiver", "doze",
                    "dim", "woozy", "queasy", "boosted", "ghost", "beacon", "hungry",
                    "levelup")),
            group("places", "Places and music", List.of("night", "hellish", "void", "deep",
                    "frosty", "swelter", "bloom", "eerie", "cozy", "jam")),
            group("surroundings", "Creatures and people", List.of("spooked", "brace",
                    "dread", "noticed", "adore")),
            group("emotes", "Emotes", List.of("emote")));

    /**
     * Each reaction's title and description.
     */
    public static final Map<String, String[]> WORDS = Map.ofEntries(
            words("gaze", "Gaze", "Eyes and brows follow where the head points: "
                    + "up, down and to the sides, emotes included."),
            words("still", "Standing still",
                    "Glances come more often while standing still."),
            words("fidget", "Idle moments",
                    "Now and then while standing about, a playful look: sly, curious, "
                            + "bored, a wink. It comes with Moves' idle moments."),
            words("daydream", "Daydreaming",
                    "After standing still for a while, the lids droop and the blinks "
                            + "slow down."),
            words("stride", "Walking",
                    "Eyes stay on the path while walking, with fewer glances."),
            words("sidestep", "Strafing",
                    "Pupils look the way you sidestep."),
            words("backpedal", "Walking backwards",
                    "Brows worry while backing up."),
            words("kickoff", "Starting a run",
                    "An eager, wide eyed look as a run starts."),
            words("dash", "Running",
                    "Lids step in and the brows set while sprinting."),
            words("marathon", "Long run",
                    "Now and then on a long sprint, the face strains and sweats."),
            words("skid", "Stopping a run",
                    "Eyes go wide for a moment when a run stops."),
            words("crouch", "Crouching",
                    "Eyes narrow while crouching."),
            words("duck", "Crouching down",
                    "A wary glance around as you crouch down."),
            words("sneak", "Sneaking",
                    "Low lids and eyes darting side to side while sneaking along."),
            words("prone", "Crawling",
                    "Eyes narrow and the brows draw down while crawling."),
            words("tightrope", "Balancing",
                    "Worried brows and eyes on your feet while standing on a fence or a wall."),
            words("vertigo", "At the edge",
                    "Nervous eyes and a drop of sweat when looking down a long drop."),
            words("liftoff", "Jumping",
                    "A happy look as the feet leave the ground."),
            words("leap", "Running jump",
                    "Wide, excited eyes on a moving jump."),
            words("ascent", "Rising",
                    "Happy eyes and raised brows while going up."),
            words("plunge", "Falling",
                    "Eyes wide and brows up while dropping."),
            words("freefall", "Long fall",
                    "Blank, shocked eyes on a long fall."),
            words("touchdown", "Landing",
                    "A short squint on a light landing."),
            words("stumble", "Rough landing",
                    "A wince after landing from a few blocks up."),
            words("thud", "Hard landing",
                    "Eyes squeezed shut after landing from high up."),
            words("cannonball", "Diving",
                    "A laughing face while dropping toward water."),
            words("splash", "Splash",
                    "Eyes squeezed shut as you hit the water."),
            words("scald", "Falling into lava",
                    "Scared, shaking eyes while dropping toward lava."),
            words("spin", "Riptide",
                    "Spirals for eyes while spinning with a trident."),
            words("float", "Levitating",
                    "Nervous eyes while floating up."),
            words("glide", "Gliding",
                    "A happy face while flying with elytra."),
            words("boost", "Firework boost",
                    "Wide, excited eyes as a firework pushes you."),
            words("bank", "Banking",
                    "Pupils lead into the turn while gliding."),
            words("jet", "Flying fast",
                    "Eyes squint against the wind at high speed."),
            words("hover", "Flying",
                    "A relaxed look while flying in creative."),
            words("zoom", "Flying fast in creative",
                    "A set, steady look while flying at full speed."),
            words("shimmy", "Holding on",
                    "Worried brows while holding still on a ladder or vines."),
            words("scramble", "Climbing up",
                    "A straining, sweating face while climbing up."),
            words("descend", "Climbing down",
                    "Eyes on your feet while climbing down."),
            words("wade", "Wading",
                    "Brows worry while walking through shallow water."),
            words("paddle", "Swimming",
                    "Eyes narrow while swimming."),
            words("surface", "At the surface",
                    "A happy face while swimming at the surface."),
            words("dolphin", "Swimming fast",
                    "A determined look while sprinting under water."),
            words("submerged", "Under water",
                    "Eyes squint with the head under water, with fewer blinks."),
            words("breathless", "Out of air",
                    "Scared, shaking eyes when the air runs low."),
            words("lava", "In lava",
                    "The hurt startle with each burn in lava."),
            words("drizzle", "Rain",
                    "Eyes squint and blink more often in the rain."),
            words("flash", "Lightning",
                    "Blank, shocked eyes when lightning strikes nearby."),
            words("mounted", "Riding",
                    "A happy face and slower blinks while riding."),
            words("sail", "Boat",
                    "A relaxed look in a boat."),
            words("gallop", "Galloping",
                    "Excited eyes on a horse, camel or llama going fast."),
            words("rail", "Minecart",
                    "Wide eyes while a minecart rolls along."),
            words("saddle", "Pig or strider",
                    "A laughing face riding a pig or a strider."),
            words("skyride", "Happy ghast",
                    "Wide, delighted eyes riding a happy ghast."),
            words("voyage", "Nautilus",
                    "A curious look riding a nautilus."),
            words("carrying", "Carrying a rider",
                    "A straining face while someone rides on you."),
            words("strike", "Attacking",
                    "Lids step in and the brows set while swinging."),
            words("smash", "Critical hit",
                    "A furious look when swinging while dropping, the way a critical hit lands."),
            words("slam", "Mace smash",
                    "A furious look while dropping with a mace in hand."),
            words("lunge", "Spear attack",
                    "A set, determined look as a spear strikes."),
            words("struck", "Hurt",
                    "A short startle when hit: wide eyes and jumping brows, then squeezed shut."),
            words("blindside", "Hit from behind",
                    "The startle starts with blank, shocked eyes when the hit comes from behind."),
            words("wounded", "Low health",
                    "A sad look with quicker blinks at three hearts or less."),
            words("fading", "Dying",
                    "Crosses for eyes while dying."),
            words("guard", "Shield up",
                    "A determined look behind a raised shield."),
            words("aim", "Aiming",
                    "The off eye shuts under a lowered brow while drawing a bow or "
                            + "holding a loaded crossbow."),
            words("load", "Loading a crossbow",
                    "A straining face while pulling back a crossbow."),
            words("release", "Shot",
                    "A pleased little smile after a bow or crossbow shot."),
            words("windup", "Charging a throw",
                    "A determined look while charging a trident or a spear."),
            words("hurl", "Trident throw",
                    "A furious look as the trident leaves the hand."),
            words("recoil", "Knocked back",
                    "Eyes go wide when pushed back hard."),
            words("swap", "Switching items",
                    "A quick look down at the hand when the held item changes."),
            words("equip", "Putting on armor",
                    "A proud look when armor goes on."),
            words("mine", "Mining",
                    "A focused look while breaking blocks."),
            words("tinker", "Using blocks",
                    "A curious look when opening a door or a chest, pressing a button "
                            + "or pulling a lever."),
            words("brush", "Brushing",
                    "Careful eyes on the block while brushing it."),
            words("ignite", "Lighting fire",
                    "A mischievous look when using flint and steel or a fire charge."),
            words("shear", "Shearing",
                    "A happy look when using shears."),
            words("toss", "Throwing",
                    "A wink when throwing a snowball, an egg or a wind charge."),
            words("pearl", "Ender pearl",
                    "Excited eyes when throwing an ender pearl."),
            words("brew", "Throwing potions",
                    "A sly look when throwing a potion or a bottle o' enchanting."),
            words("scope", "Spyglass",
                    "The eye away from the spyglass shuts under a lowered brow; "
                            + "the other opens wide."),
            words("munch", "Eating",
                    "Happy closed eyes while eating."),
            words("sip", "Drinking",
                    "Calm closed eyes while drinking."),
            words("toot", "Horn",
                    "Happy closed eyes and pink cheeks while blowing a horn."),
            words("study", "Reading",
                    "Eyes settle on a held map or book, with fewer blinks."),
            words("chart", "Map view",
                    "A curious look down when looking at a held map, as Moves' map view does."),
            words("glow", "Light at night",
                    "Wide, curious eyes while holding a light at night or deep underground."),
            words("cast", "Casting",
                    "Wide, hopeful eyes as the fishing line flies out."),
            words("nibble", "A bite",
                    "Eyes go wide when a fish bites."),
            words("reel", "Reeling in",
                    "A laughing face as the line comes in."),
            words("scorch", "Burning",
                    "The hurt startle with each burn while on fire."),
            words("chill", "Frozen",
                    "Shaking eyes, red cheeks and dark rings while frozen through."),
            words("shiver", "Freezing",
                    "Shivering eyes and red cheeks while starting to freeze."),
            words("doze", "Asleep",
                    "Eyes shut while sleeping."),
            words("dim", "Blinded",
                    "Eyes narrow and search around when blinded or in darkness."),
            words("woozy", "Nausea",
                    "Spirals for eyes while nauseous."),
            words("queasy", "Poisoned",
                    "A sick look with dark rings while poisoned or withering."),
            words("boosted", "Powered up",
                    "Wide, excited eyes under Speed, Strength, Haste or Jump Boost."),
            words("ghost", "Invisible",
                    "A sly look, for the players who can still see you while you are invisible."),
            words("beacon", "Glowing",
                    "Wide eyes and raised brows while glowing."),
            words("hungry", "Hungry",
                    "Now and then a tired look with dark rings while the food bar is low. "
                            + "Your own avatar only: the game does not share other players' food."),
            words("levelup", "Level up",
                    "Wide, bright eyes for a moment when you gain a level. Your own avatar only."),
            words("night", "Night",
                    "Now and then at night, the lids droop a little."),
            words("hellish", "Nether",
                    "Lids step in and the brows draw down in the Nether."),
            words("void", "The End",
                    "Brows worry in the End."),
            words("deep", "Deep underground",
                    "Eyes wander warily deep underground."),
            words("frosty", "Cold places",
                    "Now and then in snowy places, red cheeks and worried brows."),
            words("swelter", "Hot places",
                    "Now and then in deserts, badlands, savannas and the Nether, heavy lids, "
                            + "flushed cheeks and sweat."),
            words("bloom", "Flowery places",
                    "A happy face in cherry groves, flower forests, meadows and sunflower plains."),
            words("eerie", "Eerie places",
                    "Nervous eyes in dark forests, the pale garden, the deep dark and soul sand valleys."),
            words("cozy", "Campfire",
                    "Calm closed eyes and warm cheeks while resting by a lit campfire."),
            words("jam", "Music",
                    "Calm closed eyes and brows bobbing to a jukebox close by."),
            words("spooked", "Monster nearby",
                    "Nervous eyes turn toward a hostile mob close by."),
            words("brace", "Creeper",
                    "Blank, shocked eyes when a creeper close by is about to blow."),
            words("dread", "Warden",
                    "Scared, shaking eyes with a warden close by."),
            words("noticed", "Watched",
                    "A sly look toward a player looking at you."),
            words("adore", "Pets and babies",
                    "Hearts for eyes when looking at your own pet or a young animal close by."),
            words("emote", "Emotes",
                    "Each emote plays the look it names, or a cheerful one."));

    /**
     * Thin factory that keeps the GROUPS table short; it adds nothing beyond the record
     * constructor.
     */
    private static Group group(String id, String title, List<String> reactions) {
        return new Group(id, title, reactions);
    }

    /**
     * Builds one WORDS entry whose array holds the title at index 0 and the tip at index 1.
     * Map.ofEntries throws while the class initialises if two entries share an id.
     */
    private static Map.Entry<String, String[]> words(String id, String title, String tip) {
        return Map.entry(id, new String[] { title, tip });
    }

    /** Every reaction, in group order. */
    public static final List<String> REACTIONS =
            GROUPS.stream().flatMap(group -> group.reactions().stream()).toList();

    /**
     * Default interval between blinks. setBlinkSeconds() and load() clamp any value to 1.5 through
     * 8, and this default lies inside that range.
     */
    public static final float DEFAULT_BLINK_SECONDS = 3.6f;

    /** How long standing still before the face starts to daydream, in seconds. */
    public static final float DEFAULT_DAYDREAM_SECONDS = 30f;

    /** Sparkle styles. */
    public static final String SPARKLE_OFF = "off";
    /**
     * These style strings are also written verbatim as the "sparkle" value in the file.
     */
    public static final String SPARKLE_BAR = "bar";
    public static final String SPARKLE_DOT = "dot";
    public static final String SPARKLE_SKIN = "skin";

    /**
     * Membership in this list is the only check setSparkle() and load() make on a style string.
     */
    public static final List<String> SPARKLES =
            List.of(SPARKLE_OFF, SPARKLE_BAR, SPARKLE_DOT, SPARKLE_SKIN);

    /** The sparkle's preset colours by name. */
    public static final Map<String, Integer> SPARKLE_COLORS = sparkleColors();
    /**
     * Equals the "white" preset, so sparkleColorId() reports "white" after a reset.
     */
    public static final int DEFAULT_SPARKLE_COLOR = 0xFFFFFF;

    /** A colour value meaning the colour is picked automatically. */
    public static final int AUTO = -1;

    /**
     * Nine preset line colours as 24-bit RGB. setLineColor() accepts any value, not just these, so
     * the list does not limit the stored colour.
     */
    public static final List<Integer> LINE_COLORS = List.of(
            0x161616, 0x3B2A20, 0x26285A,
            0x4A2463, 0x6B1F2A, 0x1F4D3A,
            0x6E7380, 0xFFFFFF, 0xFF4F7E);

    /**
     * Nine preset lid colours as 24-bit RGB. Like line colours, setLidColor() stores any
     * non-negative value masked to 24 bits.
     */
    public static final List<Integer> LID_COLORS = List.of(
            0xFFE3C9, 0xF5CBA7, 0xE8B48F,
            0xD49A6A, 0xB57B4E, 0x8D5A3B,
            0x6B4129, 0x4A2C1C, 0xC9C9C9);

    /** The parts of the eye that can glow, as bits. */
    public static final int GLOW_WHITES = 1;
    /**
     * Each part has its own bit, so one int holds any mix: whites plus brows is 1 | 4 = 5, and
     * clearing pupils from 7 gives 7 & ~2 = 5.
     */
    public static final int GLOW_PUPILS = 2;
    public static final int GLOW_BROWS = 4;
    public static final int GLOW_SPARKLES = 8;

    /**
     * Maps the property names under "glow" in the file to part bits. The insertion order is also
     * the key order writeEye() produces, and a key missing from this map is ignored when reading.
     */
    public static final Map<String, Integer> GLOW_PARTS = glowParts();

    /** The effects around the glow, as bits. */
    public static final int EFFECT_BLOOM = 1;
    /**
     * Combined the same way as the glow parts; the same bit also keys that effect's strength in
     * EyeLight.strengths.
     */
    public static final int EFFECT_GLARE = 2;
    public static final int EFFECT_TRAIL = 4;
    public static final int EFFECT_TRACER = 8;

    /**
     * Maps the keys of both "glow_effects" and "glow_effect_strengths" to effect bits. readEye()
     * skips unknown keys, and writeEye() writes all four.
     */
    public static final Map<String, Integer> GLOW_EFFECTS = glowEffects();

    /**
     * Also the default for each per-effect strength in EyeLight.strength(); it lies inside the 0.1
     * to 2.0 clamp range.
     */
    public static final float DEFAULT_GLOW_STRENGTH = 1.0f;

    /** Eye indices; a change for both eyes uses BOTH_EYES. */
    public static final int RIGHT_EYE = 0;
    /**
     * RIGHT_EYE and LEFT_EYE index EYES directly. BOTH_EYES is never used as an index: light()
     * sends it to the left setup, and change() also applies the change to the right setup while
     * the eyes are apart.
     */
    public static final int LEFT_EYE = 1;
    public static final int BOTH_EYES = 2;
    /**
     * One shared Gson both parses and writes the file; pretty printing makes the saved JSON
     * indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Written as "faces"; a file without that key reads as true.
     */
    private static volatile boolean faces = true;
    /** The glow setup, one per eye. */
    private static final EyeLight[] EYES = { new EyeLight(), new EyeLight() };
    /** Whether the two eyes keep their own setups. */
    private static volatile boolean eyesApart;
    /**
     * Whether eye zero has its own setup. Once set it stays set, and the right eye
     * keeps being saved, even when the eyes are no longer apart.
     */
    private static volatile boolean rightEyeKept;

    /**
     * Shared by both eyes, unlike the per-effect strengths in EyeLight, and kept between
     * MIN_GLOW_STRENGTH and MAX_GLOW_STRENGTH by setGlowStrength() and load().
     */
    private static volatile float glowStrength = DEFAULT_GLOW_STRENGTH;

    /** Whether the glow breathes. */
    private static volatile boolean glowPulse;

    /** Whether the glow only shows at night. */
    private static volatile boolean glowNightOnly;

    /**
     * Clamp bounds for the global strength and for every per-effect strength: 3 is stored as 2.0,
     * and 0 as 0.1.
     */
    public static final float MIN_GLOW_STRENGTH = 0.1f;
    public static final float MAX_GLOW_STRENGTH = 2.0f;

    /** Preset glow colours. */
    public static final List<Integer> GLOW_COLORS = List.of(
            0xFFFFFF, 0xFFD447, 0xFF7A2E,
            0xFF2A3D, 0xFF3DD0, 0xA04DFF,
            0x3D7BFF, 0x5FF2E0, 0x5CFF7A);

    /** Lid overrides keyed by skin; absent means automatic. */
    private static final Map<String, Integer> LID_COLOR_BY_SKIN = new ConcurrentHashMap<>();

    /** Eye zero's lid colours, kept apart (absent: the same as the left eye's). */
    private static final Map<String, Integer> RIGHT_LID_BY_SKIN = new ConcurrentHashMap<>();

    /** Skins whose hat layer is turned off. */
    private static final Set<String> HAT_LAYER_OFF = ConcurrentHashMap.newKeySet();

    /** Whether the face draws on top of the hat layer. */
    private static volatile boolean onTopOfHat;

    /** Whether the face blinks at all. */
    private static volatile boolean blinking = true;

    /** Whether the eyes glance around. */
    private static volatile boolean glancing = true;

    /** The blink interval, in seconds. */
    private static volatile float blinkSeconds = DEFAULT_BLINK_SECONDS;

    /** How long standing still before daydreaming, in seconds. */
    private static volatile float daydreamSeconds = DEFAULT_DAYDREAM_SECONDS;

    /**
     * Always one of SPARKLES, because setSparkle() falls back to off and load() skips values
     * outside the list.
     */
    private static volatile String sparkle = SPARKLE_OFF;
    /**
     * Unlike the other colours, this one has no automatic value; setSparkleColor(-1) stores -1 &
     * 0xFFFFFF = 0xFFFFFF.
     */
    private static volatile int sparkleColor = DEFAULT_SPARKLE_COLOR;

    /** The line colour; -1 is automatic. */
    private static volatile int lineColor = AUTO;

    /** Whether each reaction is on, keyed by its reaction id; absent means on. */
    private static final Map<String, Boolean> REACTION_ON = new ConcurrentHashMap<>();

    /** The look chosen for each trigger id. */
    private static final Map<String, String> TRIGGER_LOOKS = new ConcurrentHashMap<>();

    /**
     * Set by load() before it reads the file, and by save(). While it is true, load() returns at
     * once; only reload() clears it.
     */
    private static volatile boolean loaded;

    /**
     * One eye's glow setup. The colours use -1 for automatic.
     */
    private static final class EyeLight {
        /**
         * Bitmask of GLOW_* parts lit on this eye; zero means nothing glows.
         */
        volatile int glow;
        /**
         * Bitmask of EFFECT_* effects switched on for this eye.
         */
        volatile int effects;
        /** Per-effect strengths, defaulting to one until dialled in. */
        final Map<Integer, Float> strengths = new ConcurrentHashMap<>();
        /**
         * Only AUTO or a value masked to 24 bits is ever stored here, by setGlowColor() or by the
         * file reader.
         */
        volatile int glowColor = AUTO;
        /**
         * Same rule as glowColor, set by setTrailColor() and the file reader.
         */
        volatile int trailColor = AUTO;

        /**
         * Falls back to DEFAULT_GLOW_STRENGTH for an effect whose strength was never set or read,
         * which lets writeEye() write a number for every effect.
         */
        float strength(int bit) {
            return strengths.getOrDefault(bit, DEFAULT_GLOW_STRENGTH);
        }

        /**
         * Copies field by field into this instance, so EYES keeps the same two objects. This is
         * also how defaults() resets an eye, by copying a fresh EyeLight.
         */
        void copy(EyeLight other) {
            glow = other.glow;
            effects = other.effects;
            // Clearing first stops strengths set only on this eye from surviving the copy.
            strengths.clear();
            strengths.putAll(other.strengths);
            glowColor = other.glowColor;
            trailColor = other.trailColor;
        }
    }

    /**
     * Resolves which setup an index reads. The right eye's own setup is used only while the eyes
     * are apart and RIGHT_EYE is asked for; LEFT_EYE, BOTH_EYES and, while the eyes are together,
     * RIGHT_EYE all resolve to the left setup. Calling load() here means every per-eye getter
     * reads the file first.
     */
    private static EyeLight light(int eye) {
        load();
        return EYES[eyesApart && eye == RIGHT_EYE ? RIGHT_EYE : LEFT_EYE];
    }

    /**
     * Applies one mutation, then saves. While the eyes are together, any index changes only the
     * left setup, so a kept right setup stays untouched until the eyes go apart again. While
     * apart, BOTH_EYES changes the left setup through light() and then the right one here.
     */
    private static void change(int eye, Consumer<EyeLight> change) {
        change.accept(light(eye));
        if (eyesApart && eye == BOTH_EYES) {
            change.accept(EYES[RIGHT_EYE]);
        }
        save();
    }

    /**
     * The class is used only through its static members.
     */
    private FaceSettings() {}

    /** The preset sparkle colours, in order. */
    private static Map<String, Integer> sparkleColors() {
        // LinkedHashMap keeps the listed order, so sparkleColorId() visits the presets in this
        // order. The result is wrapped read-only.
        Map<String, Integer> colors = new LinkedHashMap<>();
        colors.put("white", 0xFFFFFF);
        colors.put("cream", 0xFFF1CC);
        colors.put("gold", 0xFFD447);
        colors.put("sky", 0x9EDCFF);
        colors.put("aqua", 0x5FF2E0);
        colors.put("mint", 0xA6F2B8);
        colors.put("pink", 0xFFA8D2);
        colors.put("lilac", 0xCFB2FF);
        colors.put("red", 0xFF5C5C);
        return Collections.unmodifiableMap(colors);
    }

    /** The glow parts by their config key. */
    private static Map<String, Integer> glowParts() {
        // Ordered and read-only; the keys are the property names under "glow" in the file.
        Map<String, Integer> parts = new LinkedHashMap<>();
        parts.put("whites", GLOW_WHITES);
        parts.put("pupils", GLOW_PUPILS);
        parts.put("brows", GLOW_BROWS);
        parts.put("sparkles", GLOW_SPARKLES);
        return Collections.unmodifiableMap(parts);
    }

    /** The glow effects by their config key. */
    private static Map<String, Integer> glowEffects() {
        // Ordered and read-only; the keys serve both "glow_effects" and "glow_effect_strengths".
        Map<String, Integer> parts = new LinkedHashMap<>();
        parts.put("bloom", EFFECT_BLOOM);
        parts.put("glare", EFFECT_GLARE);
        parts.put("trail", EFFECT_TRAIL);
        parts.put("tracer", EFFECT_TRACER);
        return Collections.unmodifiableMap(parts);
    }

    /** Whether faces are shown at all. */
    public static boolean faces() {
        // Until load() runs, the field holds its initial value, not the file's.
        load();
        return faces;
    }

    public static void setFaces(boolean on) {
        // Loading before the change matters: save() marks the state as loaded and writes
        // everything, so without this the file's unread settings would be replaced by defaults.
        load();
        faces = on;
        save();
    }

    /** The glow parts lit on either eye. */
    public static int glow() {
        // While the eyes are together, both calls read the left setup, so the result equals
        // glow(LEFT_EYE). While apart, it is the union: right 1 and left 4 give 5.
        return glow(RIGHT_EYE) | glow(LEFT_EYE);
    }

    /** Which glow parts one eye has lit. */
    public static int glow(int eye) {
        // Goes through light(), so RIGHT_EYE returns the left setup's bits while the eyes are
        // together.
        return light(eye).glow;
    }

    /** Whether either eye lights up one of these parts. */
    public static boolean glows(int bit) {
        // With several bits, such as GLOW_WHITES | GLOW_PUPILS, this is true when at least one of
        // them is lit on either eye.
        return (glow() & bit) != 0;
    }

    public static void setGlows(int bit, boolean on) {
        // Targets BOTH_EYES, so both setups change while the eyes are apart.
        setGlows(BOTH_EYES, bit, on);
    }

    /** Light one part up, or put it out, on one eye or both. */
    public static void setGlows(int eye, int bit, boolean on) {
        // Sets or clears only the given bits and leaves the rest: glow 5 with bit 2 on becomes 7,
        // and 7 with bit 4 off becomes 3.
        change(eye, light -> light.glow = on ? light.glow | bit : light.glow & ~bit);
    }

    /** The effects switched on for either eye. */
    public static int effects() {
        // Union over the two eyes, built the same way as glow().
        return effects(RIGHT_EYE) | effects(LEFT_EYE);
    }

    /** Which effects one eye has turned on. */
    public static int effects(int eye) {
        return light(eye).effects;
    }

    /** Whether either eye has one of these switched on. */
    public static boolean effect(int bit) {
        // True when any of the given effect bits is on for either eye.
        return (effects() & bit) != 0;
    }

    public static boolean effect(int eye, int bit) {
        // Goes through light(), so RIGHT_EYE reads the left setup unless the eyes are apart.
        return (effects(eye) & bit) != 0;
    }

    public static void setEffect(int bit, boolean on) {
        // Targets BOTH_EYES, so both setups change while the eyes are apart.
        setEffect(BOTH_EYES, bit, on);
    }

    public static void setEffect(int eye, int bit, boolean on) {
        // Same bitwise set or clear as setGlows(), applied to the effect mask.
        change(eye, light -> light.effects = on ? light.effects | bit : light.effects & ~bit);
    }

    public static float glowStrength() {
        load();
        return glowStrength;
    }

    public static void setGlowStrength(float value) {
        load();
        // Clamped before storing: 2.5 becomes 2.0, and 0.05 becomes 0.1.
        glowStrength = Math.max(MIN_GLOW_STRENGTH, Math.min(MAX_GLOW_STRENGTH, value));
        save();
    }

    /** One effect's strength on the left eye. */
    public static float effectStrength(int bit) {
        // Reads the left setup; while the eyes are apart, the right eye's value needs
        // effectStrength(RIGHT_EYE, bit).
        return effectStrength(LEFT_EYE, bit);
    }

    public static float effectStrength(int eye, int bit) {
        // A strength never set reads as 1.0 through EyeLight.strength().
        return light(eye).strength(bit);
    }

    public static void setEffectStrength(int bit, float value) {
        setEffectStrength(BOTH_EYES, bit, value);
    }

    public static void setEffectStrength(int eye, int bit, float value) {
        // Clamped like the global strength. The value is stored under the effect bit even while
        // that effect is switched off, so it is there when the effect is turned on.
        change(eye, light -> light.strengths.put(bit,
                Math.max(MIN_GLOW_STRENGTH, Math.min(MAX_GLOW_STRENGTH, value))));
    }

    public static boolean glowNightOnly() {
        load();
        // Stored and saved here only; a file without "glow_night_only" reads as false.
        return glowNightOnly;
    }

    public static void setGlowNightOnly(boolean on) {
        load();
        glowNightOnly = on;
        save();
    }

    public static boolean glowPulse() {
        load();
        // A file without "glow_pulse" reads as false.
        return glowPulse;
    }

    public static void setGlowPulse(boolean on) {
        load();
        glowPulse = on;
        save();
    }

    /** The left eye's glow colour. */
    public static int glowColor() {
        // While the eyes are together, the left setup is the only one read.
        return glowColor(LEFT_EYE);
    }

    public static int glowColor(int eye) {
        return light(eye).glowColor;
    }

    public static void setGlowColor(int rgb) {
        setGlowColor(BOTH_EYES, rgb);
    }

    public static void setGlowColor(int eye, int rgb) {
        // Any negative input, AUTO included, stores AUTO; otherwise only the low 24 bits are kept.
        // So 0x12ABCDEF stores 0xABCDEF, while an int with its top bit set is negative and becomes
        // AUTO.
        change(eye, light -> light.glowColor = rgb < 0 ? AUTO : rgb & 0xFFFFFF);
    }

    /** The left eye's trail colour; -1 is automatic. */
    public static int trailColor() {
        return trailColor(LEFT_EYE);
    }

    public static int trailColor(int eye) {
        return light(eye).trailColor;
    }

    public static void setTrailColor(int rgb) {
        setTrailColor(BOTH_EYES, rgb);
    }

    public static void setTrailColor(int eye, int rgb) {
        // Same normalising as setGlowColor(): negative becomes AUTO, anything else is masked to 24
        // bits.
        change(eye, light -> light.trailColor = rgb < 0 ? AUTO : rgb & 0xFFFFFF);
    }

    /** Whether the two eyes keep their own setups. */
    public static boolean eyesApart() {
        load();
        return eyesApart;
    }

    /** The first time the eyes go apart, the right eye starts from the left's setup. */
    public static void setEyesApart(boolean on) {
        load();
        // The copy happens only while rightEyeKept is false. Going apart a second time therefore
        // brings back the right setup kept from before rather than copying the left again.
        if (on && !rightEyeKept) {
            EYES[RIGHT_EYE].copy(EYES[LEFT_EYE]);
            // Stays true until defaults() clears it, and while true save() keeps writing
            // "right_eye".
            rightEyeKept = true;
        }
        eyesApart = on;
        save();
    }

    /**
     * One skin's lid colour; -1 is automatic. The right eye falls back to the
     * left's colour unless it has its own.
     */
    public static int lidColor(String skin) {
        return lidColor(skin, LEFT_EYE);
    }

    public static int lidColor(String skin, int eye) {
        // Loads first, even though a null skin returns AUTO without looking at the maps.
        load();
        if (skin == null)
            return AUTO;
        // BOTH_EYES, like LEFT_EYE, gets this left value.
        int left = LID_COLOR_BY_SKIN.getOrDefault(skin, AUTO);
        // A right entry wins when present, even a stored AUTO; otherwise the right eye reads the
        // left's value, whatever eyesApart is. With left 0xE8B48F and no right entry, the right
        // eye reads 0xE8B48F.
        return eye == RIGHT_EYE ? RIGHT_LID_BY_SKIN.getOrDefault(skin, left) : left;
    }

    /** Sets the lid colour for both eyes. */
    public static void setLidColor(String skin, int rgb) {
        if (skin == null)
            return;
        load();
        // Dropping the right entry first makes the right eye follow the new left colour. putLid()
        // with a negative value removes the left override, so both eyes read AUTO.
        RIGHT_LID_BY_SKIN.remove(skin);
        putLid(skin, rgb);
        save();
    }

    /**
     * One eye's lid colour. The right eye's colour is only kept apart while it
     * differs from the left's.
     */
    public static void setLidColor(String skin, int eye, int rgb) {
        if (skin == null)
            return;
        load();
        // For the right eye, this is the normalised new colour. For any other index, it is the
        // right eye's current effective colour, taken before the left changes, so the right eye
        // keeps what it showed.
        int right = eye == RIGHT_EYE ? (rgb < 0 ? AUTO : rgb & 0xFFFFFF) : lidColor(skin, RIGHT_EYE);
        // Only a non-right index writes the left override, so BOTH_EYES takes the left path here.
        if (eye != RIGHT_EYE)
            putLid(skin, rgb);
        // A right entry is kept only when it differs from the left override, or from AUTO when
        // there is none. Example: with no overrides, setting the left eye to 0xE8B48F leaves right
        // as AUTO, which differs, so AUTO is stored and the right eye stays automatic. Setting the
        // right eye to 0xE8B48F afterwards matches the left and removes the entry.
        if (right == LID_COLOR_BY_SKIN.getOrDefault(skin, AUTO))
            RIGHT_LID_BY_SKIN.remove(skin);
        else
            RIGHT_LID_BY_SKIN.put(skin, right);
        save();
    }

    private static void putLid(String skin, int rgb) {
        // A negative value means automatic and is kept as a missing entry, not as -1, so
        // LID_COLOR_BY_SKIN holds only 24-bit values.
        if (rgb < 0)
            LID_COLOR_BY_SKIN.remove(skin);
        else
            LID_COLOR_BY_SKIN.put(skin, rgb & 0xFFFFFF);
    }

    /** Whether this skin's hat layer is on. */
    public static boolean hatLayer(String skin) {
        load();
        // A null skin counts as on; a skin is off only when it is listed in HAT_LAYER_OFF.
        return skin == null || !HAT_LAYER_OFF.contains(skin);
    }

    public static void setHatLayer(String skin, boolean on) {
        if (skin == null)
            return;
        load();
        // Only the off state is stored, so the set holds just the skins with the layer off, and
        // save() writes each of them as false.
        if (on)
            HAT_LAYER_OFF.remove(skin);
        else
            HAT_LAYER_OFF.add(skin);
        save();
    }

    /** Whether the hat layer shows: shown by the player and left on for the skin. */
    public static boolean withHat(boolean hatShown, String skin) {
        // Both conditions must hold; hatLayer() also loads settings.
        return hatShown && hatLayer(skin);
    }

    /** Whether the face draws on top of the hat layer. */
    public static boolean onTopOfHat() {
        load();
        return onTopOfHat;
    }

    public static void setOnTopOfHat(boolean on) {
        load();
        onTopOfHat = on;
        save();
    }

    public static boolean blinking() {
        load();
        return blinking;
    }

    public static void setBlinking(boolean on) {
        load();
        blinking = on;
        save();
    }

    public static boolean glancing() {
        load();
        return glancing;
    }

    public static void setGlancing(boolean on) {
        load();
        glancing = on;
        save();
    }

    public static float blinkSeconds() {
        load();
        return blinkSeconds;
    }

    public static void setBlinkSeconds(float seconds) {
        load();
        // Clamped to 1.5 through 8 seconds: 0.5 becomes 1.5, and 12 becomes 8.
        blinkSeconds = Math.max(1.5f, Math.min(8f, seconds));
        save();
    }

    public static float daydreamSeconds() {
        load();
        return daydreamSeconds;
    }

    public static void setDaydreamSeconds(float seconds) {
        load();
        // Clamped to 10 through 120 seconds: 5 becomes 10, and 300 becomes 120.
        daydreamSeconds = Math.max(10f, Math.min(120f, seconds));
        save();
    }

    public static String sparkle() {
        load();
        return sparkle;
    }

    public static void setSparkle(String value) {
        load();
        // An unknown style falls back to off rather than keeping the previous style.
        sparkle = SPARKLES.contains(value) ? value : SPARKLE_OFF;
        save();
    }

    /**
     * Whether the sparkle is drawn, as a bar or a dot, rather than off or taken
     * from the skin.
     */
    public static boolean drawnSparkle() {
        // Goes through sparkle(), so it also loads settings; the off and skin styles both give
        // false.
        String style = sparkle();
        return style.equals(SPARKLE_BAR) || style.equals(SPARKLE_DOT);
    }

    /** The sparkle's own colour. */
    public static int sparkleColor() {
        load();
        return sparkleColor;
    }

    public static void setSparkleColor(int rgb) {
        load();
        // Masked with no automatic case, so a negative input becomes an ordinary colour.
        sparkleColor = rgb & 0xFFFFFF;
        save();
    }

    /** The preset name of the sparkle colour, or "custom". */
    public static String sparkleColorId() {
        // Goes through sparkleColor(), so settings are loaded first.
        int color = sparkleColor();
        for (Map.Entry<String, Integer> e : SPARKLE_COLORS.entrySet()) {
            // The Integer unboxes against the int, so values are compared, not references. The
            // first match in map order is returned: 0xFFD447 gives "gold".
            if (e.getValue() == color) {
                return e.getKey();
            }
        }
        // Any colour outside the presets, such as 0x123456, is reported as "custom".
        return "custom";
    }

    /** The line colour; -1 is automatic. */
    public static int lineColor() {
        load();
        return lineColor;
    }

    public static void setLineColor(int rgb) {
        load();
        // Negative stores AUTO; otherwise the value is masked to 24 bits, as for the glow colour.
        lineColor = rgb < 0 ? AUTO : rgb & 0xFFFFFF;
        save();
    }

    /** The sparkle colour by its preset name; unknown names are ignored. */
    public static void setSparkleColorId(String id) {
        Integer color = SPARKLE_COLORS.get(id);
        // An unknown or null name changes nothing and triggers no save. A known name goes through
        // setSparkleColor(), which loads and saves.
        if (color != null) setSparkleColor(color);
    }

    /** Whether the reaction with this id is on. */
    public static boolean reaction(String id) {
        load();
        // An id never set counts as on, including ids that are not in REACTIONS.
        return REACTION_ON.getOrDefault(id, true);
    }

    public static void setReaction(String id, boolean on) {
        load();
        // Any id is stored, but save() writes only ids listed in REACTIONS, so a value for another
        // id lasts only until the settings are read again.
        REACTION_ON.put(id, on);
        save();
    }

    /** The look chosen for this trigger, or null. */
    public static String triggerLook(String id) {
        load();
        // Null when no look is chosen; setTriggerLook() never stores a blank look.
        return TRIGGER_LOOKS.get(id);
    }

    public static void setTriggerLook(String id, String look) {
        load();
        // A null or blank look removes the choice, so triggerLook() goes back to null rather than
        // returning empty text.
        if (look == null || look.isBlank()) {
            TRIGGER_LOOKS.remove(id);
        } else {
            TRIGGER_LOOKS.put(id, look);
        }
        save();
    }

    /** The faces folder next to the config file. */
    public static Path facesDir() {
        // Resolves next to face.json, to config/punchy_moves/faces under the game directory; it
        // neither creates the folder nor loads settings.
        return file().getParent().resolve("faces");
    }

    public static void reset() {
        // There is no load() first: save() marks the state as loaded and overwrites the file with
        // defaults, so the old file is never read afterwards.
        defaults();
        save();
    }

    /**
     * Puts each field back to its initial value and empties the maps and the set. Emptying matters
     * because load() only adds entries and never removes ones that are missing from the file.
     */
    private static void defaults() {
        faces = true;
        onTopOfHat = false;
        blinking = true;
        glancing = true;
        blinkSeconds = DEFAULT_BLINK_SECONDS;
        daydreamSeconds = DEFAULT_DAYDREAM_SECONDS;
        sparkle = SPARKLE_OFF;
        sparkleColor = DEFAULT_SPARKLE_COLOR;
        lineColor = AUTO;
        // The setups are reset in place, so EYES keeps the same two objects.
        EYES[RIGHT_EYE].copy(new EyeLight());
        EYES[LEFT_EYE].copy(new EyeLight());
        eyesApart = false;
        // With this cleared, the next time the eyes go apart the right setup starts again as a
        // copy of the left.
        rightEyeKept = false;
        glowStrength = DEFAULT_GLOW_STRENGTH;
        glowPulse = false;
        glowNightOnly = false;
        LID_COLOR_BY_SKIN.clear();
        RIGHT_LID_BY_SKIN.clear();
        HAT_LAYER_OFF.clear();
        REACTION_ON.clear();
        TRIGGER_LOOKS.clear();
    }

    /** Resets every setting to its default and reads the file again on next use. */
    static synchronized void reload() {
        // Restoring defaults first means keys missing from the file end up at their defaults after
        // the next load(), rather than keeping earlier values. Clearing loaded then makes the next
        // accessor read the file.
        defaults();
        loaded = false;
    }

    private static Path file() {
        Minecraft client = Minecraft.getInstance();
        // With no client instance or no game directory, the path resolves against the working
        // directory, giving ./config/punchy_moves/face.json.
        Path gameDir = client != null && client.gameDirectory != null
                ? client.gameDirectory.toPath() : Path.of(".");
        return gameDir.resolve("config").resolve("punchy_moves").resolve("face.json");
    }

    private static synchronized void load() {
        // Synchronized, so only one thread reads the file at a time.
        if (loaded) return;
        // Set before reading, so a missing, unreadable or malformed file is not retried on every
        // access, and the state keeps its current values.
        loaded = true;
        Path file = file();
        // Without a file, nothing is read and the current values stay.
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject json;
        try {
            // Any I/O error or parse exception drops the whole file. An empty file parses to null,
            // which the next check handles.
            json = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException | RuntimeException e) {
            return;
        }
        if (json == null) return;
        // Each setting is read inside read(), so a wrong type, such as text where a boolean
        // belongs, skips only that setting. A missing key gives true for faces, blinking and
        // glances, and false for over_hat.
        read(() -> faces = !json.has("faces") || json.get("faces").getAsBoolean());
        read(() -> onTopOfHat = json.has("over_hat") && json.get("over_hat").getAsBoolean());
        read(() -> blinking = !json.has("blinking") || json.get("blinking").getAsBoolean());
        read(() -> glancing = !json.has("glances") || json.get("glances").getAsBoolean());
        read(() -> {
            if (json.has("blink_seconds")) {
                // Clamped like setBlinkSeconds(); a missing key keeps the current value.
                blinkSeconds = Math.max(1.5f, Math.min(8f, json.get("blink_seconds").getAsFloat()));
            }
        });
        read(() -> {
            if (json.has("daydream_seconds")) {
                // Clamped like setDaydreamSeconds(); a missing key keeps the current value.
                daydreamSeconds = Math.max(10f, Math.min(120f, json.get("daydream_seconds").getAsFloat()));
            }
        });
        read(() -> {
            // The value must be one of SPARKLES; otherwise the current style stays.
            if (json.has("sparkle") && SPARKLES.contains(json.get("sparkle").getAsString())) {
                sparkle = json.get("sparkle").getAsString();
            }
        });
        read(() -> {
            if (json.has("sparkle_color")) {
                // Hex is accepted with or without a leading #: "#FFD447" and "ffd447" both give
                // 0xFFD447. Text that is not hex throws, and read() skips it.
                String hex = json.get("sparkle_color").getAsString().replace("#", "");
                sparkleColor = Integer.parseInt(hex, 16) & 0xFFFFFF;
            }
        });
        read(() -> {
            // "auto", or a missing key, leaves lineColor as it is, which is AUTO after defaults.
            if (json.has("line_color") && !json.get("line_color").getAsString().equals("auto")) {
                String hex = json.get("line_color").getAsString().replace("#", "");
                lineColor = Integer.parseInt(hex, 16) & 0xFFFFFF;
            }
        });
        /* The left eye's keys sit at the top level; the right eye starts as its copy. */
        readEye(json, EYES[LEFT_EYE]);
        // The right setup starts as a copy of the left, so a right_eye object that lists only some
        // keys inherits the rest from the left. Without that object, the right setup simply
        // mirrors the left.
        EYES[RIGHT_EYE].copy(EYES[LEFT_EYE]);
        if (json.has("right_eye") && json.get("right_eye").isJsonObject()) {
            readEye(json.getAsJsonObject("right_eye"), EYES[RIGHT_EYE]);
            // A right_eye object marks the right setup as kept, so later saves write it again.
            rightEyeKept = true;
        }
        read(() -> {
            eyesApart = json.has("eyes_apart") && json.get("eyes_apart").getAsBoolean();
            // A file with the eyes apart also marks the right setup as kept, even without a
            // right_eye object. The or-assignment never clears a true set by the step above.
            rightEyeKept |= eyesApart;
        });
        read(() -> {
            if (json.has("glow_strength")) {
                // Clamped between the same bounds as setGlowStrength().
                glowStrength = Math.max(MIN_GLOW_STRENGTH, Math.min(MAX_GLOW_STRENGTH,
                        json.get("glow_strength").getAsFloat()));
            }
        });
        // Missing keys leave the pulse and the night-only switch off.
        read(() -> glowPulse = json.has("glow_pulse") && json.get("glow_pulse").getAsBoolean());
        read(() -> glowNightOnly = json.has("glow_night_only") && json.get("glow_night_only").getAsBoolean());
        for (var e : entries(json, "lid_colors")) {
            // Left lid values must be hex. "auto" or bad text throws inside read(), and that skin
            // stays automatic; each entry is skipped on its own.
            read(() -> LID_COLOR_BY_SKIN.put(e.getKey(),
                    Integer.parseInt(e.getValue().getAsString().replace("#", ""), 16) & 0xFFFFFF));
        }
        for (var e : entries(json, "right_lid_colors")) {
            // Right lid entries also accept "auto", stored as AUTO, which keeps the right eye
            // automatic even when the left has a colour.
            read(() -> RIGHT_LID_BY_SKIN.put(e.getKey(), e.getValue().getAsString().equals("auto") ? AUTO
                    : Integer.parseInt(e.getValue().getAsString().replace("#", ""), 16) & 0xFFFFFF));
        }
        for (var e : entries(json, "hat_layers")) {
            read(() -> {
                // Only false adds the skin; true leaves the layer on, and a non-boolean value
                // throws and is skipped.
                if (!e.getValue().getAsBoolean())
                    HAT_LAYER_OFF.add(e.getKey());
            });
        }
        for (var e : entries(json, "reactions")) {
            // Every id in the file is read, including ids that are not in REACTIONS.
            read(() -> REACTION_ON.put(e.getKey(), e.getValue().getAsBoolean()));
        }
        for (var e : entries(json, "trigger_looks")) {
            // Each look is stored as the text found in the file.
            read(() -> TRIGGER_LOOKS.put(e.getKey(), e.getValue().getAsString()));
        }
    }

    /** Reads one eye's setup from a JSON object. */
    private static void readEye(JsonObject json, EyeLight eye) {
        // Starts from the eye's current bits and sets or clears one bit per known key: from glow
        // 0, {"whites":true,"brows":true,"pupils":false} gives 5. Keys missing from the object
        // leave their bits alone, which is how a right_eye object inherits from the copied left
        // setup.
        for (var e : entries(json, "glow")) {
            Integer bit = GLOW_PARTS.get(e.getKey());
            if (bit != null)
                read(() -> eye.glow = e.getValue().getAsBoolean()
                        ? eye.glow | bit : eye.glow & ~bit);
        }
        for (var e : entries(json, "glow_effects")) {
            Integer bit = GLOW_EFFECTS.get(e.getKey());
            if (bit != null)
                read(() -> eye.effects = e.getValue().getAsBoolean()
                        ? eye.effects | bit : eye.effects & ~bit);
        }
        for (var e : entries(json, "glow_effect_strengths")) {
            Integer bit = GLOW_EFFECTS.get(e.getKey());
            // Strengths are clamped between 0.1 and 2.0 and stored under the effect bit; unknown
            // keys are skipped.
            if (bit != null)
                read(() -> eye.strengths.put(bit, Math.max(MIN_GLOW_STRENGTH,
                        Math.min(MAX_GLOW_STRENGTH, e.getValue().getAsFloat()))));
        }
        // color() keeps the current colour when the key is missing, so for the right eye the
        // copied left value carries over.
        read(() -> eye.glowColor = color(json, "glow_color", eye.glowColor));
        read(() -> eye.trailColor = color(json, "trail_color", eye.trailColor));
    }

    /** A colour from the file: "auto" is -1, otherwise a hex value. */
    private static int color(JsonObject json, String key, int otherwise) {
        // A missing key keeps the given value, and "auto" gives AUTO. Text that is not hex throws,
        // which the calling read() catches.
        if (!json.has(key)) return otherwise;
        String value = json.get(key).getAsString();
        return value.equals("auto") ? AUTO
                : Integer.parseInt(value.replace("#", ""), 16) & 0xFFFFFF;
    }

    /** Writes one eye's setup into a JSON object. */
    private static void writeEye(JsonObject json, EyeLight eye) {
        // Every part and effect is written as true or false, and every effect gets a strength, 1.0
        // where none was set, so the file always lists all the keys.
        JsonObject glowing = new JsonObject();
        GLOW_PARTS.forEach((part, bit) -> glowing.addProperty(part, (eye.glow & bit) != 0));
        json.add("glow", glowing);
        JsonObject glowEffects = new JsonObject();
        GLOW_EFFECTS.forEach((effect, bit) -> glowEffects.addProperty(effect, (eye.effects & bit) != 0));
        json.add("glow_effects", glowEffects);
        JsonObject effectStrengths = new JsonObject();
        GLOW_EFFECTS.forEach((effect, bit) -> effectStrengths.addProperty(effect, eye.strength(bit)));
        json.add("glow_effect_strengths", effectStrengths);
        // "#%06X" pads to six uppercase hex digits, so 0x00FF00 becomes "#00FF00". AUTO is written
        // as "auto", which color() reads back as AUTO.
        json.addProperty("glow_color", eye.glowColor < 0 ? "auto"
                : String.format("#%06X", eye.glowColor));
        json.addProperty("trail_color", eye.trailColor < 0 ? "auto"
                : String.format("#%06X", eye.trailColor));
    }

    /**
     * Catching RuntimeException around each setting means a wrong type or a bad number skips only
     * that one setting.
     */
    private static void read(Runnable setting) {
        try {
            setting.run();
        } catch (RuntimeException ignored) {
            // A bad entry is skipped; the rest of the file still loads.
        }
    }

    /**
     * A missing key, or one that is not an object, gives an empty set, so the loops in load() and
     * readEye() do nothing.
     */
    private static Set<Map.Entry<String, JsonElement>> entries(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonObject()
                ? json.getAsJsonObject(key).entrySet() : Set.of();
    }

    private static synchronized void save() {
        // Marks the state as loaded, so a later load() does not replace in-memory changes with the
        // file's contents.
        loaded = true;
        // The whole file is rebuilt from memory each time and never merged with what is on disk,
        // so keys this method does not write are lost from the file.
        JsonObject json = new JsonObject();
        json.addProperty("faces", faces);
        json.addProperty("over_hat", onTopOfHat);
        json.addProperty("blinking", blinking);
        json.addProperty("glances", glancing);
        json.addProperty("blink_seconds", blinkSeconds);
        json.addProperty("daydream_seconds", daydreamSeconds);
        json.addProperty("sparkle", sparkle);
        json.addProperty("sparkle_color", String.format("#%06X", sparkleColor));
        json.addProperty("line_color", lineColor < 0 ? "auto" : String.format("#%06X", lineColor));
        // The left eye's keys go at the top level, matching how load() reads them.
        writeEye(json, EYES[LEFT_EYE]);
        json.addProperty("eyes_apart", eyesApart);
        // The right setup is written while rightEyeKept is set, even with the eyes together, so it
        // survives switching the eyes together and apart again.
        if (rightEyeKept) {
            JsonObject rightEye = new JsonObject();
            writeEye(rightEye, EYES[RIGHT_EYE]);
            json.add("right_eye", rightEye);
        }
        json.addProperty("glow_strength", glowStrength);
        json.addProperty("glow_pulse", glowPulse);
        json.addProperty("glow_night_only", glowNightOnly);
        JsonObject lids = new JsonObject();
        // LID_COLOR_BY_SKIN holds only 24-bit values, so every entry is written as hex.
        LID_COLOR_BY_SKIN.forEach((skin, rgb) -> lids.addProperty(skin, String.format("#%06X", rgb)));
        json.add("lid_colors", lids);
        JsonObject rightLids = new JsonObject();
        RIGHT_LID_BY_SKIN.forEach((skin, rgb) -> rightLids.addProperty(skin,
                rgb < 0 ? "auto" : String.format("#%06X", rgb)));
        json.add("right_lid_colors", rightLids);
        JsonObject hats = new JsonObject();
        // Only skins with the layer off are written, each as false.
        HAT_LAYER_OFF.forEach(skin -> hats.addProperty(skin, false));
        json.add("hat_layers", hats);
        JsonObject reactions = new JsonObject();
        // Every id in REACTIONS is written, with missing ones as true; ids outside REACTIONS are
        // not written.
        for (String id : REACTIONS) reactions.addProperty(id, REACTION_ON.getOrDefault(id, true));
        json.add("reactions", reactions);
        JsonObject triggerLooks = new JsonObject();
        TRIGGER_LOOKS.forEach(triggerLooks::addProperty);
        json.add("trigger_looks", triggerLooks);
        try {
            Path file = file();
            // Creates config/punchy_moves when it is missing; writeString then replaces the file's
            // contents.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // The settings stay in memory when the file can't be written.
        }
    }
}

package solletro.client.face;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Colours sampled from a skin for drawing its face: eye ink, cheek tones, hat
 *  glints, lid and brow skin colours, and which hat pixels belong to which eye.
 *  Cached per texture. */
final class FacePalette {
    /**
     * Plain 0xRRGGBB colours with no alpha byte.
     */
    static final int TEAR = 0x6FC3FF, TEAR_LIGHT = 0xC9EEFF, ANGER = 0xE5303A, ANGER_DIM = 0xB02028,
            BLUSH = 0xFF4F7E, BAGS = 0x4A3866;
    /** Target luminance for eye ink. */
    static final int INK_LIGHT = 0x3C;
    /** How strongly a skin blushes and shows bags. */
    static final float BLUSH_TINT = 0.55f, BAGS_TINT = 0.8f;
    /** Skin tone used when a skin can't be sampled. */
    static final int PLAIN_SKIN = 0xC69C7D;
    /** Every cell of the 8x8 face. */
    static final long ALL = -1L;

    /** Palettes per texture: slot 0 without the hat layer, slot 1 with it. */
    private static final Map<ResourceLocation, FacePalette[]> PALETTES = new ConcurrentHashMap<>();

    /**
     * Ink and cheek hold three entries, one per side 0, 1 and 2. The empty arrays make the per-eye
     * getters fall back to their defaults.
     */
    private static final FacePalette PLAIN = new FacePalette(null,
            new int[] {0x262626, 0x262626, 0x262626}, new int[] {PLAIN_SKIN, PLAIN_SKIN, PLAIN_SKIN},
            new long[0], new int[0], new int[0], new int[0], 0, new long[0], 0, null);

    final FaceRig rig;
    /** Per side, the eye ink colour. */
    final int[] ink;
    /** Per side, the cheek colour. */
    final int[] cheek;
    /** Per eye, bright hat pixels sitting over it. */
    final long[] glints;
    /** Per eye, the skin colour at its lid landmark. */
    final int[] lid;
    /** Per brow, the skin colour at its skin landmark. */
    final int[] browSkin;
    /** Face cells where the hat layer is opaque. */
    final long onHat;
    /** Per eye, the cells taken from the hat layer. */
    final long[] fromHat;
    /** Per eye, its colour as computed by {@link FaceFx#eyeColor}. */
    final int[] glow;
    /** Opaque hat cells that are neither glints nor held by an eye. */
    final long cover;
    /** The texture's key from {@link FaceMarks#key}. */
    final String key;

    FacePalette(FaceRig rig, int[] ink, int[] cheek, long[] glints, int[] lid, int[] browSkin, int[] glow,
            long onHat, long[] fromHat, long cover, String key) {
        this.rig = rig;
        this.ink = ink;
        this.cheek = cheek;
        this.glints = glints;
        this.lid = lid;
        this.browSkin = browSkin;
        this.glow = glow;
        this.onHat = onHat;
        this.fromHat = fromHat;
        this.cover = cover;
        this.key = key;
    }

    /** The palette for a texture and rig, built once and cached.
     *  @param withHat whether the hat layer is taken into account. */
    static FacePalette of(ResourceLocation texture, FaceRig rig, boolean withHat) {
        // One two-slot array per texture, so the hat and no-hat views are cached separately.
        FacePalette[] slot = PALETTES.computeIfAbsent(texture, tt -> new FacePalette[2]);
        int view = withHat ? 1 : 0;
        FacePalette palette = slot[view];
        // The cached palette is compared by rig identity; a different rig rebuilds it and replaces
        // it, so each view holds one rig at a time.
        if (palette == null || palette.rig != rig) {
            int[] pixels = FaceSkins.pixels(texture);
            String key = FaceMarks.key(texture);
            // Face reads go up to index 15 * 64 + 47, so fewer than 64 * 16 pixels can't be
            // sampled.
            palette = pixels == null || pixels.length < 64 * 16 ? plain(rig, key)
                    : make(rig, pixels, withHat, key);
            // Scaled skins don't use glints; their glint cells are covered instead.
            if (FaceSkins.scale(texture) > 4) palette = palette.keepingGlints();
            slot[view] = palette;
        }
        return palette;
    }

    /** A palette for a skin whose pixels can't be read: default colours, and hat eyes
     *  take every cell from the hat. */
    private static FacePalette plain(FaceRig rig, String key) {
        long[] fromHat = new long[rig.eyes().size()];
        // A hat eye takes every cell from the hat; other eyes take none.
        for (int i = 0; i < fromHat.length; i++) fromHat[i] = rig.eyes().get(i).hat() ? ALL : 0;
        return new FacePalette(rig, PLAIN.ink, PLAIN.cheek, PLAIN.glints, PLAIN.lid, PLAIN.browSkin, PLAIN.glow,
                0, fromHat, 0, key);
    }

    /** This palette without glints, their cells moved into {@link #cover}. */
    FacePalette keepingGlints() {
        long kept = 0;
        for (long g : glints) kept |= g;
        // PLAIN.glints is empty, so glints(eye) returns 0 for every eye afterwards.
        return new FacePalette(rig, ink, cheek, PLAIN.glints, lid, browSkin, glow, onHat, fromHat, cover | kept, key);
    }

    static void invalidate(ResourceLocation texture) {
        // Drops both views of the texture.
        PALETTES.remove(texture);
    }

    static void clear() {
        PALETTES.clear();
    }

    /** Build a palette from a 64-wide skin, with the hat layer. */
    static FacePalette make(FaceRig rig, int[] argb) {
        return make(rig, argb, true, null);
    }

    /** @param withHat whether the hat layer is taken into account. */
    static FacePalette make(FaceRig rig, int[] argb, boolean withHat, String key) {
        // Cloned so writing a side here never changes the shared PLAIN arrays.
        int[] ink = PLAIN.ink.clone();
        int[] cheek = PLAIN.cheek.clone();
        for (FaceRig.Eye eye : rig.eyes()) {
            // Side indexes ink and cheek; when two eyes share a side, the later eye's colours win.
            int side = FaceLayer.side(eye.col(), eye.width());
            int darkest = -1, darkLight = Integer.MAX_VALUE;
            for (int r = eye.row(); r < eye.row() + eye.height(); r++) {
                for (int c = eye.col(); c < eye.col() + eye.width(); c++) {
                    int px = visible(argb, c, r, withHat);
                    int light = FaceFinder.luminance(px);
                    if (light < darkLight) {
                        darkLight = light;
                        darkest = px;
                    }
                }
            }
            // An eye box with no cells leaves the default ink.
            if (darkest != -1) {
                // Ink is the eye's darkest pixel scaled toward INK_LIGHT; already dark pixels are darkened a little.
                ink[side] = scale(darkest, darkLight <= INK_LIGHT ? 0.8f : (float) INK_LIGHT / darkLight);
            }
            int below = eye.row() + eye.height();
            int mid = eye.col() + eye.width() / 2;
            // Cheek colour from just below the eye, or from the lid landmark when the eye reaches the bottom row.
            cheek[side] = (below < 8 ? visible(argb, mid, below, withHat)
                    : visible(argb, eye.lidCol(), eye.lidRow(), withHat)) & 0xFFFFFF;
        }
        // Glints: opaque, bright hat pixels clearly lighter than the base pixel under them.
        long[] glints = new long[rig.eyes().size()];
        // Without the hat there are no glints; hat eyes never get glints.
        for (int i = 0; i < glints.length && withHat; i++) {
            FaceRig.Eye eye = rig.eyes().get(i);
            for (int r = eye.row(); r < eye.row() + eye.height() && !eye.hat(); r++) {
                for (int c = eye.col(); c < eye.col() + eye.width(); c++) {
                    // Face row r is texture row 8 + r; the hat layer starts at column 40, the base
                    // at column 8.
                    int hat = argb[(8 + r) * 64 + 40 + c];
                    int light = FaceFinder.luminance(hat);
                    // Alpha of at least 128 is the same threshold visible() uses for an opaque
                    // hat.
                    if ((hat >>> 24) >= 128 && light >= 140
                            && light - FaceFinder.luminance(argb[(8 + r) * 64 + 8 + c]) >= 60) {
                        glints[i] |= 1L << (r * 8 + c);
                    }
                }
            }
        }

        int[] lid = new int[rig.eyes().size()];
        for (int i = 0; i < lid.length; i++) {
            FaceRig.Eye eye = rig.eyes().get(i);
            lid[i] = visible(argb, eye.lidCol(), eye.lidRow(), withHat) & 0xFFFFFF;
        }
        int[] browSkin = new int[rig.brows().size()];
        for (int i = 0; i < browSkin.length; i++) {
            FaceRig.Brow b = rig.brows().get(i);
            browSkin[i] = visible(argb, b.skinCol(), b.skinRow(), withHat) & 0xFFFFFF;
        }
        // Cells where the hat layer is opaque.
        long onHat = 0;
        for (int r = 0; r < 8 && withHat; r++) {
            // Stays 0 without the hat, so fromHat and cover then hold only what own() and the eye
            // boxes give.
            for (int c = 0; c < 8; c++) if ((argb[(8 + r) * 64 + 40 + c] >>> 24) >= 128) onHat |= bit(c, r);
        }
        long anyGlint = 0;
        for (long g : glints) anyGlint |= g;
        // Per eye, the cells taken from the hat layer; held collects every cell claimed by an eye.
        long[] fromHat = new long[rig.eyes().size()];
        long held = 0;
        for (int i = 0; i < fromHat.length; i++) {
            FaceRig.Eye eye = rig.eyes().get(i);
            long own = own(eye, argb, onHat);
            if (eye.hat()) {
                // A hat eye takes every cell from the hat except owned cells where the hat is
                // see-through, and holds its whole box.
                fromHat[i] = ALL & ~(own & ~onHat);
                held |= box(eye);
            } else {
                // A plain eye takes only owned cells where the hat is opaque, never a glint cell.
                fromHat[i] = own & onHat & ~anyGlint;
                held |= fromHat[i];
            }
        }
        int[] glow = new int[rig.eyes().size()];
        for (int i = 0; i < glow.length; i++) {
            FaceRig.Eye eye = rig.eyes().get(i);
            // Row-major: colors[r * width + c].
            int[] colors = new int[eye.width() * eye.height()];
            for (int r = 0; r < eye.height(); r++) {
                for (int c = 0; c < eye.width(); c++) {
                    colors[r * eye.width() + c] = visible(argb, eye.col() + c, eye.row() + r, withHat);
                }
            }
            glow[i] = FaceFx.eyeColor(colors);
        }
        // Opaque hat cells left over after glints and every eye's held cells.
        long cover = onHat & ~anyGlint & ~held;
        return new FacePalette(rig, ink, cheek, glints, lid, browSkin, glow, onHat, fromHat, cover, key);
    }

    /** The cells an eye owns: its white and pupil columns when it has a white, plus
     *  opaque hat cells identical in colour to the base layer. */
    static long own(FaceRig.Eye eye, int[] argb, long onHat) {
        long own = 0;
        // A negative whiteCol means no white; only matching hat cells count then.
        if (eye.whiteCol() >= 0) {
            own |= bit(eye.whiteCol(), eye.whiteRow());
            for (int r = eye.row(); r < eye.row() + eye.height(); r++) {
                for (int c = eye.pupilCol(); c < eye.pupilCol() + eye.pupilWidth(); c++) own |= bit(c, r);
            }
        }
        for (int r = eye.row(); r < eye.row() + eye.height(); r++) {
            for (int c = eye.col(); c < eye.col() + eye.width(); c++) {
                if ((onHat & bit(c, r)) == 0) continue;
                // Same RGB in hat and base, alpha ignored.
                if (((argb[(8 + r) * 64 + 40 + c] ^ argb[(8 + r) * 64 + 8 + c]) & 0xFFFFFF) == 0) own |= bit(c, r);
            }
        }
        return own;
    }

    /** Every cell of an eye's box. */
    static long box(FaceRig.Eye eye) {
        long box = 0;
        for (int r = eye.row(); r < eye.row() + eye.height(); r++) {
            for (int c = eye.col(); c < eye.col() + eye.width(); c++) box |= bit(c, r);
        }
        return box;
    }

    /** The bit for face cell ({@code c}, {@code r}), or 0 outside the 8x8 grid. */
    static long bit(int c, int r) {
        // Out-of-grid cells give 0, so off-face landmarks add nothing.
        return c < 0 || c > 7 || r < 0 || r > 7 ? 0 : 1L << (r * 8 + c);
    }

    /** The face pixel as seen, with the hat layer. */
    static int visible(int[] argb, int c, int r) {
        return visible(argb, c, r, true);
    }

    /** The face pixel as seen: the hat pixel when it's opaque enough and counted, else the base pixel. */
    static int visible(int[] argb, int c, int r, boolean withHat) {
        // c and r must lie in 0..7; this method doesn't check them.
        int base = argb[(8 + r) * 64 + 8 + c];
        int hat = argb[(8 + r) * 64 + 40 + c];
        return withHat && (hat >>> 24) >= 128 ? hat : base;
    }

    int ink(int side) {
        return ink[side];
    }

    int lid(int eye) {
        // Index past the array falls back, which covers the empty arrays of plain and glint-less
        // palettes; negative indexes throw.
        return eye < lid.length ? lid[eye] : PLAIN_SKIN;
    }

    int glow(int eye) {
        return eye < glow.length ? glow[eye] : 0xFFFFFF;
    }

    int browSkin(int brow) {
        return brow < browSkin.length ? browSkin[brow] : PLAIN_SKIN;
    }

    long glints(int eye) {
        return eye < glints.length ? glints[eye] : 0;
    }

    /** The cells this eye takes from the hat layer (see {@link #fromHat}). */
    long fromHat(int eye) {
        return eye < fromHat.length ? fromHat[eye] : 0;
    }

    boolean anyGlint() {
        for (long g : glints) if (g != 0) return true;
        return false;
    }

    /** The cheek tinted toward the blush colour by {@code heat}. */
    int blush(int side, float heat) {
        return mix(cheek[side], BLUSH, BLUSH_TINT * heat);
    }

    /** The cheek tinted toward a darkened, bluish shade by {@code heat}. */
    int bags(int side, float heat) {
        // Cheek darkened to 55%, pushed 35% toward BAGS, then mixed in by up to 0.8 at full heat.
        int veil = mix(scale(cheek[side], 0.55f), BAGS, 0.35f);
        return mix(cheek[side], veil, BAGS_TINT * heat);
    }

    /** {@code t} of the way from {@code a} to {@code b}. */
    static int mix(int a, int b, float t) {
        // t is clamped to 0..1. Example: mix(0x000000, 0xFF0000, 0.5) gives 0x800000. Alpha is
        // dropped.
        float k = Math.max(0, Math.min(1, t));
        int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * k);
        int g = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * k);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return r << 16 | g << 8 | bl;
    }

    /** Every channel times {@code k}, capped at 255. */
    static int scale(int rgb, float k) {
        int r = Math.min(255, Math.round((rgb >> 16 & 0xFF) * k));
        int g = Math.min(255, Math.round((rgb >> 8 & 0xFF) * k));
        int b = Math.min(255, Math.round((rgb & 0xFF) * k));
        return r << 16 | g << 8 | b;
    }
}

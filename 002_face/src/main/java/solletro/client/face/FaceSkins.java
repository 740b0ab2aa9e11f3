package solletro.client.face;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Remembers each skin's face rig, read once per texture and kept until the texture changes. */
public final class FaceSkins {
    /**
     * Sentinel for "read, and no face found". It differs from null ("not read yet"), so a faceless
     * skin is not searched again on every draw. It is compared by identity.
     */
    private static final FaceRig NONE = new FaceRig(List.of(), List.of());
    /**
     * The texture that was being read when each rig was cached. A rig is only valid for the skin
     * it was read from, so a texture that reloads under the same key forgets its rig.
     */
    private static final Map<ResourceLocation, Source> SOURCES = new ConcurrentHashMap<>();

    /**
     * The textures whose rig is being read right now. A nested read of the same texture returns
     * null instead of reading it again.
     */
    private static final Set<ResourceLocation> READING = ConcurrentHashMap.newKeySet();
    /** Both reads of each skin: without the hat layer (slot 0) and with it (slot 1). */
    private static final Map<ResourceLocation, Read[]> RIGS = new ConcurrentHashMap<>();
    /** The skin's pixels on the 64-wide grid, read once per texture. */
    private static final Map<ResourceLocation, int[]> PIXELS = new ConcurrentHashMap<>();
    /** Each skin's resolution factor, where it is not a vanilla 64-wide skin (see {@link SkinGrid}). */
    private static final Map<ResourceLocation, Integer> SCALES = new ConcurrentHashMap<>();
    /** Markers read off a skin painted with {@link FaceMarker}. */
    private static final Map<ResourceLocation, int[]> MARKERS = new ConcurrentHashMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger("punchy_moves");

    private FaceSkins() {
    }

    /** The texture that produced a cached rig, and the pixels it was read from. */
    private record Source(AbstractTexture texture, NativeImage image,
                          SkinImageSource.Image downloaded) {
    }

    /** A rig read off a skin, and whether it came from markers or a sure find rather than a guess. */
    private record Read(FaceRig rig, boolean sure) {
    }

    /** A skin's pixels, tagged with the size they are. */
    record Pixels(int[] argb, int width, int height) {
    }

    /**
     * The face rig a skin shows with the hat layer {@code withHat}. A skin painted with
     * {@link FaceMarker} is read through its markers; otherwise a found rig is returned only when
     * the finder was sure of it, or when the skin is the player's own.
     */
    public static FaceRig rig(ResourceLocation texture, boolean withHat, boolean own) {
        // Read first even when markers win, because reading is what forgets stale data and fills
        // PIXELS before it is looked up below.
        Read read = read(texture, withHat);
        int[] marks = FaceMarks.marks(texture);
        int[] pixels = PIXELS.get(texture);
        // 1024 is 16 rows of the 64-wide grid, the least the marker rig is built from.
        if (marks != null && pixels != null && pixels.length >= 1024) {
            return FaceMarks.rig(texture, marks, pixels, withHat);
        }
        // The player's own skin shows even an unsure guess; any other skin needs a sure find.
        return read != null && read.rig() != NONE && (own || read.sure()) ? read.rig() : null;
    }

    /**
     * The face a skin shows with the hat layer {@code withHat}, if one was found at all, sure or
     * not. Null when no face was found.
     */
    public static FaceRig found(ResourceLocation texture, boolean withHat) {
        Read read = read(texture, withHat);
        return read != null && read.rig() != NONE ? read.rig() : null;
    }

    private static Read read(ResourceLocation texture, boolean withHat) {
        // The set is shared, so this also returns null while the same texture is being read on
        // another thread, not only on a nested call.
        if (!READING.add(texture)) {
            return null;
        }
        try {
            Minecraft minecraft = Minecraft.getInstance();
            AbstractTexture loaded = minecraft.getTextureManager().getTexture(texture);
            SkinImageSource.Image downloaded = loaded instanceof SkinImageSource source
                    ? source.solletro$skinImage() : null;
            NativeImage image = loaded instanceof DynamicTexture dynamic ? dynamic.getPixels() : null;
            // A rig is read once and kept, but only for the texture it was read from: when the
            // texture, its image or its downloaded pixels change, everything read off it is
            // forgotten and read again.
            Source before = SOURCES.get(texture);
            Read[] reads = RIGS.get(texture);
            // Compared by identity: a new texture, image or download with equal content still
            // counts as a change.
            if (reads == null || before == null || before.texture() != loaded
                    || before.image() != image || before.downloaded() != downloaded) {
                forget(texture);
                readPixels(minecraft, texture, downloaded, image);
                reads = new Read[2];
                RIGS.put(texture, reads);
                // Recorded even when readPixels cached nothing. An unreadable skin is then not
                // read again until its texture changes, and rigOf gives it NONE.
                SOURCES.put(texture, new Source(loaded, image, downloaded));
            }
            int slot = withHat ? 1 : 0;
            // Each slot is filled on first use, so a skin drawn only without the hat never runs
            // the with-hat read.
            if (reads[slot] == null) {
                reads[slot] = rigOf(texture, withHat);
                LOGGER.debug("Face rig for {} ({}): {}", texture,
                        withHat ? "with the hat layer" : "face layer alone",
                        reads[slot].rig() == NONE ? "none" : reads[slot].rig().eyes());
            }
            return reads[slot];
        } finally {
            // Released even when reading throws, or the texture would stay blocked until clear().
            READING.remove(texture);
        }
    }

    /** Everything read off a texture that has changed under the same key. */
    private static void forget(ResourceLocation texture) {
        RIGS.remove(texture);
        PIXELS.remove(texture);
        SCALES.remove(texture);
        MARKERS.remove(texture);
        FaceMarks.invalidateRig(texture);
        FacePalette.invalidate(texture);
        FaceGlints.invalidate(texture);
    }

    /**
     * Reads a skin's pixels in whichever form its texture took - the downloaded image, a
     * {@code DynamicTexture}'s pixels, or the resource itself - and caches them once. A skin that
     * cannot be read leaves no entry.
     */
    private static void readPixels(Minecraft minecraft, ResourceLocation texture,
                                   SkinImageSource.Image downloaded, NativeImage image) {
        SkinGrid grid;
        if (downloaded != null) {
            grid = downloaded.scale() > 1
                    ? new SkinGrid(downloaded.argb(), downloaded.height(), downloaded.scale())
                    : SkinGrid.of(downloaded.argb(), downloaded.width(), downloaded.height());
        } else {
            Pixels full = image != null
                    ? new Pixels(image.makePixelArray(), image.getWidth(), image.getHeight())
                    : fromResource(minecraft, texture);
            grid = full == null ? null : SkinGrid.of(full.argb(), full.width(), full.height());
        }
        if (grid == null) {
            return;
        }
        // The cached grid is always 64 wide. Code elsewhere takes its height as length / 64.
        PIXELS.put(texture, grid.argb());
        // Only factors above 1 are stored. scale() reads a missing entry as 1.
        if (grid.scale() > 1) {
            SCALES.put(texture, grid.scale());
        }
        int[] marks = FaceMarker.read(grid.argb(), 64, grid.height());
        if (marks != null) {
            MARKERS.put(texture, marks);
        }
    }

    /**
     * The rig a skin carries under {@code withHat}: built from the skin's own markers when it
     * carries any, and found by {@link FaceFinder} when it does not.
     */
    private static Read rigOf(ResourceLocation texture, boolean withHat) {
        int[] pixels = PIXELS.get(texture);
        if (pixels == null) {
            return new Read(NONE, false);
        }
        int[] marks = MARKERS.get(texture);
        if (marks != null) {
            return new Read(FaceMarks.build(marks, pixels, withHat), true);
        }
        // The height comes from the array length: 4096 pixels give 64 rows.
        FaceFinder.Found found = FaceFinder.read(pixels, 64, pixels.length / 64, withHat);
        return new Read(found.rig() == null ? NONE : found.rig(), found.sure());
    }

    /** Drops every remembered rig, so the next draw reads them fresh. */
    public static void clear() {
        RIGS.clear();
        SOURCES.clear();
        // Also empties the reading guard, so a read left marked here does not block later reads.
        READING.clear();
        PIXELS.clear();
        SCALES.clear();
        MARKERS.clear();
        FaceMarks.clearCache();
        FacePalette.clear();
        FaceGlints.clear();
    }

    /** Whether this skin declares its face with {@link FaceMarker}. */
    public static boolean marked(ResourceLocation texture) {
        return MARKERS.containsKey(texture);
    }

    /** This skin's cached pixels. Null for a skin that has not been or cannot be read. */
    public static int[] pixels(ResourceLocation texture) {
        return PIXELS.get(texture);
    }

    /**
     * This skin's resolution factor - 2 for a 128-wide high-resolution skin, 1 for a classic
     * one, and 1 for any skin that has never been read at all.
     */
    public static int scale(ResourceLocation texture) {
        return SCALES.getOrDefault(texture, 1);
    }

    /**
     * The skin's pixels at the size they are. A classic skin comes back at its 64; a
     * high-resolution one comes back only when the texture still holds the source pixels. Null
     * for a skin that cannot be read, or a downloaded high-resolution one.
     */
    static Pixels fullSize(ResourceLocation texture) {
        int[] pixels = PIXELS.get(texture);
        // At scale 1 the cached grid already is the full-size image. Otherwise the cache holds a
        // 64-wide reduction, so the texture is read again.
        if (pixels != null && scale(texture) == 1) {
            return new Pixels(pixels, 64, pixels.length / 64);
        }
        Minecraft minecraft = Minecraft.getInstance();
        AbstractTexture loaded = minecraft.getTextureManager().getTexture(texture);
        SkinImageSource.Image downloaded = loaded instanceof SkinImageSource source
                ? source.solletro$skinImage() : null;
        if (downloaded != null) {
            return downloaded.scale() == 1
                    ? new Pixels(downloaded.argb(), downloaded.width(), downloaded.height()) : null;
        }
        NativeImage image = loaded instanceof DynamicTexture dynamic ? dynamic.getPixels() : null;
        return image != null
                ? new Pixels(image.makePixelArray(), image.getWidth(), image.getHeight())
                : fromResource(minecraft, texture);
    }

    /** The local player's own skin texture, or null without a local player. */
    static ResourceLocation ownSkin() {
        Minecraft minecraft = Minecraft.getInstance();
        // Guards against the client instance not existing yet.
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        return player == null ? null : player.getSkin().texture();
    }

    /** The local player's own skin, as the store keys it. */
    public static String ownSkinKey() {
        ResourceLocation skin = ownSkin();
        return skin == null ? null : FaceMarks.key(skin);
    }

    /** Whether the hat layer is set for the local player's own skin. */
    public static boolean ownWithHat() {
        String skin = ownSkinKey();
        return skin != null && FaceSettings.hatLayer(skin);
    }

    /**
     * The local player's own 8x8 face, as 64 colours, with or without the hat layer as set for
     * that skin. Null where the skin has not been read.
     */
    public static int[] ownFace() {
        ResourceLocation skin = ownSkin();
        if (skin == null) {
            return null;
        }
        boolean withHat = ownWithHat();
        read(skin, withHat);
        int[] pixels = PIXELS.get(skin);
        // Fewer than 16 rows of the 64-wide grid cannot hold the face.
        if (pixels == null || pixels.length < 1024) {
            return null;
        }
        // 8 rows by 8 columns, stored row by row at r * 8 + c.
        int[] face = new int[64];
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                face[r * 8 + c] = FacePalette.visible(pixels, c, r, withHat);
            }
        }
        return face;
    }

    /**
     * The local player's own lid colour, from the palette of the skin's rig; a default skin
     * colour when no eyes were found.
     */
    public static int ownLidColor() {
        ResourceLocation skin = ownSkin();
        boolean withHat = ownWithHat();
        FaceRig rig = skin == null ? null : rig(skin, withHat, true);
        // A rig with no eyes has no lid to take a colour from.
        return rig == null || rig.eyes().isEmpty()
                ? FacePalette.PLAIN_SKIN
                : FacePalette.of(skin, rig, withHat).lid(0);
    }

    private static Pixels fromResource(Minecraft minecraft, ResourceLocation texture) {
        Optional<Resource> resource = minecraft.getResourceManager().getResource(texture);
        if (resource.isEmpty()) {
            return null;
        }
        // Both the stream and the native image are closed here; the pixel array is taken out
        // before the image closes.
        try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
            return new Pixels(image.makePixelArray(), image.getWidth(), image.getHeight());
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read the skin {} for its face rig", texture, e);
            return null;
        }
    }
}

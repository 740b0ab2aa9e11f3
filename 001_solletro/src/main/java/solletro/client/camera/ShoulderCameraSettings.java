/*
 * Holds the player's camera options in static fields, loaded once from a JSON file under the game
 * directory's config folder. The load happens the first time any getter, setter, reset or save
 * runs. Setters clamp numbers into fixed ranges. Loading passes stored numbers through those same
 * setters, so edited files are clamped too. Changes live only in memory until save writes every
 * field back.
 */
package solletro.client.camera;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * 玩家可调肩膀相机参数。
 */
public final class ShoulderCameraSettings {
    public static final float DEFAULT_HORIZONTAL = 1.17F;
    public static final float DEFAULT_VERTICAL = -0.11F;
    public static final float DEFAULT_DEPTH = 2.5F;
    public static final float DEFAULT_FOV = 70.0F;
    public static final float DEFAULT_ROTATION_YAW = 0.0F;
    public static final float DEFAULT_ROTATION_PITCH = 0.0F;
    public static final boolean DEFAULT_FENCE_CAMERA = true;
    public static final boolean DEFAULT_LADDER_CAMERA = true;
    public static final boolean DEFAULT_PROXIMITY_CAMERA = true;
    public static final boolean DEFAULT_ELYTRA_CAMERA = true;
    public static final boolean DEFAULT_MAP_CAMERA = true;
    public static final boolean DEFAULT_BOW_AND_CROSSBOW_CAMERA_FIX = true;
    public static final boolean DEFAULT_SPEAR_AND_TRIDENT_CAMERA_FIX = true;
    public static final boolean DEFAULT_LADDER_BODY_LOCK = true;
    /**
     * Pretty-printing instance used only by save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Set before the file is read, so setters called while loading return at once instead of
     * reloading. A missing or broken file is also never retried.
     */
    private static boolean loaded;
    /**
     * Has no DEFAULT constant; reset restores it with a literal true.
     */
    private static boolean enabled = true;
    private static float horizontal = DEFAULT_HORIZONTAL;
    private static float vertical = DEFAULT_VERTICAL;
    private static float depth = DEFAULT_DEPTH;
    private static float fov = DEFAULT_FOV;
    private static float rotationYaw = DEFAULT_ROTATION_YAW;
    private static float rotationPitch = DEFAULT_ROTATION_PITCH;
    private static boolean fenceCamera = DEFAULT_FENCE_CAMERA;
    private static boolean ladderCamera = DEFAULT_LADDER_CAMERA;
    private static boolean proximityCamera = DEFAULT_PROXIMITY_CAMERA;
    private static boolean elytraCamera = DEFAULT_ELYTRA_CAMERA;
    private static boolean mapCamera = DEFAULT_MAP_CAMERA;
    private static boolean bowAndCrossbowCameraFix = DEFAULT_BOW_AND_CROSSBOW_CAMERA_FIX;
    private static boolean spearAndTridentCameraFix = DEFAULT_SPEAR_AND_TRIDENT_CAMERA_FIX;
    private static boolean ladderBodyLock = DEFAULT_LADDER_BODY_LOCK;

    private ShoulderCameraSettings() {
    }

    /**
     * Every getter first triggers the one-time load, so the first read already reflects the file.
     */
    public static boolean enabled() {
        ensureLoaded();
        return enabled;
    }

    public static float horizontal() {
        ensureLoaded();
        return horizontal;
    }

    public static float vertical() {
        ensureLoaded();
        return vertical;
    }

    public static float depth() {
        ensureLoaded();
        return depth;
    }

    public static float fov() {
        ensureLoaded();
        return fov;
    }

    public static float rotationYaw() {
        ensureLoaded();
        return rotationYaw;
    }

    public static float rotationPitch() {
        ensureLoaded();
        return rotationPitch;
    }

    public static boolean fenceCamera() {
        ensureLoaded();
        return fenceCamera;
    }

    public static boolean ladderCamera() {
        ensureLoaded();
        return ladderCamera;
    }

    public static boolean proximityCamera() {
        ensureLoaded();
        return proximityCamera;
    }

    public static boolean elytraCamera() {
        ensureLoaded();
        return elytraCamera;
    }

    public static boolean mapCamera() {
        ensureLoaded();
        return mapCamera;
    }

    public static boolean bowAndCrossbowCameraFix() {
        ensureLoaded();
        return bowAndCrossbowCameraFix;
    }

    public static boolean spearAndTridentCameraFix() {
        ensureLoaded();
        return spearAndTridentCameraFix;
    }

    public static boolean ladderBodyLock() {
        ensureLoaded();
        return ladderBodyLock;
    }

    public static void setEnabled(boolean value) {
        ensureLoaded();
        enabled = value;
    }

    /**
     * Clamped to -2..2, so 3.5 is stored as 2.
     */
    public static void setHorizontal(float value) {
        ensureLoaded();
        horizontal = Mth.clamp(value, -2.0F, 2.0F);
    }

    /**
     * Clamped to -1.5..2.
     */
    public static void setVertical(float value) {
        ensureLoaded();
        vertical = Mth.clamp(value, -1.5F, 2.0F);
    }

    /**
     * Clamped to 1..8.
     */
    public static void setDepth(float value) {
        ensureLoaded();
        depth = Mth.clamp(value, 1.0F, 8.0F);
    }

    /**
     * Clamped to 30..110 degrees.
     */
    public static void setFov(float value) {
        ensureLoaded();
        fov = Mth.clamp(value, 30.0F, 110.0F);
    }

    /**
     * Both rotation setters share the ±30 limit in rotationDegrees.
     */
    public static void setRotationYaw(float value) {
        ensureLoaded();
        rotationYaw = rotationDegrees(value);
    }

    public static void setRotationPitch(float value) {
        ensureLoaded();
        rotationPitch = rotationDegrees(value);
    }

    /**
     * Boolean setters store the value unchanged.
     */
    public static void setFenceCamera(boolean value) {
        ensureLoaded();
        fenceCamera = value;
    }

    public static void setLadderCamera(boolean value) {
        ensureLoaded();
        ladderCamera = value;
    }

    public static void setProximityCamera(boolean value) {
        ensureLoaded();
        proximityCamera = value;
    }

    public static void setElytraCamera(boolean value) {
        ensureLoaded();
        elytraCamera = value;
    }

    public static void setMapCamera(boolean value) {
        ensureLoaded();
        mapCamera = value;
    }

    public static void setBowAndCrossbowCameraFix(boolean value) {
        ensureLoaded();
        bowAndCrossbowCameraFix = value;
    }

    public static void setSpearAndTridentCameraFix(boolean value) {
        ensureLoaded();
        spearAndTridentCameraFix = value;
    }

    public static void setLadderBodyLock(boolean value) {
        ensureLoaded();
        ladderBodyLock = value;
    }

    /**
     * Restores defaults in memory only; the file keeps its old content until save runs. Also used
     * when loading fails.
     */
    public static void reset() {
        ensureLoaded();
        enabled = true;
        horizontal = DEFAULT_HORIZONTAL;
        vertical = DEFAULT_VERTICAL;
        depth = DEFAULT_DEPTH;
        fov = DEFAULT_FOV;
        rotationYaw = DEFAULT_ROTATION_YAW;
        rotationPitch = DEFAULT_ROTATION_PITCH;
        fenceCamera = DEFAULT_FENCE_CAMERA;
        ladderCamera = DEFAULT_LADDER_CAMERA;
        proximityCamera = DEFAULT_PROXIMITY_CAMERA;
        elytraCamera = DEFAULT_ELYTRA_CAMERA;
        mapCamera = DEFAULT_MAP_CAMERA;
        bowAndCrossbowCameraFix = DEFAULT_BOW_AND_CROSSBOW_CAMERA_FIX;
        spearAndTridentCameraFix = DEFAULT_SPEAR_AND_TRIDENT_CAMERA_FIX;
        ladderBodyLock = DEFAULT_LADDER_BODY_LOCK;
    }

    /**
     * Loading first keeps an early save from replacing stored values with untouched defaults.
     */
    public static synchronized void save() {
        ensureLoaded();
        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        json.addProperty("horizontal", horizontal);
        json.addProperty("vertical", vertical);
        json.addProperty("depth", depth);
        json.addProperty("fov", fov);
        json.addProperty("rotationYaw", rotationYaw);
        json.addProperty("rotationPitch", rotationPitch);
        json.addProperty("fenceCamera", fenceCamera);
        json.addProperty("ladderCamera", ladderCamera);
        json.addProperty("proximityCamera", proximityCamera);
        json.addProperty("elytraCamera", elytraCamera);
        json.addProperty("mapCamera", mapCamera);
        json.addProperty("bowAndCrossbowCameraFix", bowAndCrossbowCameraFix);
        json.addProperty("spearAndTridentCameraFix", spearAndTridentCameraFix);
        json.addProperty("ladderBodyLock", ladderBodyLock);
        try {
            Path file = configFile();
            // Creates the config folders on first save.
            Files.createDirectories(file.getParent());
            // CREATE with TRUNCATE_EXISTING replaces any previous content entirely rather than
            // appending.
            Files.writeString(file, GSON.toJson(json) + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ignored) {
            // 文件写入失败时保留当前会话值。
        }
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // With no file, or a path that is not a regular file, the defaults stay and no file is
        // created here.
        loaded = true;
        Path file = configFile();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            // A top level that is not an object throws here and is caught below like any parse
            // error.
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Absent keys keep their defaults. A value of the wrong type makes getAsBoolean or
            // getAsFloat throw.
            if (json.has("enabled")) {
                enabled = json.get("enabled").getAsBoolean();
            }
            if (json.has("horizontal")) {
                setHorizontal(json.get("horizontal").getAsFloat());
            }
            if (json.has("vertical")) {
                setVertical(json.get("vertical").getAsFloat());
            }
            if (json.has("depth")) {
                setDepth(json.get("depth").getAsFloat());
            }
            if (json.has("fov")) {
                setFov(json.get("fov").getAsFloat());
            }
            if (json.has("rotationYaw")) {
                setRotationYaw(json.get("rotationYaw").getAsFloat());
            }
            if (json.has("rotationPitch")) {
                setRotationPitch(json.get("rotationPitch").getAsFloat());
            }
            if (json.has("fenceCamera")) {
                setFenceCamera(json.get("fenceCamera").getAsBoolean());
            }
            if (json.has("ladderCamera")) {
                setLadderCamera(json.get("ladderCamera").getAsBoolean());
            }
            if (json.has("proximityCamera")) {
                setProximityCamera(json.get("proximityCamera").getAsBoolean());
            }
            if (json.has("elytraCamera")) {
                setElytraCamera(json.get("elytraCamera").getAsBoolean());
            }
            if (json.has("mapCamera")) {
                setMapCamera(json.get("mapCamera").getAsBoolean());
            }
            if (json.has("bowAndCrossbowCameraFix")) {
                setBowAndCrossbowCameraFix(json.get("bowAndCrossbowCameraFix").getAsBoolean());
            }
            if (json.has("spearAndTridentCameraFix")) {
                setSpearAndTridentCameraFix(json.get("spearAndTridentCameraFix").getAsBoolean());
            }
            if (json.has("ladderBodyLock")) {
                setLadderBodyLock(json.get("ladderBodyLock").getAsBoolean());
            }
        } catch (IOException | RuntimeException ignored) {
            // Any read or parse failure resets every field, discarding keys already applied from
            // the same file. reset's own ensureLoaded returns at once because loaded is already
            // true.
            reset();
        }
    }

    /**
     * Falls back to the working directory when the client instance or its game directory is null.
     */
    private static Path configFile() {
        Minecraft client = Minecraft.getInstance();
        Path root = client != null && client.gameDirectory != null
                ? client.gameDirectory.toPath() : Path.of(".");
        return root.resolve("config").resolve("punchy_moves").resolve("camera.json");
    }

    /**
     * Yaw and pitch offsets are both limited to ±30 degrees.
     */
    private static float rotationDegrees(float value) {
        return Mth.clamp(value, -30.0F, 30.0F);
    }
}

/*
 * Holds a three-state client preference for the spatial GUI. The value is read once, lazily, from
 * a small JSON file under the game directory, and it is written back after every change. mode()
 * and cycle() trigger that one-time load before they touch the static mode. An unreadable or
 * malformed file falls back to FULL with a warning. A failed write is only logged, so the
 * in-memory value stays in effect for the rest of the session.
 */
package solletro.client.compat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

public final class SpatialGuiSettings {

    public enum Mode {
        FULL,
        PARTIAL,
        OFF;

        public boolean on() {
            return this != OFF;
        }

        public boolean full() {
            return this == FULL;
        }

        public Mode next() {
            // Steps by ordinal and wraps around: FULL goes to PARTIAL, PARTIAL to OFF, and OFF
            // back to FULL. Reordering the constants changes the cycle.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * Guards load() so the file is read at most once per process. Until then, mode holds the FULL
     * default.
     */
    private static boolean loaded;
    private static Mode mode = Mode.FULL;

    private SpatialGuiSettings() {
    }

    public static Mode mode() {
        load();
        return mode;
    }

    public static void cycle() {
        load();
        // Loading first makes the step start from the stored value rather than from the default.
        mode = mode.next();
        save();
    }

    public static void reset() {
        // Marking the value as loaded stops a later load() from replacing the freshly reset FULL
        // with whatever the file held.
        loaded = true;
        mode = Mode.FULL;
        save();
    }

    private static Path file() {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to the working directory when no client instance exists.
        Path game = minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
        return game.resolve("config/punchy_moves/spatial_gui.json");
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // The flag is set before the read, so a broken file is not retried and re-logged on each
        // call.
        loaded = true;
        if (!Files.isRegularFile(file())) {
            return;
        }
        try {
            // Expects an object such as {"mode":"partial"}, uppercased with Locale.ROOT to match a
            // constant name. A missing key, a non-object root or an unknown name all throw and end
            // in the catch below.
            mode = Mode.valueOf(JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("mode").getAsString().toUpperCase(Locale.ROOT));
        } catch (Exception exception) {
            mode = Mode.FULL;
            LoggerFactory.getLogger("punchy_moves")
                    .warn("Could not read the Spatial GUI preference; using FULL", exception);
        }
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            JsonObject json = new JsonObject();
            // Stored in lowercase, which load() accepts after uppercasing.
            json.addProperty("mode", mode.name().toLowerCase(Locale.ROOT));
            Files.writeString(file(), json + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            LoggerFactory.getLogger("punchy_moves").warn("Could not save the Spatial GUI preference", exception);
        }
    }
}

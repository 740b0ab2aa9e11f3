package solletro.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.model.PlayerModel;

import solletro.client.animation.AnimationLibrary;
import solletro.client.animation.LocomotionController;

/** Shows a clip that is being edited on the player, before it is saved. */
public final class StudioPreview {
    /**
     * Volatile, so rendering reads it without the lock. It is replaced whole and never mutated, so
     * a reader always sees a matching clip, time and play state.
     */
    private static volatile Shown shown;

    private record Shown(AnimationLibrary.Clip clip, float time, boolean playing, long since) {
        float now() {
            // Seconds since the last seek are added to its time. A seek to 2 while playing, read
            // 1.5 s later, gives 3.5.
            return playing ? time + (System.nanoTime() - since) / 1_000_000_000f : time;
        }
    }

    private StudioPreview() {
    }

    /**
     * Parses the proposed clip and shows it, keeping the current time and transport.
     *
     * @return {@code null} on success, otherwise the reason why the clip
     *     cannot be previewed.
     */
    public static synchronized String show(String name, String clipJson) {
        if (name == null || name.isBlank()) return "A preview clip needs a name";
        AnimationLibrary.Clip clip;
        try {
            JsonObject json = JsonParser.parseString(clipJson).getAsJsonObject();
            clip = AnimationLibrary.readClip(name, json);
        } catch (RuntimeException invalid) {
            // valueOf avoids returning null, which callers would read as success.
            return String.valueOf(invalid.getMessage());
        }
        // The Expressions result is ignored, so the clip shows even if the facial preview fails.
        FacesPreviewBridge.call("show", new Class<?>[]{String.class, String.class}, name, clipJson);
        var before = shown;
        shown = before == null ? new Shown(clip, 0f, false, System.nanoTime())
            : new Shown(clip, before.time, before.playing, before.since);
        return null;
    }

    /** Moves the shown clip to the given time and play state. */
    public static synchronized void seek(float time, boolean playing) {
        // Rejects NaN, infinities and negative times.
        if (!Float.isFinite(time) || time < 0f) throw new IllegalArgumentException("Preview time must be finite and nonnegative");
        var now = shown;
        // With nothing shown, seeking does nothing, including on the Expressions side.
        if (now != null) {
            shown = new Shown(now.clip, time, playing, System.nanoTime());
            FacesPreviewBridge.call("seek", new Class<?>[]{float.class, boolean.class}, time, playing);
        }
    }

    /**
     * Forwards face shapes and looks to the Expressions preview.
     *
     * @return {@code null} on success, otherwise the reported error.
     */
    public static synchronized String faces(String shapesJson, String looksJson) {
        return FacesPreviewBridge.call("faces", new Class<?>[]{String.class, String.class}, shapesJson, looksJson);
    }

    public static synchronized void hide() {
        // "hide" maps to clearing the studio faces.
        FacesPreviewBridge.call("hide", new Class<?>[0]);
        shown = null;
    }

    public static boolean active() {
        return shown != null;
    }

    /**
     * Runs without the lock. The field is read once, so a concurrent hide cannot null it mid-call.
     */
    static boolean apply(LocomotionController controller, PlayerModel model) {
        var now = shown;
        if (now == null) return false;
        controller.applyClip(model, now.clip, now.now());
        return true;
    }
}

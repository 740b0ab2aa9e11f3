package solletro.client.compat;

import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Detects Tweakeroo by its camera entity class; when present, player-keyed
 * maps use identity-compared weak keys.
 */
public final class TweakerooCompat {
    private static final String CAMERA_RESOURCE =
            "fi/dy/masa/tweakeroo/util/CameraEntity.class";
    /**
     * Checked through a resource lookup, so the class itself is never loaded.
     */
    private static final boolean PRESENT = isPresent(TweakerooCompat.class.getClassLoader());

    private TweakerooCompat() {
    }

    /** A weakly keyed map for per-player state. */
    public static <K, V> Map<K, V> playerStates() {
        return playerStates(PRESENT);
    }

    static boolean isPresent(ClassLoader loader) {
        return loader.getResource(CAMERA_RESOURCE) != null;
    }

    static <K, V> Map<K, V> playerStates(boolean tweakerooPresent) {
        // Guava weak keys compare by identity (==); WeakHashMap compares keys with equals.
        return tweakerooPresent ? new MapMaker().weakKeys().makeMap() : new WeakHashMap<>();
    }
}

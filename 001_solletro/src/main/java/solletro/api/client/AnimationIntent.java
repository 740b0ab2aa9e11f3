package solletro.api.client;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Optional client-side disclosure of what a player's current motion is for.
 * Other mods register readers; Moves queries them per player.
 */
public final class AnimationIntent {
    public enum Kind {
        /** No opinion. */
        UNSPECIFIED,
        /** The reader claims only the base movement. */
        BASE_MOVEMENT,
        /** The reader claims a special action; this wins over every other answer. */
        SPECIAL_ACTION
    }

    /**
     * Copy-on-write, so query can iterate a stable snapshot while readers are registered or closed
     * from other threads, without locking.
     */
    private static final CopyOnWriteArrayList<Function<AbstractClientPlayer, Kind>> READERS =
            new CopyOnWriteArrayList<>();

    private AnimationIntent() {
    }

    /**
     * Registers a reader. Calling {@link AutoCloseable#close()} on the
     * returned handle removes it again.
     */
    public static AutoCloseable register(Function<AbstractClientPlayer, Kind> reader) {
        Objects.requireNonNull(reader);
        READERS.add(reader);
        // The list allows duplicates; each close removes only one occurrence of the reader.
        return () -> READERS.remove(reader);
    }

    /**
     * @return {@link Kind#SPECIAL_ACTION} as soon as any reader reports it,
     *         otherwise {@link Kind#BASE_MOVEMENT} if any reader reports that,
     *         otherwise {@link Kind#UNSPECIFIED}. Readers are isolated: one
     *         that throws (including a linkage error to code that is absent
     *         in this environment) is skipped instead of failing the query.
     */
    public static Kind query(AbstractClientPlayer player) {
        Kind result = Kind.UNSPECIFIED;
        for (Function<AbstractClientPlayer, Kind> reader : READERS) {
            Kind answer;
            try {
                answer = reader.apply(player);
            } catch (RuntimeException | LinkageError unavailable) {
                // A failing reader counts as having no opinion.
                continue;
            }
            // Short-circuits, so later readers are not consulted once one claims a special action.
            if (answer == Kind.SPECIAL_ACTION) {
                return answer;
            }
            // A null or UNSPECIFIED answer leaves the result unchanged.
            if (answer == Kind.BASE_MOVEMENT) {
                result = answer;
            }
        }
        return result;
    }
}

/*
 * Reports whether a player has any active animation on the optional spell mod's three animation
 * channels. It uses reflection only, so that mod is never a hard dependency. find() runs once at
 * class initialization and chooses between two API layouts. In one, each channel wraps an
 * animation in a base field whose isActive comes from the player-animation library's interface. In
 * the other, the channel type declares isActive itself. If neither layout matches, ACCESS is null.
 * Channel fields are resolved per concrete player class and cached in Access. The first reflective
 * failure during a query turns the bridge off for the session.
 */
package solletro.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Reflection-only bridge for Spell Engine's player animation channels.
 */
public final class SpellEngineCompat {

    private static final Access ACCESS = find();
    /**
     * Once set, this stays true: isAvailable() returns false and every later query answers false
     * without any reflection.
     */
    private static boolean failed;

    private SpellEngineCompat() {
    }

    public static boolean isAvailable() {
        return ACCESS != null && !failed;
    }

    public static boolean isAnimating(Object player) {
        if (player == null || !isAvailable()) {
            return false;
        }
        try {
            return ACCESS.active(player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Disabling after the first error keeps a broken API from throwing and logging again
            // on every call.
            failed = true;
            LoggerFactory.getLogger("punchy_moves")
                    .warn("Could not query Spell Engine animation channels; disabling optional compatibility",
                            error);
            return false;
        }
    }

    private static Access find() {
        try {
            Class<?> owner = Class.forName("net.spell_engine.client.animation.AnimatablePlayer");
            try {
                Class<?> sub = Class.forName("net.spell_engine.client.animation.AnimationSubStack");
                return new Access(owner, sub.getField("base"),
                        Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation").getMethod("isActive"));
            } catch (ClassNotFoundException modern) {
                Class<?> sub = Class.forName("net.spell_engine.client.animation.SpellAnimationStack");
                return new Access(owner, null, sub.getMethod("isActive"));
            }
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            LoggerFactory.getLogger("punchy_moves")
                    .warn("Unsupported optional Spell Engine animation API", incompatible);
            return null;
        }
    }

    static final class Access {
        private final Class<?> owner;
        private final Field base;
        private final Method active;
        /**
         * Keyed by the player's runtime class, so the superclass walk in resolve() runs only once
         * per class.
         */
        private final Map<Class<?>, Field[]> fields = new HashMap<>();

        Access(Class<?> owner, Field base, Method active) {
            this.owner = owner;
            this.base = base;
            this.active = active;
        }

        boolean active(Object player) throws ReflectiveOperationException {
            // A player that is not an instance of the owner type answers false and is never added
            // to the cache.
            if (!owner.isInstance(player)) {
                return false;
            }
            Field[] channels = this.fields.get(player.getClass());
            if (channels == null) {
                // If any of the three names cannot be resolved, NoSuchFieldException reaches
                // isAnimating(), which then disables compatibility.
                channels = new Field[] {
                        resolve(player, "miscAnimation"),
                        resolve(player, "castingAnimation"),
                        resolve(player, "releaseAnimation")
                };
                this.fields.put(player.getClass(), channels);
            }
            for (Field field : channels) {
                Object layer = field.get(player);
                // In the base layout, the channel object is unwrapped to its base animation before
                // isActive is asked. A null channel or a null base is skipped.
                if (layer != null && this.base != null) {
                    layer = this.base.get(layer);
                }
                // Boolean.TRUE.equals treats a null result as inactive.
                if (layer != null && Boolean.TRUE.equals(this.active.invoke(layer))) {
                    return true;
                }
            }
            return false;
        }

        private Field resolve(Object player, String name) throws NoSuchFieldException {
            // Walks up from the runtime class because getDeclaredField only sees fields that one
            // class declares itself, private ones included.
            for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field f = type.getDeclaredField(name);
                    // The field's type must accept the class that declares base, or, in the other
                    // layout, the class that declares isActive. A field with the same name but
                    // another type is passed over and the walk continues upward.
                    Class<?> expected = this.base == null ? this.active.getDeclaringClass() : this.base.getDeclaringClass();
                    if (expected.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        return f;
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
            throw new NoSuchFieldException("Spell Engine " + name);
        }
    }
}

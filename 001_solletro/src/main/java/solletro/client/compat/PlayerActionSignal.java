/*
 * Reports whether a player is in an explicit action such as an emote, using probes resolved once
 * at class load. Each probe pairs an interface with a no-argument boolean method. active returns
 * true as soon as any probe whose interface the player implements answers true.
 */
package solletro.client.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Detects explicit actions without assuming every mod implements every emote interface. */
public final class PlayerActionSignal {
	interface Types {
		Class<?> resolve(String className) throws ClassNotFoundException;
	}

	record Probe(Class<?> target, Method playing) {
	}

	private static final List<Probe> PROBES = discover(Class::forName);

	private PlayerActionSignal() {
	}

	static List<Probe> discover(Types types) {
		List<Probe> found = new ArrayList<>();
		// Each row holds an interface name and the method that reports an action in progress.
		String[][] contracts = {
				{"io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity", "isPlayingEmote"},
				{"io.github.kosmx.emotes.main.mixinFunctions.IPlayerEntity", "isPlayingEmote"},
				{"gg.essential.mixins.impl.client.entity.AbstractClientPlayerExt", "isPoseModified"}
		};
		for (String[] contract : contracts) {
			try {
				Class<?> target = types.resolve(contract[0]);
				Method playing = target.getMethod(contract[1]);
				// Only a primitive boolean return is accepted; a same-named method with another
				// return type is skipped.
				if (playing.getReturnType() == boolean.class) {
					found.add(new Probe(target, playing));
				}
			} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
				// Missing optional mods or changed APIs are skipped.
			}
		}
		return List.copyOf(found);
	}

	public static boolean active(Object player) {
		return active(PROBES, player);
	}

	static boolean active(List<Probe> probes, Object player) {
		for (Probe probe : probes) {
			// A null player fails every isInstance check, so the result is false.
			if (!probe.target.isInstance(player)) {
				continue;
			}
			try {
				// Only Boolean.TRUE counts; any other result moves on to the next probe.
				if (Boolean.TRUE.equals(probe.playing.invoke(player))) {
					return true;
				}
			} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
				// A failing probe does not stop the remaining ones.
			}
		}
		return false;
	}
}

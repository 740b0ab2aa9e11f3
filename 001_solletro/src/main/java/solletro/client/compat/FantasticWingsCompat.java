/*
 * Tells whether a player is currently in Fantastic Wings flight, resolving the mod's classes by
 * name once. find probes two package roots and two storage backends. bind then turns the chosen
 * registry field and flight class into an Access that holds a reader and the flying-amount method.
 * isFlying calls Access.active on each query, and the first error turns the bridge off for the
 * rest of the session.
 */
package solletro.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

/** Version-tolerant, read-only bridge that never references optional Fantastic Wings types directly. */
public final class FantasticWingsCompat {
	private static final Access ACCESS = find();
	private static boolean failed;

	private FantasticWingsCompat() {
	}

	public static boolean isFlying(Object player, float partialTick) {
		if (player == null || ACCESS == null || failed) {
			return false;
		}
		try {
			return ACCESS.active(player, partialTick);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
			failed = true;
			LoggerFactory.getLogger("punchy_moves")
					.warn("Could not query Fantastic Wings flight; disabling optional compatibility", error);
			return false;
		}
	}

	private static Access find() {
		try {
			String root = "fuzs.fantasticwings.common";
			Class<?> registry;
			try {
				// The newer root is tried first and a miss falls back to the older one. A miss
				// there reaches the outer catch and is treated as the mod being absent.
				registry = Class.forName(root + ".init.ModRegistry");
			} catch (ClassNotFoundException olderPackage) {
				root = "fuzs.fantasticwings";
				registry = Class.forName(root + ".init.ModRegistry");
			}
			boolean capability;
			try {
				// If the attachment-type field exists, the attachment backend is used; if it is
				// absent, the capability backend is used.
				registry.getField("FLIGHT_ATTACHMENT_TYPE");
				capability = false;
			} catch (NoSuchFieldException olderBackend) {
				capability = true;
			}
			Class<?> flight = Class.forName(root + ".flight." + (capability ? "FlightCapability" : "Flight"));
			return bind(registry, flight, capability);
		} catch (ClassNotFoundException absent) {
			// A missing class means the mod is not installed, so nothing is logged.
			return null;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
			LoggerFactory.getLogger("punchy_moves")
					.warn("Unsupported optional Fantastic Wings flight API", incompatible);
			return null;
		}
	}

	static Access bind(Class<?> registry, Class<?> flight, boolean capability) throws ReflectiveOperationException {
		Field field = registry.getField(capability ? "FLIGHT_CAPABILITY" : "FLIGHT_ATTACHMENT_TYPE");
		// The capability backend has no fallback. The attachment backend passes Flight.VOID as the
		// default for players without data.
		return new Access(field.get(null), capability ? null : flight.getField("VOID").get(null),
				capability ? field.getType().getMethod("get", Object.class)
						: field.getType().getMethod("getOrDefault", Object.class, Object.class),
				flight.getMethod("getFlyingAmount", float.class));
	}

	record Access(Object attachment, Object fallback, Method read, Method amount) {
		boolean active(Object player, float partialTick) throws ReflectiveOperationException {
			// The reader's parameter count tells the backends apart: one argument for the
			// capability get, two for getOrDefault.
			Object flight = read.getParameterCount() == 1
					? read.invoke(attachment, player)
					: read.invoke(attachment, player, fallback);
			if (flight == null) {
				return false;
			}
			float weight = ((Number) amount.invoke(flight, partialTick)).floatValue();
			// NaN, infinite, zero and negative amounts all count as not flying.
			return Float.isFinite(weight) && weight > 0.0F;
		}
	}
}

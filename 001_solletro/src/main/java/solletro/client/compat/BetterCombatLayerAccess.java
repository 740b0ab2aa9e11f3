/*
 * Finds by reflection how to reach Better Combat's attack animation layer on a player and whether
 * that layer is active. find tries the older animation library first. There the layer sits in the
 * public base field of Better Combat's attack sub-stack, which is read from the player's
 * attackAnimation field. It then tries two accessor interfaces of the newer library, which fetch
 * the layer by identifier. In every built instance exactly one of namedLayer and base is set, and
 * attacking chooses its path by which one it is.
 */
package solletro.client.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class BetterCombatLayerAccess {
	interface Classes {
		Class<?> load(String className) throws ClassNotFoundException;
	}

	private final Class<?> player;
	private final Method namedLayer;
	private final Method active;
	private final Field base;
	/**
	 * Keyed by concrete entity class and filled on first use, so the superclass walk runs once per
	 * class.
	 */
	private final Map<Class<?>, Field> attackFields = new HashMap<>();

	private BetterCombatLayerAccess(Class<?> player, Method namedLayer, Method active, Field base) {
		this.player = player;
		this.namedLayer = namedLayer;
		this.active = active;
		this.base = base;
	}

	static BetterCombatLayerAccess find(Classes classes, Class<?> identifier) throws ReflectiveOperationException {
		try {
			Class<?> player = classes.load("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
			Class<?> attack = classes.load("net.bettercombat.client.animation.AttackAnimationSubStack");
			Class<?> animation = classes.load("dev.kosmx.playerAnim.api.layered.IAnimation");
			Field base = attack.getField("base");
			// If base is not an animation type, the older layout is rejected and the newer
			// accessors are tried.
			if (animation.isAssignableFrom(base.getType())) {
				return new BetterCombatLayerAccess(player, null, animation.getMethod("isActive"), base);
			}
		} catch (ClassNotFoundException | NoSuchFieldException ignored) {
		}
		// Tried in order; the first interface that loads and has the named-layer method wins.
		for (String name : new String[] { "IAnimatedAvatar", "IAnimatedPlayer" }) {
			try {
				Class<?> player = classes.load("com.zigythebird.playeranim.accessors." + name);
				Class<?> animation = classes
						.load("com.zigythebird.playeranimcore.animation.layered.IAnimation");
				return new BetterCombatLayerAccess(
						player,
						player.getMethod("playerAnimLib$getAnimation", identifier),
						animation.getMethod("isActive"),
						null);
			} catch (ClassNotFoundException | NoSuchMethodException ignored) {
			}
		}
		// Null when neither layout matches. In the older layout a missing isActive is not caught
		// here and propagates to the caller.
		return null;
	}

	boolean attacking(Object entity, Object attackId) throws ReflectiveOperationException {
		if (entity == null || !player.isInstance(entity)) {
			return false;
		}
		Object layer;
		if (namedLayer != null) {
			layer = namedLayer.invoke(entity, attackId);
		} else {
			Field field = attackFields.get(entity.getClass());
			if (field == null) {
				// Walks up from the runtime class because the field may be declared on a
				// superclass. Only a field whose type fits the sub-stack that declares base is
				// accepted.
				for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
					try {
						Field candidate = type.getDeclaredField("attackAnimation");
						if (base.getDeclaringClass().isAssignableFrom(candidate.getType())) {
							candidate.setAccessible(true);
							field = candidate;
							break;
						}
					} catch (NoSuchFieldException ignored) {
					}
				}
				if (field == null) {
					// Nothing is cached on this path, so the search repeats on the next call, and
					// the caller disables the bridge.
					throw new NoSuchFieldException("Better Combat attackAnimation");
				}
				attackFields.put(entity.getClass(), field);
			}
			Object attack = field.get(entity);
			layer = attack == null ? null : base.get(attack);
		}
		// A null or non-Boolean result from isActive counts as inactive.
		return layer != null && Boolean.TRUE.equals(active.invoke(layer));
	}
}

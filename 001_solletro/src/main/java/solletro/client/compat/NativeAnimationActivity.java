/*
 * Builds once a list of accessors for every supported animation-manager interface that loads. Each
 * accessor pairs the interface, its manager getter, the manager's isActive method and an optional
 * bone-ownership probe. active walks the list for a player and returns at the first manager that
 * is active. The locomotion variant also requires the probe to report the torso and both legs as
 * transformed. Ownership is inferred by sampling a bone's transform from known inputs and checking
 * whether the output moved. Reflective failures are swallowed, so a broken accessor simply drops
 * out.
 */
package solletro.client.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Detects active player-animator animations, and whether they drive the torso and both legs,
 * across PlayerAnimator and PlayerAnimLib.
 */
public final class NativeAnimationActivity {
	interface Classes {
		Class<?> load(String className) throws ClassNotFoundException;
	}

	/**
	 * Answers whether the given manager's animation changes the named bone.
	 */
	interface Ownership {
		boolean owns(Object manager, String bone) throws ReflectiveOperationException;
	}

	/**
	 * owner is the player-side interface that is checked with isInstance before any reflective
	 * call on that player.
	 */
	record Access(Class<?> owner, Method manager, Method active, Ownership ownership) {
	}

	private static final List<Access> ACCESS = find(Class::forName);

	private NativeAnimationActivity() {
	}

	static List<Access> find(Classes classes) {
		ArrayList<Access> result = new ArrayList<>();
		// Each row holds an interface name and its no-argument manager getter; both newer-library
		// rows use the same getter name.
		String[][] candidates = {
				{"dev.kosmx.playerAnim.impl.IAnimatedPlayer", "playerAnimator_getAnimation"},
				{"com.zigythebird.playeranim.accessors.IAnimatedAvatar", "playerAnimLib$getAnimManager"},
				{"com.zigythebird.playeranim.accessors.IAnimatedPlayer", "playerAnimLib$getAnimManager"}
		};
		for (String[] candidate : candidates) {
			try {
				Class<?> owner = classes.load(candidate[0]);
				Method manager = owner.getMethod(candidate[1]);
				Ownership ownership = null;
				try {
					// The package prefix picks the probe style: the older library samples through
					// vectors, the newer one through a bone object.
					ownership = candidate[0].startsWith("dev.kosmx")
							? kosmx(classes, manager.getReturnType())
							: pal(classes, manager.getReturnType());
				} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
					// Without ownership probes, locomotion control is never reported for this accessor.
				}
				// isActive is required, and a candidate without it is dropped entirely, whereas
				// the ownership probe is optional.
				result.add(new Access(owner, manager, manager.getReturnType().getMethod("isActive"), ownership));
			} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
				// An incompatible candidate is skipped so the remaining ones are still probed.
			}
		}
		return List.copyOf(result);
	}

	public static boolean active(Object player) {
		return active(ACCESS, player, false);
	}

	/** True only when an active animation drives the player's torso plus both legs. */
	public static boolean controlsLocomotion(Object player) {
		return active(ACCESS, player, true);
	}

	/**
	 * Package-private so the accessor list can be supplied directly. With locomotion false, any
	 * active manager is enough.
	 */
	static boolean active(List<Access> accessors, Object player, boolean locomotion) {
		if (player == null) {
			return false;
		}
		for (Access access : accessors) {
			if (!access.owner.isInstance(player)) {
				continue;
			}
			try {
				Object manager = access.manager.invoke(player);
				if (manager == null || !Boolean.TRUE.equals(access.active.invoke(manager))) {
					continue;
				}
				if (!locomotion) {
					return true;
				}
				Ownership ownership = access.ownership;
				// Each group accepts any of its spellings. For example, a manager moving body,
				// left_leg and rightLeg passes, while one moving only torso and leftLeg fails.
				if (ownership != null
						&& (ownership.owns(manager, "torso") || ownership.owns(manager, "body") || ownership.owns(manager, "root"))
						&& (ownership.owns(manager, "leftLeg") || ownership.owns(manager, "left_leg"))
						&& (ownership.owns(manager, "rightLeg") || ownership.owns(manager, "right_leg"))) {
					return true;
				}
			} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
				// A failing accessor is skipped; the remaining ones are still checked.
			}
		}
		return false;
	}

	private static Ownership kosmx(Classes classes, Class<?> manager)
				throws ReflectiveOperationException {
			// Throws if the vector type, the transform-type enum or the sampler is absent, which
			// leaves the accessor without a probe.
			Class<?> vector = classes.load("dev.kosmx.playerAnim.core.util.Vec3f");
			Class<?> kind = classes.load("dev.kosmx.playerAnim.api.TransformType");
			Constructor<?> create = vector.getConstructor(float.class, float.class, float.class);
			Method sample = manager.getMethod("get3DTransform", String.class, kind, vector);
			Method[] axes = {vector.getMethod("getX"), vector.getMethod("getY"), vector.getMethod("getZ")};
			ArrayList<Object> kinds = new ArrayList<>();
			for (Object value : kind.getEnumConstants()) {
				String name = ((Enum<?>) value).name();
				// Only these three channels are sampled and other constants are ignored; finding
				// none of them is an error.
				if (name.equals("ROTATION") || name.equals("POSITION") || name.equals("SCALE")) {
					kinds.add(value);
				}
			}
			if (kinds.isEmpty()) {
				throw new NoSuchMethodException("No supported native transform channels");
			}
			return (animation, bone) -> {
				for (Object channel : kinds) {
					// Scale's identity value is 1, while rotation and position start from 0.
					float initial = ((Enum<?>) channel).name().equals("SCALE") ? 1F : 0F;
					// The identity input alone misses an animation that outputs exactly the
					// identity value. The second, different input catches that case, because the
					// output then differs from that input.
					float[][] inputs = {{initial, initial, initial}, {0.731F, -0.419F, 1.217F}};
					for (float[] input : inputs) {
						Object result = sample.invoke(animation, bone, channel,
								create.newInstance(input[0], input[1], input[2]));
						for (int axis = 0; axis < 3; axis++) {
							// Any axis of any channel that moves away from its input marks the
							// bone as owned. A NaN or infinite output does not count.
							if (different(((Number) axes[axis].invoke(result)).floatValue(), input[axis])) {
								return true;
							}
						}
					}
				}
				return false;
			};
		}

		/** PlayerAnimLib writes the transform into the probe bone's channels in place. */
		private static Ownership pal(Classes classes, Class<?> manager)
				throws ReflectiveOperationException {
			Class<?> bone = classes.load("com.zigythebird.playeranimcore.bones.PlayerAnimBone");
			Constructor<?> create = bone.getConstructor(String.class);
			Method sample = manager.getMethod("get3DTransform", bone);
			Field[] channels = {
					bone.getField("position"),
					bone.getField("rotation"),
					bone.getField("scale")
			};
			return (animation, name) -> {
				// The first pass keeps the new bone's own defaults and the second overwrites them
				// with fixed values, for the same reason as the two inputs in kosmx.
				for (boolean sentinel : new boolean[]{false, true}) {
					Object probe = create.newInstance(name);
					Vector3f[] before = new Vector3f[channels.length];
					for (int index = 0; index < channels.length; index++) {
						Vector3f value = (Vector3f) channels[index].get(probe);
						if (sentinel) {
							value.set(0.731F, -0.419F, 1.217F);
						}
						// Copied because the sampler changes these same vector objects in place.
						before[index] = new Vector3f(value);
					}
					sample.invoke(animation, probe);
					for (int index = 0; index < channels.length; index++) {
						Vector3f value = (Vector3f) channels[index].get(probe);
						if (different(value.x, before[index].x)
								|| different(value.y, before[index].y)
								|| different(value.z, before[index].z)) {
							return true;
						}
					}
				}
				return false;
			};
		}

	private static boolean different(float value, float reference) {
		// The 1e-5 tolerance absorbs float rounding: 0.731 returned as 0.7310001 is unchanged,
		// while 0.75 counts as different.
		return Float.isFinite(value) && Math.abs(value - reference) > 1e-5F;
	}
}

/*
 * Tracks whether the player is in a ParCool action sequence that should drive the pose. A Reader
 * is discovered once per class load. read reduces the animator and action state to a State, and
 * update folds successive States into a latched boolean. actionSequence persists between calls, so
 * update's answer depends on the earlier States each instance was given.
 */
package solletro.client.compat;

import java.lang.reflect.Method;

/**
 * Reads ParCool's animator state by reflection. Incompatible or absent APIs report inactive.
 */
public final class PoseDriverActivity {
	/**
	 * running is false when the animator is missing or idle, visiblePose means a current
	 * transformation exists, and action means an action is under way.
	 */
	record State(boolean running, boolean visiblePose, boolean action) {
	}

	interface Reader {
		boolean supports(Object player);

		State read(Object player) throws ReflectiveOperationException;
	}

	private static final Reader DISCOVERED = discover();
	private final Reader reader;
	/**
	 * Kept across update calls; it stays true while the pose remains visible after action turns
	 * false, unless default flight is reported.
	 */
	private boolean actionSequence;

	public PoseDriverActivity() {
		this(DISCOVERED);
	}

	/**
	 * Accepts any Reader, including null, which makes available always false.
	 */
	PoseDriverActivity(Reader reader) {
		this.reader = reader;
	}

	/** True when the player implements ParCool's animator and parkourability interfaces. */
	public boolean available(Object player) {
		return reader != null && reader.supports(player);
	}

	/**
	 * Latches while an action runs with a visible pose; an idle animator, a missing pose, or
	 * default flight without an action releases it.
	 */
	public boolean update(Object player, boolean defaultFlight) {
		if (!available(player)) {
			actionSequence = false;
			return false;
		}
		try {
			State state = reader.read(player);
			// Trace: running, visible and action gives true. Next, running and visible with no
			// action and no default flight keeps true. Then default flight gives false.
			if (!state.running || !state.visiblePose) {
				actionSequence = false;
			} else if (state.action) {
				actionSequence = true;
			} else if (defaultFlight) {
				actionSequence = false;
			}
			return actionSequence;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
			actionSequence = false;
			return false;
		}
	}

	private static Reader discover() {
		try {
			Class<?> animated = Class.forName("com.alrex.parcool.client.animation.system.IPlayerAnimatorHolder");
			Class<?> capable = Class.forName("com.alrex.parcool.common.IParkourabilityHolder");
			Class<?> continuous = Class.forName("com.alrex.parcool.api.action.ContinuableAction");
			Class<?> action = Class.forName("com.alrex.parcool.api.action.Action");
			Method animator = animated.getMethod("getParCoolPlayerAnimator");
			Method idle = animator.getReturnType().getMethod("isIdle");
			Method pose = animator.getReturnType().getMethod("getCurrentTransformation");
			Method abilities = capable.getMethod("getParkourability");
			Method actions = abilities.getReturnType().getMethod("getActions");
			Method working = continuous.getMethod("isDoing");
			Method elapsed = action.getMethod("getTickSinceStarted");
			return new Reader() {
				@Override
				public boolean supports(Object player) {
					return animated.isInstance(player) && capable.isInstance(player);
				}

				@Override
				public State read(Object player) throws ReflectiveOperationException {
					Object driver = animator.invoke(player);
					// An absent or idle animator reports all false without reading actions.
					if (driver == null || Boolean.TRUE.equals(idle.invoke(driver))) {
						return new State(false, false, false);
					}
					boolean active = false;
					Object owner = abilities.invoke(player);
					if (owner != null && actions.invoke(owner) instanceof Iterable<?> entries) {
						for (Object item : entries) {
							// A continuable action counts while isDoing is true.
							if (continuous.isInstance(item)
									&& Boolean.TRUE.equals(working.invoke(item))) {
								active = true;
								break;
							}
							if (action.isInstance(item)) {
								// Other actions, and continuable ones not in progress, count only
								// at age 0 or 1; for example, age 2 is ignored.
								int age = ((Number) elapsed.invoke(item)).intValue();
								if (age >= 0 && age <= 1) {
									active = true;
									break;
								}
							}
						}
					}
					return new State(true, pose.invoke(driver) != null, active);
				}
			};
		} catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
			// Any missing class or method leaves the reader null, so every instance reports
			// unavailable.
			return null;
		}
	}
}

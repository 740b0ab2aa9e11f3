/*
 * Decides each tick whether an external source drives locomotion. A true observation counts for
 * its own tick and the next one, so a single missed signal keeps control.
 */
package solletro.client.animation;

/** Tolerates a one-tick gap in external locomotion control so the base walk cycle does not show through. */
public final class ExternalLocomotionControl {
    private int observedAt = Integer.MIN_VALUE;
    private boolean observed;
    private boolean active;

    public void observe(boolean controlsLocomotion, int tick) {
        observed = controlsLocomotion;
        observedAt = tick;
    }

    public boolean update(boolean controlsLocomotionThisTick, int tick, boolean clientOverride) {
        return update(controlsLocomotionThisTick, tick, clientOverride, false, false);
    }

    public boolean update(boolean controlsLocomotionThisTick, int tick, boolean clientOverride,
                          boolean coveredByBaseDuringAction, boolean actionExpressesLocomotion) {
        // Example: observe(true, 10) keeps update(false, 11, …) active, but update(false, 12, …)
        // is inactive. A client override always disables it, and base coverage during an action
        // disables it unless the action expresses locomotion.
        active = !clientOverride && (!coveredByBaseDuringAction || actionExpressesLocomotion)
                && (controlsLocomotionThisTick || observed && tick >= observedAt && tick - observedAt <= 1);
        return active;
    }

    public boolean active() {
        return active;
    }
}

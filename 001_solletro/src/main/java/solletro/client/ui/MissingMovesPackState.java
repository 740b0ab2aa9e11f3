/*
 * Tracks, for each resource reload, whether a missing moves pack should raise its warning. A
 * warning becomes pending only after loaded reported no animations, and consume hands each pending
 * warning out once.
 */
package solletro.client.ui;

public final class MissingMovesPackState {
    private boolean ready;
    private boolean missing;
    private boolean pending;
    private boolean inputHeld;

    public void beginReload() {
        ready = false;
        pending = false;
    }

    public void loaded(final boolean hasAnimations) {
        ready = true;
        missing = !hasAnimations;
        pending = false;
    }

    public void action() {
        if (ready && missing) {
            pending = true;
        }
    }

    public void input(final boolean held) {
        // Edge-triggered: only a press after a release counts, so a key held across ticks fires
        // once.
        if (held && !inputHeld) {
            action();
        }
        inputHeld = held;
    }

    public void interrupted() {
        pending = false;
        // Marks input as held so that a key still down when the screen closes is not taken as a
        // new press.
        inputHeld = true;
    }

    public void discardAction() {
        pending = false;
        inputHeld = false;
    }

    public boolean consume() {
        if (!ready || !missing || !pending) {
            return false;
        }
        pending = false;
        inputHeld = true;
        return true;
    }
}

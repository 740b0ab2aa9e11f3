package solletro.client.animation;

/**
 * Keeps the flight pose while still airborne after flight ends, until landing, a missing fall
 * pose or a special action ends it.
 */
public final class FlightPoseContinuity {
    private boolean continuing;

    public boolean update(boolean flightSignal, boolean airborne, boolean flightPoseAvailable,
                          boolean fallPoseAvailable, boolean jumpPoseAvailable) {
        if (flightSignal) {
            continuing = flightPoseAvailable;
            return flightPoseAvailable;
        }
        // Once cleared, continuation stays off until the flight signal returns.
        if (!airborne || !fallPoseAvailable || jumpPoseAvailable) continuing = false;
        return continuing;
    }
}

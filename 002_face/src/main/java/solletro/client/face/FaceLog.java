package solletro.client.face;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where the face pack reports what it could not take, one line at a time.
 */
public final class FaceLog {
    /**
     * Named for the pack loader, so logging settings for that name cover these lines.
     */
    static final Logger LOGGER = LoggerFactory.getLogger("solletro.client.face.FacePackLoader");

    private FaceLog() {}

    public static void warn(String problem) {
        LOGGER.warn("Face: {}", problem);
    }
}

package solletro.client.face.api;

import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * What the host mod supplies per player: movement and event signals, the playing animation's
 * face, face-bone overrides and the avatar's alpha.
 */
public interface FaceHost {

    /** The player's current signals. */
    FaceSignals signals(AbstractClientPlayer player);

    /** The face named by the host's playing animation, or null. */
    String emoteFace(AbstractClientPlayer player);

    /** Face-bone overrides from the host's animation for this frame. */
    Map<String, float[]> faceBones(AbstractClientPlayer player);

    /** The avatar's render alpha. */
    float avatarAlpha(AbstractClientPlayer player);
}

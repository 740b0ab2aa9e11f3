package solletro.client.face;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import solletro.client.face.api.FaceHost;
import solletro.client.face.api.FacePose;
import solletro.client.face.api.FacePoses;
import solletro.client.face.api.Faces;

/**
 * The engine's side of the hooks a host mod provides - a player's face pose and how visible an
 * avatar is. With no host registered, a body has no pose and is fully drawn.
 */
public final class FaceStates {

    private FaceStates() {
    }

    /** The pose the host gives this player, or null when there is no player or no posing host. */
    public static FacePose pose(AbstractClientPlayer player, PlayerModel<?> model, float partial) {
        // A host that does not implement FacePoses gives no pose.
        return player != null && Faces.host() instanceof FacePoses poses
                ? poses.pose(player, model, partial) : null;
    }

    /** Whether {@code player} is the local player. */
    public static boolean own(AbstractClientPlayer player) {
        // Identity check against the client's own player instance.
        return player != null && player == Minecraft.getInstance().player;
    }

    /** Whether the face is read with the hat layer, as set for the skin's key. */
    static boolean withHat(boolean hatShown, ResourceLocation texture) {
        return FaceSettings.withHat(hatShown, FaceMarks.key(texture));
    }

    /** How opaque an avatar is drawn, as the host says; 1 without a host or player. */
    static float avatarAlpha(AbstractClientPlayer player) {
        FaceHost host = Faces.host();
        // Full opacity unless both a host and a player are present.
        return host != null && player != null ? host.avatarAlpha(player) : 1.0f;
    }
}

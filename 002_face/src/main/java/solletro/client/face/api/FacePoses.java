package solletro.client.face.api;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;

/** Captures a player's animation state for face rendering. */
public interface FacePoses {

    /** The player's animation state for this frame, or null. */
    FacePose pose(AbstractClientPlayer player, PlayerModel<?> model, float partialTick);
}

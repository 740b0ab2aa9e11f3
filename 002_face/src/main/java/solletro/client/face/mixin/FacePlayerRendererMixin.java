/*
 * Overrides the result of PlayerRenderer.getTextureLocation. When faces are enabled and FaceStates
 * gives a pose for this frame, the vanilla location is replaced with the one FaceGlints.texture
 * builds from four things: the pose, that location, whether the hat layer is visible, and whether
 * the player is one's own. In every other case the vanilla texture stands.
 */
package solletro.client.face.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import solletro.client.face.FaceGlints;
import solletro.client.face.FaceSettings;
import solletro.client.face.FaceStates;
import solletro.client.face.api.FacePose;

/** Swaps the player's skin texture for the one {@link FaceGlints} provides while faces are enabled. */
@Mixin(PlayerRenderer.class)
public abstract class FacePlayerRendererMixin {

    /**
     * Injecting at RETURN with cancellable lets getReturnValue read the vanilla location and
     * setReturnValue replace it.
     */
    @Inject(method = "getTextureLocation(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"),
            cancellable = true)
    private void punchyexpressions$wearSkinWithoutFaceGlints(AbstractClientPlayer player,
                                                             CallbackInfoReturnable<ResourceLocation> cir) {
        if (!FaceSettings.faces()) {
            return;
        }

        // Casting through Object lets the mixin treat itself as the PlayerRenderer it is applied
        // to. The model is narrowed to the player type that FaceStates.pose expects.
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) (Object) ((PlayerRenderer) (Object) this).getModel();
        FacePose state = FaceStates.pose(player, model,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
        // Without a pose there is nothing to base the texture on, so the vanilla location is kept.
        if (state == null) {
            return;
        }
        // wear the skin with the face glints taken out
        cir.setReturnValue(FaceGlints.texture(state, cir.getReturnValue(), model.hat.visible, FaceStates.own(player)));
    }
}

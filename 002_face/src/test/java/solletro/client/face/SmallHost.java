/*
 * Test host that joins the face API the way an outside mod would: register creates one and passes
 * it to Faces.host, and tests then change its public alpha and skin fields between frames to
 * change what it reports. It gives no signals, no emote face and no face bones. Its pose is a
 * dynamic proxy that answers each call from the player at that moment, so the pose follows the
 * player without storing any state.
 */
package solletro.client.face;

import java.lang.reflect.Proxy;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import solletro.client.face.api.FaceHost;
import solletro.client.face.api.FacePose;
import solletro.client.face.api.FacePoses;
import solletro.client.face.api.FaceSignals;
import solletro.client.face.api.Faces;

/** A small host mod, registered through {@link Faces#host} as another mod does: poses each player from its own state. */
public final class SmallHost implements FaceHost, FacePoses {
	/**
	 * Returned for every player by avatarAlpha; 1 means fully opaque.
	 */
	public float alpha = 1f;
	/** The skin the pose names, or null for the player's own. */
	public ResourceLocation skin;

	public static SmallHost register() {
		SmallHost host = new SmallHost();
		Faces.host(host);
		return host;
	}

	@Override
	public FaceSignals signals(AbstractClientPlayer player) {
		return null;
	}

	@Override
	public String emoteFace(AbstractClientPlayer player) {
		return null;
	}

	@Override
	public Map<String, float[]> faceBones(AbstractClientPlayer player) {
		return Map.of();
	}

	@Override
	public float avatarAlpha(AbstractClientPlayer player) {
		return alpha;
	}

	@Override
	public FacePose pose(AbstractClientPlayer player, PlayerModel<?> model, float partial) {
		// FacePose methods are answered by name on every call; any method not named below gives
		// false, 0f or null, chosen by its return type.
		return (FacePose) Proxy.newProxyInstance(FacePose.class.getClassLoader(), new Class<?>[] {FacePose.class},
			(proxy, method, args) -> switch (method.getName()) {
				case "id" -> player.getId();
				// Adds the partial tick, so a player at tickCount 20 rendered at partial 0.5
				// reports 20.5.
				case "ageInTicks" -> player.tickCount + partial;
				case "hasRedOverlay" -> player.hurtTime > 0;
				case "isInvisible" -> player.isInvisible();
				case "mainArm" -> HumanoidArm.RIGHT;
				case "useItemHand" -> InteractionHand.MAIN_HAND;
				case "rightArmPose", "leftArmPose" -> HumanoidModel.ArmPose.EMPTY;
				case "rightHandItemStack", "leftHandItemStack" -> ItemStack.EMPTY;
				// The field is read on each call, so a skin set between frames shows on the next
				// frame.
				case "skinTexture" -> skin != null ? skin : player.getSkin().texture();
				default -> method.getReturnType() == boolean.class ? (Object) false
					: method.getReturnType() == float.class ? (Object) 0f : null;
			});
	}
}

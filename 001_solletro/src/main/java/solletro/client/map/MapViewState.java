/*
 * Decides, for each client player, whether the held filled-map view is on. It applies pitch
 * hysteresis and keeps the result in a shared per-player map. update recomputes and stores the
 * state, and isActive only reads what the last update stored. Any disqualifying condition drops
 * the player's entry, so the next entry needs the full enter threshold again.
 */
package solletro.client.map;

import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import solletro.client.camera.ShoulderCameraController;
import solletro.client.camera.ShoulderCameraSettings;
import solletro.client.compat.TweakerooCompat;

public final class MapViewState {
	private static final Map<AbstractClientPlayer, Boolean> ACTIVE = TweakerooCompat.playerStates();

	private MapViewState() {}

	public static boolean update(AbstractClientPlayer player, float enterPitch, float exitPitch) {
		if (player == null || !ShoulderCameraSettings.mapCamera() || heldMapHand(player) == null
			|| player.isFallFlying() || player.isSwimming() || player.onClimbable() || player.isPassenger()) {
			if (player != null) {
				ACTIVE.remove(player);
			}
			return false;
		}
		// Both limits are clamped to -90..90, and exit is capped at enter. With enterPitch 40 and
		// exitPitch 50, exit becomes 40, so the band can never invert.
		float enter = Math.max(-90.0F, Math.min(90.0F, enterPitch));
		float exit = Math.max(-90.0F, Math.min(enter, exitPitch));
		float pitch = viewPitch(player);
		boolean wasActive = ACTIVE.getOrDefault(player, false);
		// Hysteresis: with enter 40 and exit 30, an inactive player turns on at pitch 40 and then
		// stays on until pitch drops below 30.
		boolean active = wasActive ? pitch >= exit : pitch >= enter;
		if (active) {
			ACTIVE.put(player, true);
		} else {
			ACTIVE.remove(player);
		}
		return active;
	}

	public static boolean isActive(AbstractClientPlayer player) {
		return player != null && ACTIVE.getOrDefault(player, false);
	}

	public static InteractionHand heldMapHand(AbstractClientPlayer player) {
		if (player == null) {
			return null;
		}
		// The main hand wins when both hands hold a filled map.
		if (isFilledMap(player.getMainHandItem())) {
			return InteractionHand.MAIN_HAND;
		}
		if (isFilledMap(player.getOffhandItem())) {
			return InteractionHand.OFF_HAND;
		}
		return null;
	}

	public static boolean isFilledMap(ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.is(Items.FILLED_MAP);
	}

	private static float viewPitch(AbstractClientPlayer player) {
		// While the free camera is on, its pitch drives the decision instead of the player's own
		// rotation.
		return ShoulderCameraController.isFreeCameraActive() ? ShoulderCameraController.freeCameraPitch() : player.getXRot();
	}

	public static void clear() {
		ACTIVE.clear();
	}
}

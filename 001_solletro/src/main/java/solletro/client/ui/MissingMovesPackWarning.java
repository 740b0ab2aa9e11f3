/*
 * Connects game state to one shared MissingMovesPackState. Reload hooks call beginReload and then
 * loaded, tick feeds it the movement and action keys, and showForAction lets a caller trigger it
 * directly. The warning opens only when a player and level exist, the camera is not first person
 * and no screen is open. An open screen or overlay marks input as interrupted, and losing
 * eligibility discards any pending action.
 */
package solletro.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

public final class MissingMovesPackWarning {
    private static final MissingMovesPackState STATE = new MissingMovesPackState();

    private MissingMovesPackWarning() {
    }

    public static void beginReload() {
        STATE.beginReload();
    }

    public static void loaded(final boolean hasAnimations) {
        STATE.loaded(hasAnimations);
    }

    public static void recordAction() {
        final Minecraft client = Minecraft.getInstance();
        if (eligible(client) && client.screen == null && client.getOverlay() == null) {
            STATE.action();
        }
    }

    public static boolean showForAction() {
        final Minecraft client = Minecraft.getInstance();
        if (eligible(client) && client.screen == null) {
            // recordAction also requires that no overlay is shown, so with an overlay up nothing
            // becomes pending and consume returns false.
            recordAction();
            if (STATE.consume()) {
                client.setScreen(new MissingMovesPackScreen());
                return true;
            }
        }
        return false;
    }

    private static boolean eligible(final Minecraft client) {
        return client != null && client.player != null && client.level != null
                && !client.options.getCameraType().isFirstPerson();
    }

    public static void tick(final Minecraft client) {
        if (!eligible(client)) {
            STATE.discardAction();
            return;
        }
        if (client.screen != null || client.getOverlay() != null) {
            STATE.interrupted();
            return;
        }
        final Options keys = client.options;
        // Any one of these nine keys counts as input; the state reacts only when the keys go from
        // none held to some held.
        STATE.input(keys.keyUp.isDown() || keys.keyDown.isDown() || keys.keyLeft.isDown()
                || keys.keyRight.isDown() || keys.keyJump.isDown() || keys.keyShift.isDown()
                || keys.keySprint.isDown() || keys.keyAttack.isDown() || keys.keyUse.isDown());
        if (STATE.consume()) {
            client.setScreen(new MissingMovesPackScreen());
        }
    }
}

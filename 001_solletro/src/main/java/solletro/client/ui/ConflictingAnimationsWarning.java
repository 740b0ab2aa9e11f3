/*
 * Checks on each call whether the player is in a world with no screen or overlay open, then
 * collects the conflicting projects present and opens the notice if any of them is new. Not Enough
 * Animations is detected by looking up its class file as a resource, and the Fresh Animations
 * player pack by scanning selected resource packs. The shared static state means each project is
 * announced at most once while this class stays loaded.
 */
package solletro.client.ui;

import java.util.EnumSet;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;

/** Opens the one-time NEA/FA warning when the player is in a world with no screen open. */
public final class ConflictingAnimationsWarning {
    private static final ConflictingAnimationsState STATE = new ConflictingAnimationsState();
    /**
     * Computed once at class initialisation; the resource lookup finds the class file without
     * loading the class.
     */
    private static final boolean NEA_INSTALLED = ConflictingAnimationsWarning.class.getClassLoader()
            .getResource("dev/tr7zw/notenoughanimations/NEAnimationsLoader.class") != null;

    private ConflictingAnimationsWarning() {
    }

    public static void tick(Minecraft client) {
        // Waits until the player is in a world and idle so the notice never replaces another
        // screen.
        if (client == null || client.player == null || client.level == null
                || client.screen != null || client.getOverlay() != null) {
            return;
        }

        EnumSet<ConflictingAnimationsState.Project> detected =
                EnumSet.noneOf(ConflictingAnimationsState.Project.class);
        if (NEA_INSTALLED) {
            detected.add(ConflictingAnimationsState.Project.NEA);
        }
        // Only selected packs are scanned; packs that are available but not enabled are ignored.
        for (Pack pack : client.getResourcePackRepository().getSelectedPacks()) {
            if (ConflictingAnimationsState.isFaPlayer(
                    pack.getId(), pack.getTitle().getString(), pack.getDescription().getString())) {
                detected.add(ConflictingAnimationsState.Project.FA_PLAYER);
            }
        }
        // consume both tests and records, and the screen receives the full detected set, including
        // projects acknowledged earlier.
        if (STATE.consume(detected)) {
            client.setScreen(new ConflictingAnimationsScreen(detected));
        }
    }
}

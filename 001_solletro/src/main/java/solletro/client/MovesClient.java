package solletro.client;

import net.minecraft.SharedConstants;
import net.minecraft.server.packs.resources.ResourceManager;

import solletro.client.render.RodRigs;
import solletro.client.update.UpdateNotification;

/** Client work shared by every loader adapter. */
public final class MovesClient {
    private MovesClient() {
    }

    public static void initialize() {
        ExpressionsBridge.initialize();
    }

    /** Also sets up the update notification for the installed version and loader. */
    public static void initialize(String installedVersion, String loader) {
        // Both overloads set up the Expressions bridge.
        initialize();
        // Passes the running game version alongside the installed mod version and the loader name.
        UpdateNotification.initialize(installedVersion, SharedConstants.getCurrentVersion().getId(), loader);
    }

    /** Reloads animations, then rod rigs, from the given resources. */
    public static void reload(ResourceManager resources) {
        PlayerAnimationEngine.reload(resources);
        RodRigs.reload(resources);
    }
}

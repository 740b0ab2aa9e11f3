package solletro.client.face;

import net.minecraft.server.packs.resources.ResourceManager;

/** The client entry point: loads the player's faces and registers the menu when one is present. */
public final class PunchyExpressions {
    public static final String MOD_ID = "punchy_expressions";
    /** The namespace the bundled faces load under. */
    public static final String NAMESPACE = "punchy_moves";

    private PunchyExpressions() {
    }

    public static void start() {
        FaceLibrary.playerTriggerLooks(FaceSettings::triggerLook);
        FaceLibrary.loadPlayer(FaceSettings.facesDir(), FacePackLoader::warn);
        // The face menu is registered only when the menu API is on the class path.
        try {
            // Passing false loads the class without running its static initialiser, so it is only
            // checked for presence.
            Class.forName("punchy.client.menu.api.PunchyMenus", false,
                    PunchyExpressions.class.getClassLoader());
            FaceMenu.register();
        } catch (ClassNotFoundException | LinkageError e) {
            // No menu mod: the faces work without a menu.
        }
    }

    /** On every resource reload: reloads the packs and forgets everything read off skins. */
    public static void reload(ResourceManager resources) {
        FacePackLoader.reload(resources);
        // Textures can reload under the same keys, so everything read off skins is dropped with
        // the packs.
        FaceSkins.clear();
        FaceObserver.clear();
    }
}

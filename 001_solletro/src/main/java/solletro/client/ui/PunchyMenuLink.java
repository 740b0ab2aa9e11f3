/*
 * Reaches the first-person menu only by reflection. Installation is judged by whether the class
 * loader finds punchy/Punchy.class as a resource, and opening calls a static open(Object, String)
 * on the menu API class by name. When that resource is absent, openFirstPersonMenu shows
 * MissingFirstPersonScreen instead.
 */
package solletro.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class PunchyMenuLink {
    private static final String MENUS = "punchy.client.menu.api.PunchyMenus";

    private PunchyMenuLink() {
    }

    public static boolean firstPersonInstalled() {
        return firstPersonInstalled(PunchyMenuLink.class.getClassLoader());
    }

    static boolean firstPersonInstalled(final ClassLoader loader) {
        return loader.getResource("punchy/Punchy.class") != null;
    }

    public static void openFirstPersonMenu() {
        if (firstPersonInstalled()) {
            open(null, "camera");
            return;
        }
        final Minecraft game = Minecraft.getInstance();
        game.setScreen(new MissingFirstPersonScreen());
    }

    /** @return true only if the installed menu API reported that it opened. */
    public static boolean open(final Screen parent, final String tab) {
        try {
            final Class<?> menus = Class.forName(MENUS);
            // The tab gets a punchy_moves: prefix. The null target requires a static method, and
            // an exception thrown inside that method arrives as InvocationTargetException and
            // yields false.
            final Object opened = menus.getMethod("open", Object.class, String.class)
                    .invoke(null, parent, "punchy_moves:" + tab);
            return Boolean.TRUE.equals(opened);
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}

// Stand-in for the Punchy Menus API: the registry of menu providers and the way into the menu.
package punchy.client.menu.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PunchyMenus {
    private static final Map<String, MenuProvider> PROVIDERS = new ConcurrentHashMap<>();
    private static volatile TabBuilder shown;

    private PunchyMenus() {
    }

    public static void register(MenuProvider provider) {
        PROVIDERS.put(provider.id(), provider);
    }

    public static List<MenuProvider> providers() {
        return List.copyOf(PROVIDERS.values());
    }

    /** Builds the menu: each provider adds its groups, tabs and rows. */
    public static MenuBuilder build() {
        MenuBuilder menu = new MenuBuilder();
        MenuContext context = new MenuContext();
        for (MenuProvider provider : PROVIDERS.values()) provider.contribute(menu, context);
        return menu;
    }

    /** Opens the menu on a tab addressed {@code group:tab}; false when no such tab is built. */
    public static boolean open(Object parent, String address) {
        TabBuilder tab = build().tab(address);
        if (tab == null) return false;
        shown = tab;
        return true;
    }

    /** The tab the menu was last opened on, or null. */
    public static TabBuilder shown() {
        return shown;
    }
}

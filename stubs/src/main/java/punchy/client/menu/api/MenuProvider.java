// Stand-in for the Punchy Menus API: a mod's part of the shared menu.
package punchy.client.menu.api;

/** Adds a mod's groups, tabs and rows to the menu each time the menu is built. */
public interface MenuProvider {
    String id();

    void contribute(MenuBuilder menu, MenuContext context);
}

// Stand-in for the Punchy Menus API: how an action row's button looks.
package punchy.client.menu.api;

public enum ActionStyle {
    PRIMARY, SECONDARY
}

// Stand-in for the Punchy Menus API: how a slider shows its value.
package punchy.client.menu.api;

public enum Format {
    INTEGER, DECIMAL2, PERCENT
}

// Stand-in for the Punchy Menus API: one choice of a choice row.
package punchy.client.menu.api;

public record Option(String id, Text label) {
    public static Option of(String id, Text label) {
        return new Option(id, label);
    }
}

// Stand-in for the Punchy Menus API: a tab's icon, a built-in tile or a mask of '#' cells.
package punchy.client.menu.api;

import java.util.List;

public record Glyph(String builtin, List<String> mask) {
    public static Glyph builtin(String name) {
        return new Glyph(name, List.of());
    }

    public static Glyph mask(String... rows) {
        return new Glyph(null, List.of(rows));
    }

    /** Whether the menu has a built-in tile by this name; the stand-in has none. */
    public boolean isKnownBuiltin() {
        return false;
    }
}

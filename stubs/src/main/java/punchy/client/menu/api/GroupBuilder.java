// Stand-in for the Punchy Menus API: a group of tabs in the menu's rail.
package punchy.client.menu.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GroupBuilder {
    private final String id;
    private final Text title;
    private final int order;
    private final Map<String, TabBuilder> tabs = new LinkedHashMap<>();

    GroupBuilder(String id, Text title, int order) {
        this.id = id;
        this.title = title;
        this.order = order;
    }

    /** The tab with this id, made on first use. */
    public TabBuilder tab(String id, Text title, Glyph glyph) {
        return tabs.computeIfAbsent(id, key -> new TabBuilder(id, title, glyph));
    }

    public TabBuilder tab(String id) {
        return tabs.get(id);
    }

    public List<TabBuilder> tabs() {
        return List.copyOf(tabs.values());
    }

    public String id() {
        return id;
    }

    public Text title() {
        return title;
    }

    public int order() {
        return order;
    }
}

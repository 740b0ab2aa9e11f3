// Stand-in for the Punchy Menus API: the whole menu, group by group.
package punchy.client.menu.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MenuBuilder {
    private final Map<String, GroupBuilder> groups = new LinkedHashMap<>();

    /** The group with this id, made on first use; groups are ordered by {@code order}. */
    public GroupBuilder group(String id, Text title, int order) {
        return groups.computeIfAbsent(id, key -> new GroupBuilder(id, title, order));
    }

    public List<GroupBuilder> groups() {
        List<GroupBuilder> list = new ArrayList<>(groups.values());
        list.sort(Comparator.comparingInt(GroupBuilder::order));
        return list;
    }

    /** The tab addressed {@code group:tab}, or null. */
    public TabBuilder tab(String address) {
        int colon = address.indexOf(':');
        GroupBuilder group = colon < 0 ? null : groups.get(address.substring(0, colon));
        return group == null ? null : group.tab(address.substring(colon + 1));
    }
}

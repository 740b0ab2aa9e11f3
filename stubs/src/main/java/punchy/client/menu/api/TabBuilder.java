// Stand-in for the Punchy Menus API: one tab of the menu and its rows.
package punchy.client.menu.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

public final class TabBuilder {
    private final String id;
    private final Text title;
    private final Glyph glyph;
    private Text subtitle;
    private final List<String> keywords = new ArrayList<>();
    private final List<RowBuilder> rows = new ArrayList<>();

    TabBuilder(String id, Text title, Glyph glyph) {
        this.id = id;
        this.title = title;
        this.glyph = glyph;
    }

    public TabBuilder subtitle(Text subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    /** Words the menu's search finds this tab by. */
    public TabBuilder keywords(String... words) {
        keywords.addAll(List.of(words));
        return this;
    }

    /** A heading over the rows that follow. */
    public TabBuilder section(Text title) {
        rows.add(new RowBuilder(RowBuilder.Kind.SECTION, null, title, null, () -> null, value -> { }, null, null));
        return this;
    }

    public RowBuilder toggle(String id, Text title, Text description, BooleanSupplier get,
                             Consumer<Boolean> set, boolean defaultValue) {
        return add(new RowBuilder(RowBuilder.Kind.TOGGLE, id, title, description,
                get::getAsBoolean, value -> set.accept((Boolean) value), defaultValue, null));
    }

    /** A button; {@code run} gets the menu's context when it is pressed. */
    public RowBuilder action(String id, Text title, Text description, Text button, ActionStyle style,
                             Consumer<MenuContext> run) {
        return add(new RowBuilder(RowBuilder.Kind.ACTION, id, title, description,
                () -> null, value -> { }, null, run));
    }

    /** A slider from {@code min} to {@code max}; values set through it snap to {@code step}. */
    public RowBuilder slider(String id, Text title, Text description, DoubleSupplier get, DoubleConsumer set,
                             double min, double max, double step, double defaultValue, Format format, int scale) {
        return add(new RowBuilder(RowBuilder.Kind.SLIDER, id, title, description, get::getAsDouble,
                value -> set.accept(Math.max(min, Math.min(max,
                        min + Math.round(((Double) value - min) / step) * step))), defaultValue, null));
    }

    public RowBuilder choice(String id, Text title, Text description, Supplier<String> get,
                             Consumer<String> set, List<Option> options, String defaultValue) {
        return add(new RowBuilder(RowBuilder.Kind.CHOICE, id, title, description, get::get,
                value -> set.accept((String) value), defaultValue, null));
    }

    private RowBuilder add(RowBuilder row) {
        rows.add(row);
        return row;
    }

    /** The row with this id, or null. */
    public RowBuilder row(String id) {
        for (RowBuilder row : rows) if (id.equals(row.id())) return row;
        return null;
    }

    public List<RowBuilder> rows() {
        return List.copyOf(rows);
    }

    public String id() {
        return id;
    }

    public Text title() {
        return title;
    }

    public Glyph glyph() {
        return glyph;
    }

    public Text subtitle() {
        return subtitle;
    }

    public List<String> keywords() {
        return List.copyOf(keywords);
    }
}

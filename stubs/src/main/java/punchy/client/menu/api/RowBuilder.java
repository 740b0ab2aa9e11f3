// Stand-in for the Punchy Menus API: one row of a tab, reading and writing its setting.
package punchy.client.menu.api;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class RowBuilder {
    public enum Kind {
        SECTION, TOGGLE, ACTION, SLIDER, CHOICE
    }

    private final Kind kind;
    private final String id;
    private final Text title, description;
    private final Supplier<Object> get;
    private final Consumer<Object> set;
    private final Object defaultValue;
    private final Consumer<MenuContext> run;
    private BooleanSupplier visible = () -> true, enabled = () -> true;
    private Text disabledReason;

    RowBuilder(Kind kind, String id, Text title, Text description, Supplier<Object> get, Consumer<Object> set,
               Object defaultValue, Consumer<MenuContext> run) {
        this.kind = kind;
        this.id = id;
        this.title = title;
        this.description = description;
        this.get = get;
        this.set = set;
        this.defaultValue = defaultValue;
        this.run = run;
    }

    /** Shows the row only while {@code when} holds. */
    public RowBuilder visibleWhen(BooleanSupplier when) {
        visible = when;
        return this;
    }

    /** Greys the row out, giving {@code reason}, unless {@code when} holds. */
    public RowBuilder enabledWhen(BooleanSupplier when, Text reason) {
        enabled = when;
        disabledReason = reason;
        return this;
    }

    /** The setting's value as the row shows it: a Boolean, Double or String; null for others. */
    public Object get() {
        return get.get();
    }

    /** Sets the value as the row does when the player changes it. */
    public void set(Object value) {
        set.accept(value);
    }

    /** Presses an action row's button. */
    public void press(MenuContext context) {
        if (run != null) run.accept(context);
    }

    public Kind kind() {
        return kind;
    }

    public String id() {
        return id;
    }

    public Text title() {
        return title;
    }

    public Text description() {
        return description;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    public boolean visible() {
        return visible.getAsBoolean();
    }

    public boolean enabled() {
        return enabled.getAsBoolean();
    }

    public Text disabledReason() {
        return disabledReason;
    }
}

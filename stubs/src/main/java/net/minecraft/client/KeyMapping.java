// Stand-in for Minecraft 1.21.1's KeyMapping: a named key binding, its bound key, down state and clicks.
package net.minecraft.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();
    private static final Map<String, Integer> CATEGORY_SORT_ORDER = new HashMap<>(Map.of(
            "key.categories.movement", 1, "key.categories.gameplay", 2, "key.categories.inventory", 3,
            "key.categories.creative", 4, "key.categories.multiplayer", 5, "key.categories.ui", 6,
            "key.categories.misc", 7));
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keysym, String category) {
        this(name, InputConstants.Type.KEYSYM, keysym, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int value, String category) {
        this.name = name;
        this.key = type.getOrCreate(value);
        this.category = category;
        ALL.put(name, this);
        MAP.put(key, this);
    }

    public static void click(InputConstants.Key key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) mapping.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) mapping.setDown(down);
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) MAP.put(mapping.key, mapping);
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public String saveString() {
        return key.getName();
    }

    public boolean matches(int keysym, int scancode) {
        return keysym == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public Component getTranslatedKeyMessage() {
        return Component.translatable(key.getName());
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Bindings in the same category compare by their raw names here, while the game compares
        // their translated names.
        return category.equals(other.category)
                ? name.compareTo(other.name)
                : Integer.compare(CATEGORY_SORT_ORDER.getOrDefault(category, 0),
                        CATEGORY_SORT_ORDER.getOrDefault(other.category, 0));
    }
}

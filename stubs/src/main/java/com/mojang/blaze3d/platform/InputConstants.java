// Stand-in for Minecraft 1.21.1's InputConstants: key names ("key.keyboard.v") to GLFW codes and back.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    private static final Map<String, Integer> KEYBOARD = new HashMap<>();
    public static final Key UNKNOWN;

    static {
        for (char c = 'a'; c <= 'z'; c++) KEYBOARD.put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'a'));
        for (char c = '0'; c <= '9'; c++) KEYBOARD.put(String.valueOf(c), GLFW.GLFW_KEY_0 + (c - '0'));
        for (int f = 1; f <= 25; f++) KEYBOARD.put("f" + f, GLFW.GLFW_KEY_F1 + f - 1);
        // Keypad, print-screen and other keys missing from this table make getKey throw in this
        // stub. The game's InputConstants knows their names, such as key.keyboard.keypad.0.
        String[] named = {"space", "apostrophe", "comma", "minus", "period", "slash", "semicolon", "equal",
                "left.bracket", "backslash", "right.bracket", "grave.accent", "escape", "enter", "tab", "backspace",
                "insert", "delete", "right", "left", "down", "up", "page.up", "page.down", "home", "end",
                "caps.lock", "left.shift", "left.control", "left.alt", "right.shift", "right.control", "right.alt"};
        int[] codes = {GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_APOSTROPHE, GLFW.GLFW_KEY_COMMA, GLFW.GLFW_KEY_MINUS,
                GLFW.GLFW_KEY_PERIOD, GLFW.GLFW_KEY_SLASH, GLFW.GLFW_KEY_SEMICOLON, GLFW.GLFW_KEY_EQUAL,
                GLFW.GLFW_KEY_LEFT_BRACKET, GLFW.GLFW_KEY_BACKSLASH, GLFW.GLFW_KEY_RIGHT_BRACKET,
                GLFW.GLFW_KEY_GRAVE_ACCENT, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_TAB,
                GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_INSERT, GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_RIGHT,
                GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP,
                GLFW.GLFW_KEY_PAGE_DOWN, GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_END, GLFW.GLFW_KEY_CAPS_LOCK,
                GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_ALT,
                GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_KEY_RIGHT_ALT};
        for (int i = 0; i < named.length; i++) KEYBOARD.put(named[i], codes[i]);
        UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);
    }

    /** Parses a key name such as {@code key.keyboard.v} or {@code key.mouse.left}. */
    public static Key getKey(String name) {
        if (name.equals("key.keyboard.unknown")) return UNKNOWN;
        if (name.startsWith("key.keyboard.")) {
            Integer code = KEYBOARD.get(name.substring("key.keyboard.".length()));
            if (code != null) return Type.KEYSYM.getOrCreate(code);
        } else if (name.startsWith("key.mouse.")) {
            String button = name.substring("key.mouse.".length());
            int code = switch (button) {
                case "left" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
                case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
                case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
                default -> button.matches("\\d+") ? Integer.parseInt(button) - 1 : -1;
            };
            if (code >= 0) return Type.MOUSE.getOrCreate(code);
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public static Key getKey(int keysym, int scancode) {
        return keysym == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(scancode) : Type.KEYSYM.getOrCreate(keysym);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            Key known = keys.get(value);
            if (known != null) return known;
            // Naming may set up InputConstants first, which creates UNKNOWN in this map.
            Key created = new Key(nameOf(value), this, value);
            known = keys.putIfAbsent(value, created);
            return known != null ? known : created;
        }

        private String nameOf(int code) {
            if (this == MOUSE) return code == GLFW.GLFW_MOUSE_BUTTON_LEFT ? "key.mouse.left"
                    : code == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? "key.mouse.right"
                    : code == GLFW.GLFW_MOUSE_BUTTON_MIDDLE ? "key.mouse.middle" : "key.mouse." + (code + 1);
            if (this == KEYSYM) for (Map.Entry<String, Integer> e : KEYBOARD.entrySet())
                if (e.getValue() == code) return prefix + "." + e.getKey();
            return this == KEYSYM && code == GLFW.GLFW_KEY_UNKNOWN ? "key.keyboard.unknown" : prefix + "." + code;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

/*
 * Builds the client key bindings for the emotes, the emote wheel, the first-person menu link and
 * three camera actions, and sends matching key presses to their actions. reload queues install on
 * the game thread. install creates each binding once and keeps emote bindings in KNOWN under a
 * sanitised id, so a reload reuses them. It then rebuilds the options key array with its own
 * bindings moved to the end, and gives each newly added binding its key saved in options.txt or in
 * the startup key lines through SavedEmoteKeys. handleKey, the wheel screen and shortcuts all read
 * the static bindings and the active list that the last install set.
 */
package solletro.client.emote;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

import solletro.client.PlayerAnimationEngine;
import solletro.client.animation.AnimationLibrary;
import solletro.client.camera.ShoulderCameraController;
import solletro.client.ui.MissingMovesPackWarning;
import solletro.client.ui.PunchyMenuLink;
import solletro.client.ui.input.KeyEvent;
import solletro.mixin.client.KeyMappingCategoryAccessor;
import solletro.mixin.client.OptionsAccessor;

public final class EmoteKeybindManager {
    private static final String CATEGORY = "key.categories.punchy_moves";
    /**
     * Every emote binding created so far, keyed by sanitised id. Entries are never removed, so an
     * emote that leaves the catalog and later returns gets its old binding object back.
     */
    private static final Map<String, RegisteredEmote> KNOWN = new LinkedHashMap<>();
    /**
     * Emotes of the last installed catalog in catalog order. It is replaced by a new immutable
     * list each time, never changed in place, so a caller iterating the old list is not disturbed.
     */
    private static List<RegisteredEmote> active = List.of();
    private static KeyMapping firstPersonMenu;
    private static KeyMapping menu;
    private static KeyMapping cameraToggle;
    private static KeyMapping cameraEditor;
    private static KeyMapping freeCamera;
    private EmoteKeybindManager() {}

    public static void reload(AnimationLibrary.EmoteCatalog catalog) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || catalog == null) return;
        // Runs install through the client's task executor, so the static fields are changed on the
        // game thread that also reads them for key handling and rendering.
        minecraft.execute(() -> install(minecraft, catalog));
    }

    private static void install(Minecraft minecraft, AnimationLibrary.EmoteCatalog catalog) {
        Map<String, Integer> categories = KeyMappingCategoryAccessor.solletro$categoryOrder();
        // Adds the category only once, ordered after every existing category: with orders 1 to 5
        // present it gets 6, and with none present it gets 1.
        categories.computeIfAbsent(CATEGORY,
                category -> categories.values().stream().mapToInt(Integer::intValue).max().orElse(0) + 1);
        // Snapshot taken before the array is rebuilt. Only bindings missing from it have a saved
        // key restored further down.
        var previousMappings = new HashSet<KeyMapping>(Arrays.asList(minecraft.options.keyMappings));
        boolean changed = false;
        if (cameraToggle == null) {
            cameraToggle = new KeyMapping("key.punchy_moves.camera_toggle_v", parseKey("v").getType(),
                    parseKey("v").getValue(), CATEGORY);
            cameraEditor = new KeyMapping("key.punchy_moves.camera_editor", parseKey("f7").getType(),
                    parseKey("f7").getValue(), CATEGORY);
            freeCamera = new KeyMapping("key.punchy_moves.free_camera", parseKey("b").getType(),
                    parseKey("b").getValue(), CATEGORY);
            changed=true;
        }
        // external is true when another binding already carries the main-menu name. In that case,
        // or when the first-person mod is installed, this binding is dropped. The previous
        // instance is kept so it can still be filtered out of the array.
        var previousFirstPersonMenu=firstPersonMenu; boolean external=Arrays.stream(minecraft.options.keyMappings)
                .anyMatch(mapping->mapping!=firstPersonMenu&&mapping.getName().equals("key.punchy.open_main_menu"));
        if(PunchyMenuLink.firstPersonInstalled()||external) firstPersonMenu=null;
        else if(firstPersonMenu==null){firstPersonMenu=new KeyMapping("key.punchy_moves.first_person_menu",parseKey("f8").getType(),parseKey("f8").getValue(),CATEGORY);changed=true;}
        if (menu == null) {
            InputConstants.Key key = parseKey(catalog.menuKey());
            menu = new KeyMapping("key.punchy_moves.emote_menu", key.getType(), key.getValue(), CATEGORY);
            changed = true;
        }
        List<RegisteredEmote> next = new ArrayList<>();
        for (AnimationLibrary.Emote definition : catalog.entries()) {
            // Example: "Big Wave!" becomes "big_wave_", which is also the suffix of the binding
            // name.
            String id = safeId(definition.id());
            RegisteredEmote current = KNOWN.get(id);
            if (current == null) {
                InputConstants.Key key = parseKey(definition.defaultKey());
                KeyMapping mapping = new KeyMapping("key.punchy_moves.emote." + id, key.getType(), key.getValue(), CATEGORY);
                current = new RegisteredEmote(id, definition.displayName(), definition.animation(), mapping);
                KNOWN.put(id, current);
                changed = true;
            } else {
                // Keeps the existing KeyMapping so a key the player rebound survives the reload,
                // while name and animation follow the new catalog. This path leaves changed false.
                current = new RegisteredEmote(id, definition.displayName(), definition.animation(), current.mapping());
                KNOWN.put(id, current);
            }
            next.add(current);
        }
        active = List.copyOf(next);
        List<KeyMapping> mappings = new ArrayList<>();
        // Keeps every foreign binding in its original order and strips every binding this class
        // owns, including emotes that have left the catalog, so the current ones can be appended
        // below without duplicates.
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            boolean managedEmote = KNOWN.values().stream().anyMatch(emote -> emote.mapping() == mapping);
            if (mapping != previousFirstPersonMenu&&mapping!=firstPersonMenu&&mapping != menu && mapping != cameraToggle && mapping != cameraEditor && mapping != freeCamera && !managedEmote) mappings.add(mapping);
        }
        mappings.add(cameraToggle); mappings.add(cameraEditor); mappings.add(freeCamera); mappings.add(menu);if(firstPersonMenu!=null)mappings.add(firstPersonMenu);
        for (RegisteredEmote emote : active) mappings.add(emote.mapping());
        ((OptionsAccessor) minecraft.options).solletro$setKeyMappings(mappings.toArray(KeyMapping[]::new));
        // Rebuilds the game's key lookup from the new array. Without it, presses would still
        // resolve through the old set of bindings.
        KeyMapping.resetMapping();
        if (changed) {
            try {
                Path file = minecraft.gameDirectory.toPath().resolve("options.txt");
                List<String> saved = Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
                for (KeyMapping mapping : mappings) {
                    // Bindings that were already in the array keep their current key. Only
                    // bindings inserted by this install look for a saved value.
                    if (previousMappings.contains(mapping)) continue;
                    // The emote's display name serves as the legacy name, used to match the older
                    // saved line format.
                    String legacy = active.stream().filter(emote -> emote.mapping() == mapping)
                            .map(RegisteredEmote::displayName).findFirst().orElse(null);
                    List<String> startup = ((SavedEmoteKeys.StartupOptions) minecraft.options).solletro$startupKeyLines();
                    // The first-person menu also accepts a value saved under the external
                    // main-menu binding name. Other bindings are matched by their own name, then
                    // by the legacy name.
                    String existing = mapping==firstPersonMenu?SavedEmoteKeys.firstPersonMenu(startup,saved):SavedEmoteKeys.find(startup,saved,mapping.getName(),legacy);
                    // A saved key that cannot be parsed is ignored, and the default key stays.
                    if (existing != null) try { mapping.setKey(InputConstants.getKey(existing)); } catch (IllegalArgumentException ignored) {}
                }
            } catch (IOException exception) { LoggerFactory.getLogger("punchy_moves").warn("Could not restore saved Punchy shortcuts", exception); }
            // Needed a second time because setKey changed keys after the first rebuild.
            KeyMapping.resetMapping();
        }
    }

    public static boolean handleKey(KeyEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing fires while there is no player or while any screen is open. The checks then run
        // in a fixed order, so when two bindings share a key the earlier one wins and the emotes
        // come last.
        if (minecraft == null || minecraft.player == null || minecraft.screen != null) return false;
        if(firstPersonMenu!=null&&firstPersonMenu.matches(event.key(), event.scancode())){PunchyMenuLink.openFirstPersonMenu();return true;}
        if (cameraToggle != null && cameraToggle.matches(event.key(), event.scancode())) { ShoulderCameraController.toggle(); return true; }
        if (cameraEditor != null && cameraEditor.matches(event.key(), event.scancode())) { ShoulderCameraController.openEditor(); return true; }
        if (freeCamera != null && freeCamera.matches(event.key(), event.scancode())) { ShoulderCameraController.toggleFreeCamera(); return true; }
        if (menu != null && menu.matches(event.key(), event.scancode())) {
            // When the warning is shown, it takes the press and the wheel stays closed.
            if (MissingMovesPackWarning.showForAction()) return true;
            minecraft.setScreen(new EmoteWheelScreen());
            return true;
        }
        for (RegisteredEmote emote : active) if (emote.mapping().matches(event.key(), event.scancode())) {
            trigger(emote);
            return true;
        }
        return false;
    }

    static boolean isMenuKey(KeyEvent event) { return menu != null && menu.matches(event.key(), event.scancode()); }

    static void trigger(RegisteredEmote emote) {
        if (emote != null) PlayerAnimationEngine.triggerEmote(emote.animation());
    }

    static List<RegisteredEmote> entries() { return active; }
    public record Shortcut(String label,KeyMapping mapping){}
    /**
     * Lists the three camera bindings, the menu binding, then the active emotes, each with a
     * translated label. The first-person menu binding is never included.
     */
    public static List<Shortcut>shortcuts(){List<Shortcut>out=new ArrayList<>();if(cameraToggle!=null)out.add(new Shortcut(Component.translatable(cameraToggle.getName()).getString(),cameraToggle));if(cameraEditor!=null)out.add(new Shortcut(Component.translatable(cameraEditor.getName()).getString(),cameraEditor));if(freeCamera!=null)out.add(new Shortcut(Component.translatable(freeCamera.getName()).getString(),freeCamera));if(menu!=null)out.add(new Shortcut(Component.translatable(menu.getName()).getString(),menu));for(RegisteredEmote emote:active)out.add(new Shortcut(Component.translatable("punchy_moves.ui.emote",emote.displayName()).getString(),emote.mapping()));return List.copyOf(out);}

    private static InputConstants.Key parseKey(String configured) {
        // Blank input, null or "unknown" gives UNKNOWN. Example: " F8 " becomes "key.keyboard.f8",
        // "key.mouse.left" is used as is, and any name the lookup rejects also gives UNKNOWN.
        if (configured == null || configured.isBlank() || "unknown".equalsIgnoreCase(configured)) return InputConstants.UNKNOWN;
        String value = configured.trim().toLowerCase(Locale.ROOT);
        if (!value.startsWith("key.")) value = "key.keyboard." + value;
        try { return InputConstants.getKey(value); } catch (RuntimeException ignored) { return InputConstants.UNKNOWN; }
    }

    private static String safeId(String value) {
        // Lowercases the id and replaces every character outside a-z, 0-9, underscore, dot and
        // hyphen with an underscore. A null or empty id becomes "emote".
        String normalized = (value == null ? "emote" : value.toLowerCase(Locale.ROOT)).replaceAll("[^a-z0-9_.-]", "_");
        return normalized.isBlank() ? "emote" : normalized;
    }

    public record RegisteredEmote(String id, String displayName, String animation, KeyMapping mapping) {}

    public static String translatedKeyTitle(String key) {
        // Gives a title only for an emote binding in the active list. Any other name, or an emote
        // no longer active, returns null.
        if (!key.startsWith("key.punchy_moves.emote.")) return null;
        for (RegisteredEmote emote : active) if (emote.mapping().getName().equals(key))
            return Component.translatable("punchy_moves.ui.emote", emote.displayName()).getString();
        return null;
    }

}

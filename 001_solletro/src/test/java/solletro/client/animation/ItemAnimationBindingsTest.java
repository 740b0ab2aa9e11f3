/*
 * Checks that the animation library loaded from the "item_bindings" pack resolves numeric
 * settings, attack clips and bone overlays by the held stack. Before any test runs, a sword item
 * is registered and given the swords tag, and then the pack is loaded. All tests read the same
 * static library, so none of them changes it.
 */
package solletro.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Binding fields of the compat format that the controllers read (the "item_bindings" test pack). */
class ItemAnimationBindingsTest {
    private static ItemStack sword;
    private static AnimationLibrary library;

    @BeforeAll
    static void load() {
        // The swords tag is bound to the new item's holder before the library loads, so the sword
        // stack carries that tag when the pack's bindings are matched against it.
        sword = new ItemStack(Items.registerItem("iron_sword", new Item(new Item.Properties())));
        BuiltInRegistries.ITEM.getHolder(ResourceLocation.withDefaultNamespace("iron_sword")).orElseThrow()
                .bindTags(List.of(ItemTags.SWORDS));
        library = AnimationLibraryTest.load("item_bindings");
    }

    @Test
    void itemGroupActionSettings() {
        // The last argument is the fallback. Each expected value differs from it (0.3 against
        // 0.12, 0.4 and 0.5 against 0.0), so a pass shows that the number came from the pack.
        assertEquals(0.3F, library.numericSetting(sword, "use_item", "transition_seconds", 0.12F));
        assertEquals(0.4F, library.numericSetting(sword, "use_item", "locomotion_retain", 0.0F));
        assertEquals(0.5F, library.numericSetting(sword, "use_item", "moving_legs_influence", 0.0F));
        // The same sword under "pose" gives 0.25 rather than 0.3, so settings are keyed by action
        // as well as by item.
        assertEquals(0.25F, library.numericSetting(sword, "pose", "transition_seconds", 0.12F));
        assertEquals(0.2F, library.numericSetting(new ItemStack(Items.SHIELD), "shield_hit", "transition_seconds", 0.12F));
    }

    @Test
    void emptyHandBetterCombat() {
        assertTrue(library.hasBetterCombatAnimations());
        // The punch id with index 1 resolves to "jab" for an empty hand but to null for the sword.
        assertEquals("jab", library.betterCombatAttack(ItemStack.EMPTY, "bettercombat:punch", 1, false).clip().name());
        assertNull(library.betterCombatAttack(sword, "bettercombat:punch", 1, false));
    }

    @Test
    void emptyHandOverlays() {
        List<AnimationLibrary.ResolvedOverlay> overlays = library.overlaysFor(ItemStack.EMPTY, "attack", false);
        assertEquals(1, overlays.size());
        assertEquals("fist_clench", overlays.getFirst().clip().name());
        assertEquals(List.of("right_arm", "right_item"), overlays.getFirst().bones());
    }
}

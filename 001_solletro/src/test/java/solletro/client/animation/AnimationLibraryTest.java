/*
 * Loads AnimationLibrary from test pack folders on the classpath and checks what a reload yields:
 * clips, action and locomotion bindings, item clips and emotes. It also checks which pack wins
 * when two supply the same file, that a refused compat document is logged and dropped, and how
 * clips are sampled between keyframes. Every test goes through load; forward reads the first
 * walk_forward clip name for the pack-order checks.
 */
package solletro.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.PackResourceManager;

/** The moves pack as the game's reload reads it: test packs under src/test/resources/packs, later packs winning. */
class AnimationLibraryTest {
    /**
     * Pack names map to folders through the class's resource URL, in the given order, which is the
     * order PackResourceManager reads them. A URI that fails to parse becomes an
     * IllegalStateException, so a broken setup fails the test at once.
     */
    static AnimationLibrary load(String... packs) {
        List<Path> folders = new ArrayList<>();
        try {
            for (String pack : packs)
                folders.add(Path.of(AnimationLibraryTest.class.getResource("/packs/" + pack).toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return AnimationLibrary.load(new PackResourceManager(folders));
    }

    private static String forward(AnimationLibrary library) {
        // getFirst throws on an empty list, so a pack that leaves walk_forward unbound fails here
        // rather than yielding null.
        return library.locomotion("walk_forward", Map.of()).getFirst().clip().name();
    }

    @Test
    void loadsClipsAndBindings() {
        // With no packs at all, the library reports no animations.
        assertFalse(load().hasAnimations());
        AnimationLibrary library = load("base");
        assertTrue(library.hasAnimations());
        assertSame(library.clip("idle"), library.action("idle"));
        List<AnimationLibrary.LocomotionClip> walking = library.locomotion("walk_forward", Map.of());
        assertEquals(1, walking.size());
        assertSame(library.clip("walk"), walking.getFirst().clip());
        assertEquals("trident_hold", library.clipFor(new ItemStack(Items.TRIDENT), "pose").name());
        assertNull(library.clipFor(new ItemStack(Items.SHIELD), "pose"));
        assertEquals(List.of(new AnimationLibrary.Emote("wave", "Wave", "wave", "g", null)),
                library.emotes().entries());
    }

    @Test
    void laterPackWins() {
        AnimationLibrary library = load("base", "override");
        // override's idle.json replaces base's: left_arm x 0 -> 40 over the first second (base: 0 -> 20).
        assertEquals(20.0F, library.action("idle").sample("left_arm", 0.5F).rotation().x, 1e-4F);
        assertEquals("stroll", forward(library));
        assertEquals("trident_hold", library.clipFor(new ItemStack(Items.TRIDENT), "pose").name());
        assertEquals(1, library.emotes().entries().size());
        library = load("override", "base");
        // With base read last, base's 0 to 20 wins, so 0.5 s gives 10 and walk is the forward clip
        // again.
        assertEquals(10.0F, library.action("idle").sample("left_arm", 0.5F).rotation().x, 1e-4F);
        assertEquals("walk", forward(library));
    }

    @Test
    void badCompatFileIsSkipped() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush sends each line to the buffer at once, and finally restores the real stream
        // even if load throws.
        System.setErr(new PrintStream(log, true));
        AnimationLibrary library;
        try {
            library = load("base", "bad");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Compat cameras.side"), log.toString());
        // The refused document would bind idle to wave; base's bindings stay whole.
        assertEquals("idle", library.action("idle").name());
        assertEquals("walk", forward(library));
        assertEquals("trident_hold", library.clipFor(new ItemStack(Items.TRIDENT), "pose").name());
        assertEquals(1, library.emotes().entries().size());
    }

    @Test
    void samplesBetweenKeyframes() {
        AnimationLibrary library = load("base");
        // walk loops over 1 s: right_leg x 0 at 0, 30 at 0.5, 0 at 1.
        AnimationLibrary.Clip walk = library.clip("walk");
        assertEquals(15.0F, walk.sample("right_leg", 0.25F).rotation().x, 1e-4F);
        // 1.25 s wraps to 0.25 s in the 1 s loop, so it gives 15 again.
        assertEquals(15.0F, walk.sample("right_leg", 1.25F).rotation().x, 1e-4F);
        // Negative time wraps forward: -1.6 + 2 = 0.4 s, and 0.4 / 0.5 of the way from 0 to 30
        // gives 24.
        assertEquals(24.0F, walk.sample("right_leg", -1.6F).rotation().x, 1e-4F);
        AnimationLibrary.Pose untracked = walk.sample("head", 0.25F);
        // A bone without a track samples as zero rotation with unit scale.
        assertEquals(0.0F, untracked.rotation().length());
        assertEquals(1.0F, untracked.scale().x);
        // wave plays once over 1 s: right_arm z 0 -> 90, held at the end.
        AnimationLibrary.Clip wave = library.clip("wave");
        assertFalse(wave.loop());
        assertEquals(45.0F, wave.sampleOnce("right_arm", 0.5F).rotation().z, 1e-4F);
        // sampleOnce does not wrap: past the end it holds the last keyframe, 90.
        assertEquals(90.0F, wave.sampleOnce("right_arm", 1.5F).rotation().z, 1e-4F);
    }
}

package solletro.client.tutorial;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import solletro.client.emote.EmoteKeybindManager;

/**
 * Opens the welcome guide once, in a world. The guide waits until a local player exists, no
 * screen or overlay is showing and the shortcuts are registered, and is never stacked on top of
 * another screen. Closing the guide writes a marker file so it is not shown again.
 */
public final class TutorialManager {
    private static boolean checked;
    private static boolean dismissed;
    private static boolean scheduled;
    private static int readyTicks;

    private TutorialManager() {}

    /**
     * The file sits under the game directory, so each game directory keeps its own "seen" state.
     */
    private static Path marker(Minecraft mc) {
        return mc.gameDirectory.toPath().resolve("config/punchy_moves/tutorial_seen_v1");
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The marker is read only once per session; creating or deleting it later has no effect
        // until restart.
        if (!checked) {
            checked = true;
            dismissed = Files.exists(marker(mc));
        }
        if (dismissed || scheduled) {
            return;
        }
        boolean ready = mc.player != null
                && mc.level != null
                && mc.player.isAlive()
                && mc.screen == null
                && mc.getOverlay() == null
                // The shortcuts must be registered first: the guide names their keys.
                && !EmoteKeybindManager.shortcuts().isEmpty();
        if (!ready) {
            // Any tick that isn't ready starts the settle delay over.
            readyTicks = 0;
            return;
        }
        // Requires 40 consecutive ready ticks (about two seconds at 20 ticks per second) before
        // opening.
        if (++readyTicks < 40) {
            return;
        }
        // Open the screen in a later main-thread task instead of mid-tick.
        scheduled = true;
        mc.execute(() -> {
            // Cleared first so a missed chance goes back to polling; readyTicks keeps its count,
            // so the next ready tick schedules again without another delay.
            scheduled = false;
            if (mc.player == null || mc.screen != null || mc.getOverlay() != null) {
                return; // The moment passed; the guide stays pending and is retried.
            }
            // Set only in memory here; the marker file is written by dismiss when the guide
            // closes.
            dismissed = true;
            mc.setScreen(new TutorialScreen(null));
        });
    }

    /** Records that the guide was seen: in memory and as a marker file. */
    public static void dismiss() {
        dismissed = true;
        try {
            Path file = marker(Minecraft.getInstance());
            Files.createDirectories(file.getParent());
            Files.writeString(file, "seen\n");
        } catch (IOException ignored) {
            // A failed write only loses the marker; the guide stays dismissed for this session.
        }
    }
}

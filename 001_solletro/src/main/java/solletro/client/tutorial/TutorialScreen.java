/*
 * Shows a seven-step guide in one fixed-size panel and pages through it. init sizes the panel for
 * the tallest step, places the buttons for the current step and keeps them in a list that render
 * draws by hand. go changes the step and rebuilds the widgets, so init runs again on every page
 * turn. render also works out the body text band and scroll limit that the key and wheel handlers
 * read, so scrolling only works once a frame has been drawn. onClose records the guide as seen and
 * returns to the parent screen.
 */
package solletro.client.tutorial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

import solletro.client.camera.ShoulderCameraScreen;
import solletro.client.emote.EmoteKeybindManager;
import solletro.client.ui.GoldUi;
import solletro.client.ui.PortScreen;
import solletro.client.ui.PunchyMenuLink;
import solletro.client.ui.input.KeyEvent;
import solletro.client.ui.input.MouseButtonEvent;

/**
 * Step-by-step onboarding guide. Key names are resolved from the live shortcut bindings, so the
 * guide stays correct after a rebind. The progress track is clickable: the keyboard steps one at
 * a time, a click on a segment jumps to that step.
 */
public final class TutorialScreen extends PortScreen {
    /**
     * Must match the size of GUIDE, because step indexes GUIDE and the title.N and body.N
     * translation keys.
     */
    private static final int STEPS = 7;
    private static final int MAX_W = 440;
    private static final int MIN_H = 180;
    private static final int TITLE_BAR = 29;
    private static final int PAD = 12;
    private static final int FOOT = 38;
    private static final int BUTTON_H = 22;
    private static final int LINE = 11;
    private static final int KEY_H = 16;
    private static final int SEGMENT_H = 6;

    /** One step: the keys it teaches, and an optional settings tab it can open. */
    private record Step(String area, List<KeyHint> keys, String tab, String openLabel) {}

    /**
     * mapping is matched as a suffix of a shortcut's mapping name; label is a translation suffix
     * under the tutorial prefix.
     */
    private record KeyHint(String mapping, String label) {}

    /**
     * List position is the step number, so reordering entries also reorders which title and body
     * text each step shows. The two camera_settings entries differ only by that index-based text.
     */
    private static final List<Step> GUIDE = List.of(
            new Step("guide", List.of(), null, null),
            new Step(
                    "camera",
                    List.of(new KeyHint("camera_toggle_v", "key.camera"), new KeyHint("free_camera", "key.orbit")),
                    null,
                    null),
            new Step("emotes", List.of(new KeyHint("emote_menu", "key.emotes")), null, null),
            new Step("settings", List.of(new KeyHint("camera_editor", "key.settings")), "camera", "open.settings"),
            new Step("camera_settings", List.of(), "camera", "open.camera"),
            new Step("camera_settings", List.of(), "camera", "open.camera"),
            new Step("shortcuts", List.of(), "shortcuts", "open.shortcuts"));

    /**
     * Restored on close; TutorialManager passes null here.
     */
    private final Screen parent;

    /**
     * Mirrors the registered widgets so render can draw them itself; cleared in init so page turns
     * don't pile up duplicates.
     */
    private final List<Button> buttons = new ArrayList<>();
    private int step;

    /**
     * Panel geometry set in init and read by render, the hit tests and the scroll handlers.
     */
    private int x;
    private int y;
    private int panelWidth;
    private int panelHeight;
    private int trackY;
    private int footTop;
    private Button next;
    private Button back;
    private Button skip;
    private Button open;
    /** Scroll offset for body text that overflows the panel. */
    private int textScroll;

    /**
     * Set during render; until the first frame they stay zero, so the scroll handlers ignore
     * input.
     */
    private int maxTextScroll;
    private int textTop;
    private int textBottom;
    /**
     * Read once per init so a font change applies on the next layout.
     */
    private boolean menuFont;

    public TutorialScreen(Screen parent) {
        super(Component.literal("Punchy Moves"));
        this.parent = parent;
    }

    /**
     * Prefixes punchy_moves.tutorial., so text("step", 2, 7) becomes the step key with 2 and 7 as
     * arguments.
     */
    private static Component text(String suffix, Object... args) {
        return Component.translatable("punchy_moves.tutorial." + suffix, args);
    }

    /**
     * Takes the first registered shortcut whose mapping name ends with the suffix and shows its
     * current key, so a rebind shows up on the next draw; with no match it shows the unbound text.
     */
    private String key(String suffix) {
        return EmoteKeybindManager.shortcuts().stream()
                .filter(s -> s.mapping().getName().endsWith(suffix))
                .map(s -> s.mapping().getTranslatedKeyMessage().getString())
                .findFirst()
                .orElse(text("unbound").getString());
    }

    @Override
    protected void init() {
        // init runs again on each page turn through rebuildWidgets; without clearing, every turn
        // would add another set of buttons.
        clearWidgets();
        buttons.clear();
        textScroll = 0;
        menuFont = GoldUi.menuFont();
        // Keeps an 8 pixel margin on each side, capped at 440 wide.
        panelWidth = Math.min(MAX_W, width - 16);
        // Size the panel for the tallest step so it keeps one size while paging.
        int needed = MIN_H;
        for (int s = 0; s < STEPS; s++) {
            needed = Math.max(needed, neededHeight(s));
        }
        // If even the tallest step does not fit the screen, the body text scrolls instead.
        panelHeight = Math.min(needed, height - 16);
        x = (width - panelWidth) / 2;
        y = (height - panelHeight) / 2;
        trackY = y + TITLE_BAR + 8;
        footTop = y + panelHeight - FOOT;

        Step current = GUIDE.get(step);
        int buttonY = footTop + 8 + 1;
        boolean last = step == STEPS - 1;

        Component nextLabel = text(last ? "finish" : "next");
        int nextWidth = buttonWidth(nextLabel);
        // On the last step this reads finish, and go(STEPS) closes the screen.
        next = add(nextLabel, x + panelWidth - PAD - nextWidth, buttonY, nextWidth, () -> go(step + 1));

        Component backLabel = text("back");
        int backWidth = buttonWidth(backLabel);
        // Placed 6 pixels left of next; hidden and disabled on the first step.
        back = add(backLabel, next.getX() - 6 - backWidth, buttonY, backWidth, () -> go(step - 1));
        back.visible = step > 0;
        back.active = step > 0;

        Component skipLabel = text("skip");
        // Skip closes through onClose, so skipping also marks the guide as seen.
        skip = add(skipLabel, x + PAD - 4, buttonY, font.width(skipLabel) + 8, this::onClose);
        skip.visible = !last;
        skip.active = !last;

        // The open button sits below the body text, above the foot.
        open = null;
        if (current.tab() != null) {
            Component openLabel = text(current.openLabel());
            // Sits 10 pixels below the body but never lower than one button height plus 8 above
            // the foot; with footTop at 300 it stops at 270.
            int openY = Math.min(footTop - 8 - BUTTON_H, y + textOffset(step) + bodyHeight(step) + 10);
            open = add(openLabel, x + PAD, openY, buttonWidth(openLabel), () -> openTab(current.tab()));
        }
        setInitialFocus(next);
    }

    /** Usable prose width: gutter, scrollbar lane, gutter. */
    private int bodyWidth() {
        // With a 440 wide panel this gives 440 - 24 - 10 = 406.
        return panelWidth - PAD * 2 - 10;
    }

    /** Where the body text begins: below the title and any wrapped key row. */
    private int textOffset(int s) {
        // Must match render: the track, area label and gaps take TITLE_BAR + 40, then come the
        // title lines and 5 pixels. One title line and one key row give 29 + 40 + 11 + 5 + 22 - 6
        // + 8 = 109.
        int offset = TITLE_BAR + 40 + font.split(text("title." + s), panelWidth - PAD * 2).size() * LINE + 5;
        Step st = GUIDE.get(s);
        return st.keys().isEmpty() ? offset : offset + keyRows(st) * (KEY_H + 6) - 6 + 8;
    }

    /**
     * Wrapped at the same width render uses, so the measured height matches the drawn lines.
     */
    private int bodyHeight(int s) {
        return font.split(text("body." + s), bodyWidth()).size() * LINE;
    }

    /**
     * Adds the open button and its 10 pixel gap only for steps that have a tab, then an 8 pixel
     * gap and the foot.
     */
    private int neededHeight(int s) {
        return textOffset(s)
                + bodyHeight(s)
                + (GUIDE.get(s).tab() != null ? BUTTON_H + 10 : 0)
                + 8
                + FOOT;
    }

    /**
     * Uses the same wrap rule as renderKeys: a key moves to a new row only if it is not first in
     * its row, and each key moves the pen by its width plus 16. An empty list still counts one
     * row, which is why callers check for empty first.
     */
    private int keyRows(Step current) {
        int kx = 0;
        int rows = 1;
        int room = panelWidth - PAD * 2;
        for (KeyHint hint : current.keys()) {
            int width = keyWidth(hint);
            if (kx > 0 && kx + width > room) {
                kx = 0;
                rows++;
            }
            kx += width + 16;
        }
        return rows;
    }

    private int keyWidth(KeyHint hint) {
        // Keycap, a 6 pixel gap, then the label width.
        return capWidth(key(hint.mapping())) + 6 + font.width(text(hint.label()));
    }

    private int capWidth(String name) {
        // Clamped to 22..120: a 5 pixel name gives 22, a 200 pixel name gives 120.
        return Math.max(22, Math.min(120, font.width(name) + 12));
    }

    private int buttonWidth(Component label) {
        // 12 pixels of padding on each side, never narrower than 64.
        return Math.max(64, font.width(label) + 24);
    }

    /**
     * Registering the widget gives it input and focus; the list entry lets render draw it in the
     * guide's own style.
     */
    private Button add(Component label, int bx, int by, int w, Runnable action) {
        var b = addRenderableWidget(Button.builder(label, btn -> action.run())
                .bounds(bx, by, w, BUTTON_H)
                .build());
        buttons.add(b);
        return b;
    }

    /**
     * A target past the end closes the screen; a negative target or the current step does nothing,
     * which keeps back on step 0 and arrow presses at the ends harmless.
     */
    private void go(int target) {
        if (target >= STEPS) {
            onClose();
        } else if (target >= 0 && target != step) {
            step = target;
            rebuildWidgets();
        }
    }

    /**
     * Opens the tab the step is about: through the menu link when it can, otherwise as a
     * standalone camera settings screen.
     */
    private void openTab(String tab) {
        // When the menu link can't open the tab, the standalone screen opens with this guide as
        // its parent; any tab other than shortcuts opens the camera tab.
        if (!PunchyMenuLink.open(this, tab)) {
            minecraft.setScreen(new ShoulderCameraScreen(
                    this, tab.equals("shortcuts") ? "SHORTCUTS" : "CAMERA"));
        }
    }

    private int segmentX(int i) {
        // The track is split into STEPS equal parts by integer division, and the + 2 lets the last
        // segment reach the right pad after its 2 pixel gap. With a 440 wide panel, 418 * 1 / 7 =
        // 59, so segment 1 starts at x + 71.
        return x + PAD + i * (panelWidth - PAD * 2 + 2) / STEPS;
    }

    private int segmentAt(double mx, double my) {
        if (my < trackY - 3 || my >= trackY + SEGMENT_H + 3) {
            return -1; // Outside the track's hit band, 3 pixels above and below the segments.
        }
        for (int i = 0; i < STEPS; i++) {
            // The 2 pixel gap after each segment is not clickable.
            if (mx >= segmentX(i) && mx < segmentX(i + 1) - 2) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Everything is drawn here directly, the buttons through renderButton.
        g.fill(0, 0, width, height, 0x8C_000000);
        GoldUi.window(g, x, y, x + panelWidth, y + panelHeight, TITLE_BAR, 0xFF48494A);
        // The title is ellipsized to leave room for the step counter.
        Component stepLabel = text("step", step + 1, STEPS);
        int stepWidth = font.width(stepLabel);
        Component window = GoldUi.heading(text("window").getString(), menuFont);
        // Leaves room for the left pad, the right pad, a gap and the step counter.
        String windowText = GoldUi.ellipsize(font, window.getString(), panelWidth - PAD * 3 - stepWidth);
        GoldUi.drawInk(
                g,
                font,
                menuFont ? GoldUi.heading(windowText, true) : Component.literal(windowText),
                x + PAD,
                y + 10,
                0xFF1E1E1F);
        GoldUi.drawInk(g, font, stepLabel, x + panelWidth - PAD - stepWidth, y + 10, 0xFF1E1E1F);

        renderTrack(g, mouseX, mouseY);

        Step current = GUIDE.get(step);
        // Must match the offsets in textOffset, or the body text would overlap the title or keys.
        int textY = trackY + SEGMENT_H + 12;
        g.drawString(
                font,
                text("area." + current.area()).getString().toUpperCase(Locale.ROOT),
                x + PAD,
                textY,
                0xFFFFC93D,
                false);
        textY += 14;
        for (FormattedCharSequence line : font.split(text("title." + step), panelWidth - PAD * 2)) {
            g.drawString(font, line, x + PAD, textY, 0xFFFFFFFF, false);
            textY += LINE;
        }
        if (!current.keys().isEmpty()) {
            renderKeys(g, current, textY + 5);
        }

        // Body text scrolls inside a scissor that ends above the open button or the foot.
        textTop = y + textOffset(step);
        // Keeps the clip band from having negative height when the open button sits above the text
        // top.
        textBottom = Math.max(textTop, open != null ? open.getY() - 8 : footTop - 8);
        List<FormattedCharSequence> lines = font.split(text("body." + step), bodyWidth());
        // Twelve lines (132 pixels) in a 100 pixel band allow 32 pixels of scroll.
        maxTextScroll = Math.max(0, lines.size() * LINE - (textBottom - textTop));
        // Re-clamped each frame so a resize or a shorter page can't leave the text scrolled past
        // its end.
        textScroll = Math.min(textScroll, maxTextScroll);
        g.enableScissor(x + PAD - 2, textTop, x + panelWidth - PAD, textBottom);
        int lineY = textTop - textScroll;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, x + PAD, lineY, 0xFFD4D4D4, false);
            lineY += LINE;
        }
        g.disableScissor();
        if (maxTextScroll > 0) {
            int trackHeight = Math.max(1, textBottom - textTop);
            // Thumb length follows the visible share, but is at least 10 pixels: 100 * 100 / 132 =
            // 75; at scroll 16 of 32 the thumb starts 25 * 16 / 32 = 12 pixels down.
            int thumbHeight = Math.max(10, trackHeight * trackHeight / (lines.size() * LINE));
            int thumbTop = textTop + (trackHeight - thumbHeight) * textScroll / maxTextScroll;
            GoldUi.scrollbar(
                    g,
                    x + panelWidth - PAD - 5,
                    textTop,
                    textBottom,
                    5,
                    thumbTop,
                    thumbTop + thumbHeight,
                    false);
        }

        GoldUi.groove(g, x + 1, x + panelWidth - 1, footTop);
        // Hidden buttons (back on step 0, skip on the last step) are not drawn.
        for (var b : buttons) {
            if (b.visible) {
                renderButton(g, b, mouseX, mouseY);
            }
        }
    }

    /** Segments up to the current step are filled; hovering another segment lights its outline. */
    private void renderTrack(GuiGraphics g, int mouseX, int mouseY) {
        int hot = segmentAt(mouseX, mouseY);
        for (int i = 0; i < STEPS; i++) {
            int sx0 = segmentX(i);
            int sx1 = segmentX(i + 1) - 2;
            // The current step counts as done, so the fill runs up to and including it.
            boolean done = i <= step;
            GoldUi.outline(g, sx0, trackY, sx1, trackY + SEGMENT_H, i == hot && i != step ? 0xFFFFD866 : 0xFF1E1E1F);
            g.fill(sx0 + 1, trackY + 1, sx1 - 1, trackY + 2, done ? 0xFFFFC93D : 0xFF3A3B3C);
            g.fill(sx0 + 1, trackY + 2, sx1 - 1, trackY + SEGMENT_H - 1, done ? 0xFFD99A0C : 0xFF2B2C2D);
        }
    }

    /** Keycaps wrap to whole-key rows. */
    private void renderKeys(GuiGraphics g, Step current, int top) {
        int kx = x + PAD;
        int ky = top;
        int right = x + panelWidth - PAD;
        for (KeyHint hint : current.keys()) {
            String name = key(hint.mapping());
            int capWidth = capWidth(name);
            int width = keyWidth(hint);
            // Same wrap rule as keyRows, so the row count used for layout matches what is drawn.
            if (kx > x + PAD && kx + width > right) {
                kx = x + PAD;
                ky += KEY_H + 6;
            }
            GoldUi.keycap(g, font, kx, ky, capWidth, KEY_H, name);
            g.drawString(font, text(hint.label()), kx + capWidth + 6, ky + 4, 0xFFD4D4D4, false);
            kx += width + 16;
        }
    }

    private void renderButton(GuiGraphics g, Button b, int mouseX, int mouseY) {
        // Disabled buttons never show hover.
        boolean hover = b.active && b.isMouseOver(mouseX, mouseY);
        if (b == skip) {
            // Skip is drawn as plain text: dim at rest, white and underlined on hover.
            Component label = b.getMessage();
            int tx = b.getX() + 4;
            int ty = b.getY() + 7;
            g.drawString(font, label, tx, ty, hover ? 0xFFFFFFFF : 0xFFBDBDBD, false);
            if (hover) {
                // One pixel underline just below the text.
                g.fill(tx, ty + 9, tx + font.width(label), ty + 10, 0xFFFFFFFF);
            }
        } else {
            boolean primary = b == next;
            Component label =
                    primary ? GoldUi.heading(b.getMessage().getString(), menuFont) : b.getMessage();
            GoldUi.button(g, font, b.getX(), b.getY(), b.getWidth(), BUTTON_H, label, primary, hover, b.active);
        }
        if (b.isFocused()) {
            GoldUi.focusRing(g, b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + BUTTON_H);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses the game while the guide is open.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Left and right arrows page the guide.
        if (key == GLFW.GLFW_KEY_RIGHT) {
            go(step + 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_LEFT) {
            go(step - 1);
            return true;
        }
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)
                && !(getFocused() instanceof Button)) {
            // Enter advances the guide unless a button has focus; that button handles
            // Enter itself through super.
            go(step + 1);
            return true;
        }
        // Up and down scroll one line only when the text overflows; otherwise the key goes to the
        // default handling.
        if (key == GLFW.GLFW_KEY_DOWN && maxTextScroll > 0) {
            textScroll = Math.min(maxTextScroll, textScroll + LINE);
            return true;
        }
        if (key == GLFW.GLFW_KEY_UP && maxTextScroll > 0) {
            textScroll = Math.max(0, textScroll - LINE);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is tested against the track; other clicks, and clicks off the
        // track, go to the widgets.
        int target = event.button() == 0 ? segmentAt(event.x(), event.y()) : -1;
        if (target >= 0) {
            go(target);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // Only reacts over the visible body band. One wheel notch (vertical 1.0) moves the text 22
        // pixels up, clamped to 0..maxTextScroll.
        if (mx >= x && mx <= x + panelWidth && my >= textTop && my <= textBottom && maxTextScroll > 0) {
            textScroll = Math.max(0, Math.min(maxTextScroll, textScroll - (int) Math.round(vertical * LINE * 2)));
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    // No background is drawn; the scrim in render covers the screen.
    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float tick) {}

    /**
     * Left empty, like renderBackground, so only the scrim in render darkens the world.
     */
    @Override
    public void renderTransparentBackground(GuiGraphics g) {}

    @Override
    public void onClose() {
        TutorialManager.dismiss();
        minecraft.setScreen(parent);
    }
}

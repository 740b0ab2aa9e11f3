/*
 * Lets the user edit a colour with a saturation/brightness square, a hue bar, a hex text box and
 * preset swatches, and sends every change straight to the apply callback so the caller can show it
 * live. The colour is held as hue, saturation and brightness floats: rgb() builds the packed
 * value, and set and pickFromHsb push it to apply and the hex box. init computes the layout fields
 * that render, mouseClicked and pickAt all read, so the swatch grid arithmetic is repeated and
 * must stay identical in those places. Cancel re-applies the colour captured at construction,
 * while Done and onClose just return to the parent, which is drawn dimmed behind the dialog apart
 * from an optional keep-clear rectangle.
 */
package solletro.client.ui;

import java.awt.Color;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import solletro.client.ui.input.MouseButtonEvent;

/** Colour picker with Done and Cancel buttons; Cancel restores the original colour. */
public final class ColorPickerScreen extends PortScreen {

    /**
     * Height of the title strip passed to GoldUi.window; the square starts 8 px below it.
     */
    private static final int TITLE_H = 29;
    /**
     * Side of the square and height of the hue bar; positions 0..SQUARE-1 map to values 0..1.
     */
    private static final int SQUARE  = 128;
    private static final int BAR     = 12;
    /**
     * Spacing between square, bar and sample column, and also between the dialog and the
     * keep-clear box.
     */
    private static final int GAP     = 6;

    private final Screen parent;
    /**
     * Alpha dropped; re-applied by Cancel and drawn as the lower "old" sample.
     */
    private final int original;
    /**
     * Receives every intermediate colour while dragging or typing, not just the final choice.
     */
    private final IntConsumer apply;

    private final List<Integer> presets;
    private final Runnable automatic;   // null → no auto button
    private final Component automaticLabel;
    /**
     * Queried once per init; the cached array is read as {left, top, right, bottom}.
     */
    private Supplier<int[]> clear;
    private int[] clearBox;
    private boolean menuFont;

    /**
     * Held separately from RGB so a hue survives when saturation or brightness hits zero.
     */
    private float hue, saturation, brightness;

    /** Laid out once in init, read by render and input. */
    private int left, top, right, bottom;
    /**
     * swatch is the preset cell size (12 px), laid out on a 15 px pitch.
     */
    private int squareX, squareY, barX, sampleX, swatchY, swatch;

    private EditBox hex;
    private Button done, cancel, auto;

    /** 0 none, 1 saturation/brightness square, 2 hue bar. */
    private int dragging;
    /** Set while we write hex ourselves so its responder ignores the echo. */
    private boolean typing;

    public ColorPickerScreen(Screen parent, Component title, int rgb,
                             List<Integer> presets, IntConsumer apply,
                             Runnable automatic, Component automaticLabel) {
        super(title);
        this.parent = parent;
        this.original = rgb & 0xFFFFFF;
        this.apply = apply;
        this.presets = presets;
        this.automatic = automatic;
        this.automaticLabel = automaticLabel;

        // For example 0xFF8000 gives roughly hue 0.083, saturation 1, brightness 1.
        float[] hsb = Color.RGBtoHSB((original >> 16) & 0xFF, (original >> 8) & 0xFF, original & 0xFF, null);
        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];
    }

    /** The screen region (left, top, right, bottom) the dialog must not cover. */
    public ColorPickerScreen keepClear(Supplier<int[]> box) {
        // Only read in init, so it must be set before the screen is shown for it to affect the
        // layout.
        this.clear = box;
        return this;
    }

    @Override
    protected void init() {
        menuFont = GoldUi.menuFont();
        // The parent is drawn behind the dialog, so keep it laid out at this screen's size.
        if (parent != null && (parent.width != width || parent.height != height)) {
            parent.resize(minecraft, width, height);
        }

        // Dialog is at most 334 by 217 and keeps a 6 px margin per side on small windows.
        int w = Math.min(width - 12, 334);
        int h = Math.min(height - 12, 217);
        left = (width - w) / 2;
        clearBox = clear == null ? null : clear.get();
        // A box with zero or negative width is treated as no box.
        if (clearBox != null && clearBox[2] > clearBox[0]) {
            // Place the dialog beside the region to keep clear, on the side with more room.
            boolean toRight = width - clearBox[2] >= clearBox[0];
            // Example: width 800, w 334, box {100, 50, 300, 400}: 500 px free on the right is at
            // least 100, so x = 306, which the clamp to 6..460 leaves unchanged.
            int x = toRight ? clearBox[2] + GAP : clearBox[0] - GAP - w;
            // The clamp keeps the 6 px margin, so on a narrow window the dialog can still overlap
            // the box.
            left = Math.max(6, Math.min(width - 6 - w, x));
        }
        top = (height - h) / 2;
        right = left + w;
        bottom = top + h;

        squareX = left + 10;
        squareY = top + TITLE_H + 8;
        barX = squareX + SQUARE + GAP;
        sampleX = barX + BAR + GAP + 4;
        int columnRight = right - 10;

        hex = new EditBox(this.font, sampleX + 4, squareY + 44, columnRight - sampleX - 8, 12, Component.literal("hex"));
        hex.setBordered(false);
        // Seven characters fit a leading '#' plus six hex digits.
        hex.setMaxLength(7);
        hex.setValue(hexOf(rgb()));
        // Only exactly six digits after an optional '#' are applied, so partial input does
        // nothing; set is called with updateText false so the box is not rewritten mid-typing, and
        // non-hex text is dropped by the catch.
        hex.setResponder(text -> {
            if (typing) return;
            String t = text.startsWith("#") ? text.substring(1) : text;
            if (t.length() == 6) {
                try {
                    set(Integer.parseInt(t, 16), false);
                } catch (NumberFormatException ignored) {
                }
            }
        });
        addRenderableWidget(hex);

        swatchY = squareY + 64;
        // Each cell is 12 px on a 15 px pitch, so the last one needs only 12 px, hence the +3; a
        // 147 px column gives 150 / 15 = 10 per row.
        int perRow = Math.max(1, (columnRight - sampleX + 3) / 15);
        swatch = 12;
        // Ceiling division; no presets means zero rows and the buttons move up.
        int rows = (presets.size() + perRow - 1) / perRow;
        int buttonsY = swatchY + rows * 15 + 6;
        // Cancel and Done share the width with a 6 px gap; Done takes any odd pixel.
        int buttonW = (columnRight - sampleX - 6) / 2;

        // The optional full-width button pushes Cancel and Done down by 24 px.
        if (automatic != null) {
            auto = addRenderableWidget(Button.builder(automaticLabel, button -> {
                // Closes without restoring the original, keeping whatever the callback applied.
                automatic.run();
                close();
            }).bounds(sampleX, buttonsY, columnRight - sampleX, 20).build());
            buttonsY += 24;
        }
        cancel = addRenderableWidget(Button.builder(Component.translatableWithFallback("gui.cancel", "Cancel"), button -> {
            apply.accept(original);
            close();
        }).bounds(sampleX, buttonsY, buttonW, 20).build());
        // Done only closes, since apply has already received the current colour.
        done = addRenderableWidget(Button.builder(Component.translatableWithFallback("punchy_moves.ui.done", "Done"), button -> close())
                .bounds(sampleX + buttonW + 6, buttonsY, columnRight - sampleX - buttonW - 6, 20).build());
    }

    private int rgb() {
        // HSBtoRGB sets the alpha byte, so it is masked off to match the 24-bit values used
        // everywhere else.
        return Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
    }

    /** Applies a colour chosen by hex text or preset and moves the picker to it. */
    private void set(int rgb, boolean updateText) {
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        // A grey carries no hue; keep the last one so the square does not jump.
        if (hsb[1] > 0f) {
            this.hue = hsb[0];
        }
        this.saturation = hsb[1];
        this.brightness = hsb[2];
        // The value passed on is masked to 24 bits, while hex formatting masks on its own.
        apply.accept(rgb & 0xFFFFFF);
        if (updateText && hex != null) {
            // typing is raised around setValue so the responder skips this change instead of
            // calling set again.
            typing = true;
            hex.setValue(hexOf(rgb));
            typing = false;
        }
    }

    /** Recompute from hue/sat/bri and apply (hue can be chosen at full black). */
    private void pickFromHsb() {
        // Unlike set, always rewrites the hex text, since a drag has no typed text to preserve.
        int rgb = rgb();
        apply.accept(rgb);
        typing = true;
        hex.setValue(hexOf(rgb));
        typing = false;
    }

    static String hexOf(int rgb) {
        // Uppercase and zero-padded: 0x00FF0A becomes "#00FF0A".
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (parent != null) {
            // Mouse off-screen so none of the parent's widgets light up behind the picker.
            parent.render(g, -1, -1, partialTick);
        }
        // With a box, four fills dim the top strip, bottom strip, and left and right bands between
        // them, leaving the box itself undimmed.
        int[] c = clearBox;
        if (c != null && c[2] > c[0]) {
            g.fill(0, 0, width, c[1], 0x8C000000);
            g.fill(0, c[3], width, height, 0x8C000000);
            g.fill(0, c[1], c[0], c[3], 0x8C000000);
            g.fill(c[2], c[1], width, c[3], 0x8C000000);
        } else {
            g.fill(0, 0, width, height, 0x8C000000);
        }
        GoldUi.window(g, left, top, right, bottom, TITLE_H, 0xFF48494A);
        GoldUi.drawInk(g, font, GoldUi.heading(GoldUi.ellipsize(font, title.getString(), right - left - 24), menuFont),
                left + 12, top + 10, 0xFF1E1E1F);

        // Saturation (x) / brightness (y) square at the current hue.
        for (int x = 0; x < SQUARE; x++) {
            // Column x runs from full brightness at saturation x/127 at the top down to black, so
            // vertical position encodes brightness; this local top shadows the field.
            int top = 0xFF000000 | Color.HSBtoRGB(hue, x / (float) (SQUARE - 1), 1f);
            g.fillGradient(squareX + x, squareY, squareX + x + 1, squareY + SQUARE, top, 0xFF000000);
        }
        GoldUi.outline(g, squareX - 1, squareY - 1, squareX + SQUARE + 1, squareY + SQUARE + 1, 0xFF1E1E1F);
        // Inverse of pickAt: saturation 0.5 lands at round(63.5) = 64 px.
        int cx = squareX + Math.round(saturation * (SQUARE - 1));
        int cy = squareY + Math.round((1f - brightness) * (SQUARE - 1));
        // Ring colour flips so the marker contrasts with light or dark areas.
        int ring = brightness > 0.5f ? 0xFF000000 : 0xFFFFFFFF;
        GoldUi.outline(g, cx - 3, cy - 3, cx + 4, cy + 4, ring);

        // Hue bar.
        int segment = SQUARE / 6;
        for (int i = 0; i < 6; i++) {
            int y0 = squareY + i * segment;
            // 128 / 6 is 21, so the last segment is stretched to reach the bottom: 5 × 21 = 105,
            // leaving 23 px.
            int y1 = i == 5 ? squareY + SQUARE : y0 + segment;
            g.fillGradient(barX, y0, barX + BAR, y1,
                    0xFF000000 | Color.HSBtoRGB(i / 6f, 1f, 1f),
                    0xFF000000 | Color.HSBtoRGB((i + 1) / 6f, 1f, 1f));
        }
        GoldUi.outline(g, barX - 1, squareY - 1, barX + BAR + 1, squareY + SQUARE + 1, 0xFF1E1E1F);
        int hy = squareY + Math.round(hue * (SQUARE - 1));
        g.fill(barX - 2, hy - 1, barX + BAR + 2, hy + 1, 0xFFFFFFFF);

        // Right column: new/old samples, hex, presets.
        int columnRight = right - 10;
        // Upper sample shows the current colour, lower one the original.
        g.fill(sampleX, squareY, columnRight, squareY + 18, 0xFF000000 | rgb());
        g.fill(sampleX, squareY + 18, columnRight, squareY + 34, 0xFF000000 | original);
        GoldUi.outline(g, sampleX - 1, squareY - 1, columnRight + 1, squareY + 35, 0xFF1E1E1F);
        // Dark strip behind the borderless hex box placed in init.
        g.fill(sampleX, squareY + 40, columnRight, squareY + 58, 0xFF1F2021);

        // Must match the grid in init and mouseClicked.
        int perRow = Math.max(1, (columnRight - sampleX + 3) / 15);
        int current = rgb();
        for (int i = 0; i < presets.size(); i++) {
            int x = sampleX + (i % perRow) * 15;
            int y = swatchY + (i / perRow) * 15;
            int color = presets.get(i);
            g.fill(x, y, x + swatch, y + swatch, 0xFF000000 | color);
            GoldUi.outline(g, x - 1, y - 1, x + swatch + 1, y + swatch + 1,
                    color == current ? 0xFFFFD866 : 0xFF1E1E1F);
        }

        // super.render is not called, so the hex box is drawn here and the buttons through
        // GoldUi.button.
        hex.render(g, mouseX, mouseY, partialTick);
        for (GuiEventListener child : children()) {
            if (child instanceof Button b) {
                GoldUi.button(g, font, b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                        b == done ? GoldUi.heading(b.getMessage().getString(), menuFont) : b.getMessage(),
                        b == done, b.isMouseOver(mouseX, mouseY), b.active);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Left button only; the square and bar take priority over the swatches.
        if (event.button() == 0) {
            if (pickAt(event.x(), event.y(), true)) {
                return true;
            }
            int columnRight = right - 10;
            int perRow = Math.max(1, (columnRight - sampleX + 3) / 15);
            // The 3 px gaps between swatches are not clickable.
            for (int i = 0; i < presets.size(); i++) {
                int x = sampleX + (i % perRow) * 15;
                int y = swatchY + (i / perRow) * 15;
                if (event.x() >= x && event.x() < x + swatch && event.y() >= y && event.y() < y + swatch) {
                    set(presets.get(i), true);
                    return true;
                }
            }
        }
        // Anything else goes to the widgets, such as the hex box and buttons.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // dragging is set only by a press; afterwards positions outside the square or bar are
        // clamped, so dragging off the edge still tracks.
        if (dragging != 0 && pickAt(event.x(), event.y(), false)) {
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = 0;
        return super.mouseReleased(event);
    }

    private boolean pickAt(double x, double y, boolean start) {
        // The bar's hit area is 2 px wider per side, matching the marker line drawn in render.
        boolean inSquare = x >= squareX && x < squareX + SQUARE && y >= squareY && y < squareY + SQUARE;
        boolean inBar = x >= barX - 2 && x < barX + BAR + 2 && y >= squareY && y < squareY + SQUARE;
        if (start) {
            // Only a press selects the mode; drags keep the mode chosen at the press.
            dragging = inSquare ? 1 : inBar ? 2 : 0;
        }
        if (dragging == 1) {
            // At squareX + 127 saturation is 1; at squareY brightness is 1, falling to 0 at the
            // bottom row.
            this.saturation = clamp((float) (x - squareX) / (SQUARE - 1));
            this.brightness = 1f - clamp((float) (y - squareY) / (SQUARE - 1));
        } else if (dragging == 2) {
            // A point 64 px down gives hue 64 / 127, about 0.504.
            this.hue = clamp((float) (y - squareY) / (SQUARE - 1));
            // A near-white colour shows no hue; give it some saturation so the change is visible.
            if (saturation < 0.05f && brightness > 0.95f) {
                this.saturation = 0.6f;
            }
        } else {
            return false;
        }
        pickFromHsb();
        return true;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        close();
    }

    private void close() {
        // minecraft is null until the screen has been initialised.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}

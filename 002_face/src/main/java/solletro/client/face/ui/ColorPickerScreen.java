package solletro.client.face.ui;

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

import solletro.client.face.ui.input.MouseButtonEvent;

/** A compact in-world colour picker: a saturation/brightness square, a hue bar, a hex box, swatches. */
public final class ColorPickerScreen extends PortScreen {
    private static final int TITLE_H = 29, SQUARE = 128, BAR = 12, GAP = 6, HEX_W = 56;

    private final Screen parent;
    private final int original;
    private final IntConsumer apply;
    private final List<Integer> presets;
    private final Runnable automatic;
    private final Component automaticLabel;
    // Runs on cancel instead of re-applying the original colour.
    private Runnable cancelAction;
    // Avoidance region in global coordinates, fetched on each init, so the panel floats clear.
    private Supplier<int[]> clear;
    private int[] clearBox;
    private boolean menuFont;

    private float hue, saturation, brightness;
    private int left, top, right, bottom;
    private int squareX, squareY, barX, sampleX, hexRight, swatchY, swatch;
    private EditBox hex;
    private Button done, cancel, auto;

    // Face texels to sample colours from, or null when there are none.
    private int[] face;
    private boolean fromSkin;
    /** 0 = idle, 1 = dragging the square, 2 = dragging the hue bar, 3 = sampling the face. */
    private int dragging;
    /** Guard so setting the hex box does not feed its own responder and re-apply. */
    private boolean typing;

    public ColorPickerScreen(Screen parent, Component title, int rgb, List<Integer> presets,
                             IntConsumer apply, Runnable automatic, Component automaticLabel) {
        super(title);
        this.parent = parent;
        // Alpha is dropped, so cancel restores and the lower sample shows plain RGB.
        this.original = rgb & 0xFFFFFF;
        this.apply = apply;
        this.presets = presets;
        this.automatic = automatic;
        this.automaticLabel = automaticLabel;
        float[] hsb = Color.RGBtoHSB(this.original >> 16 & 0xFF, this.original >> 8 & 0xFF,
                this.original & 0xFF, null);
        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];
    }

    /** An avoidance region in global coordinates, fetched on each init, so the panel floats clear. */
    public ColorPickerScreen keepClear(Supplier<int[]> box) {
        this.clear = box;
        return this;
    }

    /** What cancelling runs instead of re-applying the original colour. */
    public ColorPickerScreen onCancel(Runnable restore) {
        this.cancelAction = restore;
        return this;
    }

    /**
     * Offer a 64-texel face as something to pick colours from. Optional - null or a
     * shorter array leaves no skin toggle at all.
     */
    public ColorPickerScreen sampleFrom(int[] face64) {
        // Cloned, so later changes to the caller's array do not alter the grid. Only the first 64
        // entries are ever read.
        this.face = face64 != null && face64.length >= 64 ? face64.clone() : null;
        return this;
    }

    @Override
    protected void init() {
        // Captured once per init.
        this.menuFont = GoldUi.menuFont();
        // The parent is drawn under this screen, so it is kept laid out at the same size.
        if (parent != null && (parent.width != width || parent.height != height))
            parent.resize(minecraft, width, height);
        // At most 334x217, shrinking to keep a 6px margin on small windows.
        int w = Math.min(width - 12, 334), h = Math.min(height - 12, 217);
        this.left = (width - w) / 2;

        // Slide the whole panel to whichever side of the region has the room.
        this.clearBox = clear == null ? null : clear.get();
        // The box is read as {x0, y0, x1, y1}. An empty or inverted box (x1 <= x0) is ignored, and
        // the panel stays centred.
        if (clearBox != null && clearBox[2] > clearBox[0]) {
            // With width 400, box 100..200 and w 334, the right side has 200 free against 100, so
            // x is 206. The clamp to [6, width - 6 - w] then pulls it back to 60.
            boolean toRight = width - clearBox[2] >= clearBox[0];
            int x = toRight ? clearBox[2] + GAP : clearBox[0] - GAP - w;
            this.left = Math.max(6, Math.min(width - 6 - w, x));
        }
        this.top = (height - h) / 2;
        this.right = left + w;
        this.bottom = top + h;

        squareX = left + 10;
        squareY = top + TITLE_H + 8;
        // The hue bar sits right of the square; skin sampling hides it.
        barX = squareX + SQUARE + GAP;
        sampleX = barX + BAR + GAP + 4;
        // Right edge of the sample column.
        int columnRight = right - 10;
        // The hex box gets the whole column when there is no skin toggle beside it.
        hexRight = face == null ? columnRight : Math.min(columnRight, sampleX + HEX_W);
        // The box is inset 4px inside the backdrop that render draws from sampleX to hexRight.
        hex = new EditBox(font, sampleX + 4, squareY + 44, hexRight - sampleX - 8, 12,
                Component.literal("hex"));
        hex.setBordered(false);
        // Seven characters fit "#" plus six hex digits.
        hex.setMaxLength(7);
        hex.setValue(hexOf(rgb()));
        // Only a full six-digit value applies. The false argument leaves the text alone while the
        // user is still typing.
        hex.setResponder(text -> {
            if (typing) return;
            String digits = text.startsWith("#") ? text.substring(1) : text;
            if (digits.length() == 6) {
                try {
                    set(Integer.parseInt(digits, 16), false);
                } catch (NumberFormatException e) {
                    /* mid-typing garbage is normal; wait for more digits */
                }
            }
        });
        addRenderableWidget(hex);

        swatchY = squareY + 20 + 44;
        // Each swatch is 12px plus a 3px gap, a 15px stride; the +3 lets the last swatch fit
        // without a trailing gap. A 90px column gives (90+3)/15 = 6 per row, and never fewer than
        // 1.
        int perRow = Math.max(1, (columnRight - sampleX + 3) / 15);
        swatch = 12;
        // Ceiling division; an empty preset list gives 0 rows.
        int rows = (presets.size() + perRow - 1) / perRow;
        // Buttons sit below the swatch rows.
        int buttonsY = swatchY + rows * 15 + GAP;
        int buttonW = (columnRight - sampleX - GAP) / 2;

        if (face != null) {
            addRenderableWidget(Button.builder(skinLabel(), b -> {
                fromSkin = !fromSkin;
                b.setMessage(skinLabel());
            }).bounds(hexRight + 4, squareY + 40, Math.max(0, columnRight - hexRight - 4), 18).build());
        }

        if (automatic != null) {
            this.auto = addRenderableWidget(Button.builder(automaticLabel, b -> {
                // Automatic closes without applying any colour from this screen.
                automatic.run();
                close();
            }).bounds(sampleX, buttonsY, columnRight - sampleX, 20).build());
            buttonsY += 24;
        }
        this.cancel = addRenderableWidget(Button.builder(
                Component.translatableWithFallback("gui.cancel", "Cancel"), b -> revert())
                .bounds(sampleX, buttonsY, buttonW, 20).build());
        this.done = addRenderableWidget(Button.builder(
                Component.translatableWithFallback("punchy_moves.ui.done", "Done"), b -> close())
                .bounds(sampleX + buttonW + GAP, buttonsY, columnRight - sampleX - buttonW - GAP, 20).build());
    }

    private void revert() {
        if (cancelAction != null) cancelAction.run();
        else apply.accept(original);
        close();
    }

    // Says what clicking will switch to.
    private Component skinLabel() {
        return fromSkin
                ? Component.translatableWithFallback("punchy_moves.ui.color_square", "Color square")
                : Component.translatableWithFallback("punchy_moves.ui.from_skin", "From your skin");
    }

    /** The face cell under a point, or -1 off the grid / on a transparent texel. */
    private int texelAt(double x, double y) {
        if (!fromSkin || face == null) return -1;
        if (x < squareX || x >= squareX + SQUARE || y < squareY || y >= squareY + SQUARE) return -1;
        // Cells are 16px, and the index is row*8+col. A point 40px right and 20px down is cell
        // 1*8+2 = 10.
        int cell = SQUARE / 8;
        int i = (int) ((y - squareY) / cell) * 8 + (int) ((x - squareX) / cell);
        // Only a zero alpha counts as transparent; partial alpha is still pickable.
        return face[i] >>> 24 == 0 ? -1 : i;
    }

    private int rgb() {
        return Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
    }

    // Hex, swatches and skin texels all land here.
    private void set(int rgb, boolean updateText) {
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null);
        if (hsb[1] > 0) hue = hsb[0]; // Greys carry no hue, so keep the last one.
        saturation = hsb[1];
        brightness = hsb[2];
        apply.accept(rgb & 0xFFFFFF);
        // hex is null until the first init.
        if (updateText && hex != null) {
            typing = true;
            hex.setValue(hexOf(rgb));
            typing = false;
        }
    }

    /**
     * Used after square and bar drags. The typing guard stops the responder from re-parsing the
     * text it is given.
     */
    private void pickFromHsb() {
        int rgb = rgb();
        apply.accept(rgb);
        typing = true;
        hex.setValue(hexOf(rgb));
        typing = false;
    }

    static String hexOf(int rgb) {
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The parent gets the mouse at -1,-1, so it shows no hover under the panel.
        if (parent != null) parent.render(g, -1, -1, partialTick);
        // Dim everything except the clear region.
        int[] c = clearBox;
        // Four strips frame the region and leave it undimmed.
        if (c != null && c[2] > c[0]) {
            g.fill(0, 0, width, c[1], 0x8C000000); // Above the region.
            g.fill(0, c[3], width, height, 0x8C000000); // Below it.
            g.fill(0, c[1], c[0], c[3], 0x8C000000); // Left of it.
            // Right of it.
            g.fill(c[2], c[1], width, c[3], 0x8C000000);
        } else {
            g.fill(0, 0, width, height, 0x8C000000);
        }
        GoldUi.window(g, left, top, right, bottom, TITLE_H, 0xFF48494A);
        GoldUi.drawInk(g, font, GoldUi.heading(
                        GoldUi.ellipsize(font, title.getString(), right - left - 24), menuFont),
                left + 12, top + 10, 0xFF1E1E1F);

        if (fromSkin) {
            // The face as an 8x8 grid of 16px cells; transparent texels show a checkerboard.
            int cell = SQUARE / 8;
            for (int i = 0; i < 64; i++) {
                int x = squareX + (i % 8) * cell, y = squareY + (i / 8) * cell;
                int px = face[i];
                g.fill(x, y, x + cell, y + cell, px >>> 24 == 0
                        ? (i + i / 8) % 2 == 0 ? 0xFF2B2C2D : 0xFF323334 : 0xFF000000 | px);
            }
            GoldUi.outline(g, squareX - 1, squareY - 1, squareX + SQUARE + 1, squareY + SQUARE + 1, 0xFF1E1E1F);
            int hot = texelAt(mouseX, mouseY);
            if (hot >= 0) {
                int x = squareX + (hot % 8) * cell, y = squareY + (hot / 8) * cell;
                GoldUi.outline(g, x, y, x + cell, y + cell, 0xFFFFD866);
            }
        } else {
            // Saturation left to right, brightness top to bottom, under the current hue.
            for (int x = 0; x < SQUARE; x++) {
                // Dividing by SQUARE-1 lets the last column reach full saturation.
                int top = 0xFF000000 | Color.HSBtoRGB(hue, x / (SQUARE - 1f), 1f);
                g.fillGradient(squareX + x, squareY, squareX + x + 1, squareY + SQUARE, top, 0xFF000000);
            }
            GoldUi.outline(g, squareX - 1, squareY - 1, squareX + SQUARE + 1, squareY + SQUARE + 1, 0xFF1E1E1F);
            // Marker is contrast-aware: white reads on the dark half, black on the bright half.
            int cx = squareX + Math.round(saturation * (SQUARE - 1));
            int cy = squareY + Math.round((1 - brightness) * (SQUARE - 1));
            int ring = brightness > 0.5f ? 0xFF000000 : 0xFFFFFFFF;
            GoldUi.outline(g, cx - 3, cy - 3, cx + 4, cy + 4, ring);

            // The hue bar, as six gradient segments.
            int segment = SQUARE / 6;
            for (int i = 0; i < 6; i++) {
                int y0 = squareY + i * segment, y1 = i == 5 ? squareY + SQUARE : y0 + segment;
                g.fillGradient(barX, y0, barX + BAR, y1,
                        0xFF000000 | Color.HSBtoRGB(i / 6f, 1f, 1f),
                        0xFF000000 | Color.HSBtoRGB((i + 1) / 6f, 1f, 1f));
            }
            GoldUi.outline(g, barX - 1, squareY - 1, barX + BAR + 1, squareY + SQUARE + 1, 0xFF1E1E1F);
            int hy = squareY + Math.round(hue * (SQUARE - 1));
            g.fill(barX - 2, hy - 1, barX + BAR + 2, hy + 1, 0xFFFFFFFF);
        }

        // Before and after, so you can see what is leaving as well as what is arriving.
        int columnRight = right - 10;
        g.fill(sampleX, squareY, columnRight, squareY + 18, 0xFF000000 | rgb());
        g.fill(sampleX, squareY + 18, columnRight, squareY + 34, 0xFF000000 | original);
        GoldUi.outline(g, sampleX - 1, squareY - 1, columnRight + 1, squareY + 35, 0xFF1E1E1F);
        g.fill(sampleX, squareY + 40, hexRight, squareY + 58, 0xFF1F2021); // Backdrop behind the hex box.

        // Same layout as init and mouseClicked; all three must stay in step.
        int perRow = Math.max(1, (columnRight - sampleX + 3) / 15);
        int current = rgb();
        for (int i = 0; i < presets.size(); i++) {
            int x = sampleX + (i % perRow) * 15, y = swatchY + (i / perRow) * 15;
            int color = presets.get(i);
            g.fill(x, y, x + swatch, y + swatch, 0xFF000000 | color);
            // A highlight on the swatch matching the current colour.
            GoldUi.outline(g, x - 1, y - 1, x + swatch + 1, y + swatch + 1,
                    color == current ? 0xFFFFD866 : 0xFF1E1E1F);
        }

        hex.render(g, mouseX, mouseY, partialTick);

        // Buttons are painted here from their bounds and state, and the done button gets heading
        // styling.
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
        // Only the left button picks.
        if (event.button() == 0) {
            // The square, hue bar and skin texels first, then the swatches.
            if (pickAt(event.x(), event.y(), true)) return true;
            int columnRight = right - 10;
            int perRow = Math.max(1, (columnRight - sampleX + 3) / 15);
            for (int i = 0; i < presets.size(); i++) {
                int x = sampleX + (i % perRow) * 15, y = swatchY + (i / perRow) * 15;
                if (event.x() >= x && event.x() < x + swatch && event.y() >= y && event.y() < y + swatch) {
                    set(presets.get(i), true);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // A drag only continues what a click started on the square, bar or face.
        if (dragging != 0 && pickAt(event.x(), event.y(), false)) return true;
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends the drag.
        dragging = 0;
        return super.mouseReleased(event);
    }

    private boolean pickAt(double x, double y, boolean start) {
        boolean inSquare = x >= squareX && x < squareX + SQUARE && y >= squareY && y < squareY + SQUARE;
        // The hue bar is hidden while sampling the skin, so it takes no clicks then.
        boolean inBar = !fromSkin && x >= barX - 2 && x < barX + BAR + 2 && y >= squareY && y < squareY + SQUARE;
        if (start) {
            // A click anywhere else starts no drag.
            dragging = inSquare ? fromSkin ? 3 : 1 : inBar ? 2 : 0;
        }
        if (dragging == 3) {
            // Transparent texels are skipped, keeping the last colour.
            int texel = texelAt(x, y);
            if (texel >= 0) set(face[texel] & 0xFFFFFF, true);
            // Face sampling always consumes the event, even off the grid.
            return true;
        }
        if (dragging == 1) {
            // Clamped, so dragging past the square pins the value to the edge.
            saturation = clamp((float) (x - squareX) / (SQUARE - 1));
            brightness = 1 - clamp((float) (y - squareY) / (SQUARE - 1));
        } else if (dragging == 2) {
            hue = clamp((float) (y - squareY) / (SQUARE - 1));
            // A near-white colour would hide the freshly-picked hue,
            // so give the pick some saturation to actually show.
            if (saturation < 0.05f && brightness > 0.95f) saturation = 0.6f;
        } else return false;
        // Only reached for square and bar drags.
        pickFromHsb();
        return true;
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }

    /**
     * Left empty because render draws the parent and dims it itself.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the picker.
        return false;
    }

    @Override
    public void onClose() {
        // Escape leaves without undoing, keeping the applied colour.
        close();
    }

    private void close() {
        // The colour is already applied, so leaving needs no further step. A null parent returns
        // to the game.
        if (minecraft != null) minecraft.setScreen(parent);
    }
}

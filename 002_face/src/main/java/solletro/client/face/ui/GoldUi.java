package solletro.client.face.ui;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Palette and drawing primitives of the menu chrome: letterpressed ink,
 * hard 1px inset bevels and hard offset shadows.
 */
public final class GoldUi {

    private GoldUi() {}

    // ─── palette ────────────────────────────────────────────────────────────

    public static final int BACKDROP = 0x8C000000; // translucent black backdrop
    public static final int WINDOW_EDGE = 0xFF1E1E1F; // hairline outline
    public static final int SHADOW = 0x59000000; // translucent offset shadow
    public static final int TITLEBAR = 0xFFE4E6E6; // title bar fill
    public static final int TITLEBAR_EDGE = 0xFFB1B2B5; // title bar bottom edge
    public static final int TITLE_INK = 0xFF1E1E1F;
    public static final int LETTERPRESS = 0x8CFFFFFF; // 1px light under ink
    public static final int RAIL = 0xFF313233;
    public static final int PANE = 0xFF48494A;
    public static final int ROW_HOVER = 0xFF505152; // hovered tab row
    public static final int SEP = 0xFF323334; // groove dark
    public static final int GROOVE_LIGHT = 0xFF5A5B5C;
    public static final int WELL = 0xFF1F2021; // scrollbar lane
    public static final int OFF_FILL = 0xFF2B2C2D; // toggle groove when off
    public static final int CARD = 0xFF3B3C3D;
    public static final int KNOB = 0xFFD0D1D4; // knob face
    public static final int KNOB_HI = 0xFFE3E4E6; // hovered knob face
    public static final int TRACK = 0xFF2B2C2D;
    public static final int TRACK_LIGHT = 0xFF3A3B3C;
    public static final int LABEL_PLATE = 0xB3161718;
    public static final int SCROLL_THUMB = 0x99B9BABD;
    public static final int SCROLL_THUMB_HOVER = 0xFFD0D1D4;
    public static final int TEXT_1 = 0xFFFFFFFF;
    public static final int TEXT_2 = 0xFFD4D4D4;
    public static final int TEXT_3 = 0xFFBDBDBD;
    public static final int TEXT_DIS = 0xFF7E7F80;
    public static final int BUTTON_INK = 0xFF1E1E1F; // dark ink on neutral buttons

    // Gold accent ramp, light to dark, for primaries + active states.
    public static final int GOLD_50 = 0xFFFFF6D6;
    public static final int GOLD_100 = 0xFFFFE8A3;
    public static final int GOLD_200 = 0xFFFFD866;
    public static final int GOLD_300 = 0xFFFFC93D;
    public static final int GOLD_400 = 0xFFF2B01E; // primary face
    public static final int GOLD_500 = 0xFFD99A0C; // active fill
    public static final int GOLD_600 = 0xFFA87406;
    public static final int GOLD_700 = 0xFF7A5207;
    public static final int GOLD_INK = 0xFF1B1405; // dark ink on gold

    // Button state faces and inks.
    public static final int SECONDARY_HOVER = 0xFFDFE0E2;
    public static final int SECONDARY_PRESSED = 0xFFBDBEC1; // disabled neutral face
    public static final int PRIMARY_DISABLED_FACE = 0xFF6E6A5C;
    public static final int PRIMARY_DISABLED_INK = 0xFF3A3830;

    // ─── bevel presets (hard 1px inset) ──────────────────────────────────────

    public record Bevel(int outline, int face, int highlight, int shine, int depth) {
        public Bevel withFace(int newFace) {
            return new Bevel(outline, newFace, highlight, shine, depth);
        }
    }

    /** LightBevel - keycaps, neutral buttons. */
    public static final Bevel LIGHT = new Bevel(WINDOW_EDGE, KNOB, 0xFFECEDEE, 0xFFF7F7F9, 0xFF58585A);
    /** GoldBevel - primary buttons. */
    public static final Bevel GOLD = new Bevel(WINDOW_EDGE, GOLD_400, GOLD_200, GOLD_100, GOLD_700);
    /** KnobBevel - the resting toggle/slider knob. */
    public static final Bevel KNOB_BEVEL = new Bevel(WINDOW_EDGE, KNOB, 0xFFECEDEE, 0xFFF7F7F9, 0xFF5B5C5F);

    // bevel lip height, in pixels
    public static final int LIP = 2;
    public static final int TOGGLE_W = 30;
    public static final int TOGGLE_H = 14;
    public static final int KNOB_W = 16;
    public static final int KNOB_H = 16;
    public static final int TRACK_H = 6;
    public static final int THUMB_W = 10;
    public static final int THUMB_H = 12;
    // width of the selected-tab indicator bar
    public static final int TAB_BAR = 3;

    private static final ResourceLocation TITLE_FONT =
            ResourceLocation.fromNamespaceAndPath("punchy", "menu_title");
    private static final ResourceLocation TITLE_FONT_FILE =
            ResourceLocation.fromNamespaceAndPath("punchy", "font/menu_title.json");

    // ─── text ────────────────────────────────────────────────────────────────

    /** Whether the {@code punchy:menu_title} font JSON is present in the loaded resources. */
    public static boolean menuFont() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.getResourceManager().getResource(TITLE_FONT_FILE).isPresent();
    }

    /** Uppercased pixel title for {@code menu_title} headings. */
    public static Component heading(String text, boolean menuFont) {
        if (!menuFont) return Component.literal(text);
        // Locale.ROOT keeps the uppercase form independent of the default locale.
        return Component.literal(text.toUpperCase(Locale.ROOT))
                .withStyle(s -> s.withFont(TITLE_FONT));
    }

    /** Copy of {@code text} cut at the end with "..." so it fits {@code maxWidth}. */
    public static String ellipsize(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        // The max(0, ...) keeps the cut width from going negative. When maxWidth is narrower than
        // "...", only the ellipsis is returned, and it can be wider than maxWidth.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ellipsis))) + ellipsis;
    }

    /** The letterpressed label: light 1px under-shadow, then the ink. */
    public static void drawInk(GuiGraphics g, Font font, Component text, int x, int y, int ink) {
        // The light copy one pixel lower is drawn first so the ink covers all of it but its bottom
        // row.
        g.drawString(font, text, x, y + 1, LETTERPRESS, false);
        g.drawString(font, text, x, y, ink, false);
    }

    // ─── primitives ──────────────────────────────────────────────────────────

    /** 1px rect outline; rects too small for an outline are filled solid. */
    public static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Below 2px in either direction the four edges would overlap, so a solid fill gives the
        // same pixels.
        if (x1 - x0 < 2 || y1 - y0 < 2) {
            g.fill(x0, y0, x1, y1, color);
            return;
        }
        g.fill(x0, y0, x1, y0 + 1, color); // top
        g.fill(x0, y1 - 1, x1, y1, color); // bottom
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, color); // left
        g.fill(x1 - 1, y0 + 1, x1, y1 - 1, color); // right
    }

    /** 1px outline just outside the given rect, drawn only when the last input came from the keyboard. */
    public static void focusRing(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || !mc.getLastInputType().isKeyboard()) return;
        outline(g, x0 - 1, y0 - 1, x1 + 1, y1 + 1, GOLD_200);
    }

    /** 1px dark + 1px light groove line. */
    public static void groove(GuiGraphics g, int x0, int x1, int y) {
        g.fill(x0, y, x1, y + 1, SEP);
        g.fill(x0, y + 1, x1, y + 2, GROOVE_LIGHT);
    }

    /** Vertical two-tone groove. */
    public static void vgroove(GuiGraphics g, int x, int y0, int y1) {
        g.fill(x, y0, x + 1, y1, SEP);
        g.fill(x + 1, y0, x + 2, y1, GROOVE_LIGHT);
    }

    /** Hard 1px inset bevel; {@code pressed} lowers the top by {@code depth}
     *  pixels and drops the depth band. */
    public static void bevel(GuiGraphics g, int x0, int y0, int x1, int y1,
                             Bevel b, int depth, boolean pressed) {
        // Pressing moves the top edge down by depth and drops the band, so the face keeps the same
        // bottom edge and appears to sink. With y0=0, y1=20 and depth 2, the face spans rows 1 to
        // 17 with the band at 17 to 19 at rest, and rows 3 to 19 when pressed.
        int top = pressed ? y0 + depth : y0;
        int band = pressed ? 0 : depth;
        outline(g, x0, top, x1, y1, b.outline());
        int fx0 = x0 + 1;
        int fx1 = x1 - 1;
        int fy0 = top + 1;
        int fy1 = y1 - 1 - band;
        // Too small for highlight, shine and face. The face is filled down to y1-1, covering the
        // band area as well.
        if (fx1 - fx0 < 2 || fy1 - fy0 < 2) {
            g.fill(fx0, fy0, fx1, y1 - 1, b.face());
            return;
        }
        g.fill(fx0, fy0, fx1, fy0 + 1, b.highlight()); // top highlight
        g.fill(fx0, fy0 + 1, fx0 + 1, fy1 - 1, b.highlight()); // left highlight
        g.fill(fx1 - 1, fy0 + 1, fx1, fy1 - 1, b.highlight()); // right highlight
        g.fill(fx0, fy1 - 1, fx1, fy1, b.shine()); // bottom shine
        g.fill(fx0 + 1, fy0 + 1, fx1 - 1, fy1 - 1, b.face());
        if (band > 0) g.fill(fx0, fy1, fx1, y1 - 1, b.depth()); // depth band
    }

    /** Window chrome: two offset shadow layers, hairline outline, title bar with
     *  its bottom edge, and the body filled with {@code backdrop}. */
    public static void window(GuiGraphics g, int x0, int y0, int x1, int y1,
                              int titleHeight, int backdrop) {
        // Shadows go first, so the outline and fills paint over the parts inside the window.
        g.fill(x0 + 4, y0 + 4, x1 + 4, y1 + 4, SHADOW);
        g.fill(x0 + 2, y0 + 2, x1 + 2, y1 + 2, SHADOW);
        outline(g, x0, y0, x1, y1, WINDOW_EDGE);
        // The title fill stops 2 rows short of titleHeight, and the edge takes those 2 rows. With
        // titleHeight 20, the fill covers y0+1 to y0+18, the edge y0+18 to y0+20, and the body
        // starts at y0+20.
        g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + titleHeight - 2, TITLEBAR);
        g.fill(x0 + 1, y0 + titleHeight - 2, x1 - 1, y0 + titleHeight, TITLEBAR_EDGE);
        g.fill(x0 + 1, y0 + titleHeight, x1 - 1, y1 - 1, backdrop);
    }

    /** Beveled button: primary = gold bevel + dark gold ink label,
     *  neutral = light bevel + dark ink. State recolors only, no size shift. */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h,
                              Component label, boolean primary, boolean hot, boolean active) {
        Bevel base = primary ? GOLD : LIGHT;
        // A disabled state wins over hover.
        int face = !active ? (primary ? PRIMARY_DISABLED_FACE : SECONDARY_PRESSED)
                : hot ? (primary ? GOLD_300 : SECONDARY_HOVER)
                : base.face();
        bevel(g, x, y, x + w, y + h, base.withFace(face), 2, false);
        int ink = !active ? (primary ? PRIMARY_DISABLED_INK : TEXT_DIS)
                : (primary ? GOLD_INK : BUTTON_INK);
        // Labels wider than w-8 are cut, leaving 4px clear on each side.
        Component shown = font.width(label) <= w - 8
                ? label : Component.literal(ellipsize(font, label.getString(), w - 8));
        // Centres 8px-high text on the face above the lip. With h=20, the face runs y+1 to y+17
        // and the text top is y+5.
        int faceTop = y + 1;
        int faceBottom = y + h - 1 - LIP;
        drawInk(g, font, shown, x + (w - font.width(shown)) / 2,
                faceTop + (faceBottom - faceTop - 8) / 2, ink);
    }

    /** Sliding-knob toggle: 30x14 groove with a 16x16 knob bevel. When on, the knob
     *  sits right and the groove left of it is gold with a light "I" mark;
     *  when off, the knob sits left and the groove shows an "O" glyph. */
    public static void toggle(GuiGraphics g, int x, int y, boolean on, boolean hot) {
        // With KNOB_H 16 and TOGGLE_H 14 this is y+2, so the groove bottom lines up with the knob
        // bottom.
        int gy = y + KNOB_H - TOGGLE_H;
        int knobX = on ? x + TOGGLE_W - KNOB_W : x;
        int kx1 = knobX + KNOB_W;
        // Groove edges are drawn only beside the knob, which is drawn last over the middle. When
        // on, the right pieces have zero width; when off, the left pieces do.
        g.fill(x, gy, knobX, gy + 1, WINDOW_EDGE); // groove top
        g.fill(kx1, gy, x + TOGGLE_W, gy + 1, WINDOW_EDGE);
        g.fill(x, gy + TOGGLE_H - 1, knobX, gy + TOGGLE_H, WINDOW_EDGE); // groove bottom
        g.fill(kx1, gy + TOGGLE_H - 1, x + TOGGLE_W, gy + TOGGLE_H, WINDOW_EDGE);
        if (knobX > x) g.fill(x, gy + 1, x + 1, gy + TOGGLE_H - 1, WINDOW_EDGE); // side ties
        if (kx1 < x + TOGGLE_W) {
            g.fill(x + TOGGLE_W - 1, gy + 1, x + TOGGLE_W, gy + TOGGLE_H - 1, WINDOW_EDGE);
        }
        if (on) {
            g.fill(x + 1, gy + 1, knobX, gy + 2, GOLD_300); // lifted highlight
            g.fill(x + 1, gy + 2, knobX, gy + TOGGLE_H - 1, GOLD_500);
            g.fill(x + 7, gy + 4, x + 8, gy + 10, GOLD_50);
        } else {
            // Starts at the knob's right edge, x+KNOB_W, and stops inside the right side tie.
            g.fill(x + KNOB_W, gy + 1, x + TOGGLE_W - 1, gy + TOGGLE_H - 1, OFF_FILL);
            int bx = x + 20;
            g.fill(bx + 1, gy + 4, bx + 4, gy + 5, TEXT_2); // o glyph
            g.fill(bx + 1, gy + 9, bx + 4, gy + 10, TEXT_2);
            g.fill(bx, gy + 5, bx + 1, gy + 9, TEXT_2);
            g.fill(bx + 4, gy + 5, bx + 5, gy + 9, TEXT_2);
        }
        bevel(g, knobX, y, knobX + KNOB_W, y + KNOB_H,
                KNOB_BEVEL.withFace(hot ? KNOB_HI : KNOB), 2, false);
    }

    /** Slider track + bevel thumb: outlined track, gold fill between origin and value,
     *  a tick at the default value, and a knob bevel that is pressed and ringed while dragged. */
    public static void slider(GuiGraphics g, int x0, int x1, int ty, float value,
                              float origin, float defaultValue, boolean hot, boolean dragging) {
        outline(g, x0, ty, x1, ty + TRACK_H, WINDOW_EDGE);
        // Thumb centres travel from x0+THUMB_W/2 to x1-THUMB_W/2, so value 0 to 1 maps onto the
        // track width minus the thumb. With x0=0 and x1=110, span is 100 and value 0.5 puts the
        // centre at 55. The floor of 1 keeps a very narrow track from giving a zero or negative
        // span.
        float span = Math.max(1, x1 - x0 - THUMB_W);
        float thumbX = x0 + THUMB_W / 2f + value * span;
        // A negative origin anchors the fill at the inner left edge instead of at a value
        // position.
        float originX = origin < 0f ? x0 + 1 : x0 + THUMB_W / 2f + origin * span;
        int i0 = x0 + 1;
        int i1 = x1 - 1;
        // Taking min and max lets the fill run from origin to thumb in either direction. Both ends
        // are clamped to the inner track, x0+1 to x1-1, so the fill never covers the outline.
        int f0 = Math.max(i0, Math.min(i1, Math.round(Math.min(originX, thumbX))));
        int f1 = Math.max(i0, Math.min(i1, Math.round(Math.max(originX, thumbX))));
        trackPart(g, i0, f0, ty, TRACK_LIGHT, TRACK); // left of the fill
        trackPart(g, f0, f1, ty, GOLD_300, GOLD_500); // the fill
        trackPart(g, f1, i1, ty, TRACK_LIGHT, TRACK); // right of the fill
        int dx = Math.round(x0 + THUMB_W / 2f + defaultValue * span);
        g.fill(dx, ty - 4, dx + 1, ty - 1, GOLD_600); // default-value tick
        // ky centres the 12px thumb on the 6px track, giving ty-3.
        int kx = Math.round(thumbX - THUMB_W / 2f);
        int ky = ty + TRACK_H / 2 - THUMB_H / 2;
        // The ring starts at ky+LIP-1 because a dragged thumb is drawn pressed, and its top drops
        // by the depth of 2, which equals LIP.
        if (dragging) outline(g, kx - 1, ky + LIP - 1, kx + THUMB_W + 1, ky + THUMB_H + 1, GOLD_200);
        bevel(g, kx, ky, kx + THUMB_W, ky + THUMB_H,
                KNOB_BEVEL.withFace(hot || dragging ? KNOB_HI : KNOB), 2, dragging);
    }

    /** {@code top} is the single lit highlight row, {@code face} the fill below it. */
    private static void trackPart(GuiGraphics g, int a, int b, int ty, int top, int face) {
        // Empty or reversed ranges draw nothing.
        if (b <= a) return;
        // The track outline owns rows ty and ty+TRACK_H-1. This fills only the rows between them.
        g.fill(a, ty + 1, b, ty + 2, top);
        g.fill(a, ty + 2, b, ty + TRACK_H - 1, face);
    }

    /** Scrollbar lane: flat WELL with a flat thumb, brighter while dragged. */
    public static void scrollbar(GuiGraphics g, int x, int top, int bottom, int width,
                                 int thumbTop, int thumbBottom, boolean dragging) {
        g.fill(x, top, x + width, bottom, WELL);
        // The thumb is inset 1px from each side of the lane.
        g.fill(x + 1, thumbTop, x + width - 1, thumbBottom,
                dragging ? KNOB : SCROLL_THUMB);
    }

    /** Tab row: pane fill with grooves and a gold indicator bar when selected, else a hover fill. */
    public static void tab(GuiGraphics g, Font font, int x, int y, int w, int h,
                           String label, boolean selected, boolean hot) {
        if (selected) {
            g.fill(x, y, x + w, y + 1, GROOVE_LIGHT);
            g.fill(x, y + 1, x + w, y + h - 1, PANE);
            g.fill(x, y + h - 1, x + w, y + h, SEP);
            g.fill(x, y, x + TAB_BAR, y + h, GOLD_400); // the indicator bar
        } else if (hot) {
            g.fill(x, y, x + w, y + h, ROW_HOVER);
        }
        // The text sits 7px right of the indicator bar, and the width leaves 7px on both sides.
        String shown = ellipsize(font, label, w - TAB_BAR - 14);
        g.drawString(font, shown, x + TAB_BAR + 7, y + (h - 8) / 2,
                selected || hot ? TEXT_1 : TEXT_2, false);
    }

    /** Compact keycap for the controls list. */
    public static void keycap(GuiGraphics g, Font font, int x, int y, int w, int h, String key) {
        // A depth band is only drawn on keycaps at least 14px tall. faceBottom mirrors that so the
        // text centres on the visible face.
        bevel(g, x, y, x + w, y + h, LIGHT, h >= 14 ? 1 : 0, false);
        String shown = ellipsize(font, key, w - 6);
        int faceBottom = y + h - 1 - (h >= 14 ? 1 : 0);
        drawInk(g, font, Component.literal(shown), x + (w - font.width(shown)) / 2,
                y + 1 + (faceBottom - y - 1 - 8) / 2, BUTTON_INK);
    }

}

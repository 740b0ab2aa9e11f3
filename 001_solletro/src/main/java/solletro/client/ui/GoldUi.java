package solletro.client.ui;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Palette and drawing helpers for the gold-themed menus of this mod.
 */
public final class GoldUi {
    // Scrim and window chrome.
    public static final int BACKDROP = 0x8C000000;
    public static final int WINDOW_EDGE = 0xFF1E1E1F;
    public static final int SHADOW = 0x59000000;
    public static final int TITLEBAR = 0xFFE4E6E6;
    public static final int TITLEBAR_EDGE = 0xFFB1B2B5;
    public static final int TITLE_INK = 0xFF1E1E1F;

    public static final int RAIL = 0xFF313233;
    public static final int PANE = 0xFF48494A;
    public static final int ROW_HOVER = 0xFF505152;
    public static final int SEP = 0xFF323334;

    public static final int GROOVE_LIGHT = 0xFF5A5B5C;

    public static final int WELL = 0xFF1F2021;

    public static final int OFF_FILL = 0xFF2B2C2D;
    public static final int KNOB = 0xFFD0D1D4;
    public static final int KNOB_HI = 0xFFE3E4E6;
    public static final int TRACK = 0xFF2B2C2D;
    public static final int TRACK_LIGHT = 0xFF3A3B3C;

    public static final int LABEL_PLATE = 0xB3161718;
    public static final int SCROLL_THUMB = 0x99B9BABD;
    public static final int SCROLL_THUMB_HOVER = 0xFFD0D1D4;

    public static final int TEXT_1 = 0xFFFFFFFF;
    public static final int TEXT_2 = 0xFFD4D4D4;
    public static final int TEXT_3 = 0xFFBDBDBD;
    public static final int TEXT_DIS = 0xFF7E7F80;
    public static final int BUTTON_INK = 0xFF1E1E1F;

    public static final int GOLD_50 = 0xFFFFF6D6;
    public static final int GOLD_100 = 0xFFFFE8A3;
    public static final int GOLD_200 = 0xFFFFD866;
    public static final int GOLD_300 = 0xFFFFC93D;
    public static final int GOLD_400 = 0xFFF2B01E;
    public static final int GOLD_500 = 0xFFD99A0C;
    public static final int GOLD_600 = 0xFFA87406;
    public static final int GOLD_700 = 0xFF7A5207;

    public static final int GOLD_INK = 0xFF1B1405;

    public static final int SECONDARY_HOVER = 0xFFDFE0E2;
    public static final int SECONDARY_PRESSED = 0xFFBDBEC1;

    public static final int PRIMARY_DISABLED_FACE = 0xFF6E6A5C;
    public static final int PRIMARY_DISABLED_INK = 0xFF3A3830;

    /**
     * A bevel colour set: {@code outline} is the hairline ring, {@code face} the
     * body, {@code highlight} the lit top, left and right edges, {@code shine} the
     * bottom edge, {@code depth} the drop-shadow band along the base.
     */
    public record Bevel(int outline, int face, int highlight, int shine, int depth) {
        /**
         * Records are immutable, so this returns a copy that keeps the ring and edge colours and
         * swaps only the body, for hover and disabled faces.
         */
        public Bevel withFace(int newFace) {
            return new Bevel(this.outline, newFace, this.highlight, this.shine, this.depth);
        }
    }

    /** Light faces for secondary controls. */
    public static final Bevel LIGHT = new Bevel(
            0xFF1E1E1F, 0xFFD0D1D4, 0xFFECEDEE, 0xFFF7F7F9, 0xFF58585A);

    /** Golden face for the primary call to action. */
    public static final Bevel GOLD = new Bevel(
            0xFF1E1E1F, 0xFFF2B01E, 0xFFFFD866, 0xFFFFE8A3, 0xFF7A5207);

    /** Knob face of switches and slider thumbs. */
    public static final Bevel KNOB_BEVEL = new Bevel(
            0xFF1E1E1F, 0xFFD0D1D4, 0xFFECEDEE, 0xFFF7F7F9, 0xFF5B5C5F);

    /** Bevel depth of raised controls. */
    public static final int LIP = 2;

    /**
     * The knob is 2px taller than the 14px track and their bottoms line up. On a 30px switch the
     * 16px knob travels 14px between its two ends.
     */
    public static final int TOGGLE_W = 30;
    public static final int TOGGLE_H = 14;
    public static final int KNOB_W = 16;
    public static final int KNOB_H = 16;
    public static final int TRACK_H = 6;
    public static final int THUMB_W = 10;
    public static final int THUMB_H = 12;

    /**
     * Width of the gold bar at a selected tab's left edge. The label is offset past it.
     */
    public static final int TAB_BAR = 3;

    /** The menu title font and its definition file. */
    private static final ResourceLocation TITLE_FONT =
            ResourceLocation.fromNamespaceAndPath("punchy", "menu_title");
    /**
     * The font id resolves to this definition file in the same namespace. Its presence is what
     * decides whether the title font can be used.
     */
    private static final ResourceLocation TITLE_FONT_FILE =
            ResourceLocation.fromNamespaceAndPath("punchy", "font/menu_title.json");

    private GoldUi() {
    }

    /**
     * Reports whether the menu title font is present in the currently loaded
     * resources.
     *
     * @return true when the definition of {@code punchy:menu_title} can be found
     */
    public static boolean menuFont() {
        // Before the client exists there is no resource manager to ask, so the answer is false.
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null
                && minecraft.getResourceManager().getResource(TITLE_FONT_FILE).isPresent();
    }

    /**
     * A panel heading in the menu title font.
     *
     * @return the heading component, uppercased and set in {@code punchy:menu_title},
     *     or the plain string when the font is not available
     */
    public static Component heading(String text, boolean menuFont) {
        if (!menuFont) {
            return Component.literal(text);
        }
        // Locale.ROOT keeps the uppercasing the same whatever the user's default locale is.
        String caps = text.toUpperCase(Locale.ROOT);
        return Component.literal(caps).withStyle(style -> style.withFont(TITLE_FONT));
    }

    /**
     * Shortens text that does not fit rather than letting it spill out of its
     * control.
     *
     * @param font the font to measure with
     * @param text the text that may not fit
     * @param width the pixel width it has to fit in
     * @return the text, shortened with an ellipsis if it was too wide
     */
    public static String ellipsize(Font font, String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        String ellipsis = "...";
        // The ellipsis's own width is reserved first. When the width is narrower than the
        // ellipsis, this clamps to zero and the result is just "...", which can still be wider
        // than the given width.
        int fitted = Math.max(0, width - font.width(ellipsis));
        return font.plainSubstrByWidth(text, fitted) + ellipsis;
    }

    /**
     * Draws text over a copy of itself one pixel lower in the letterpress colour.
     */
    public static void drawInk(GuiGraphics g, Font font, Component text, int x, int y, int ink) {
        // The drop goes first so the main ink covers it. Passing false turns off the font's
        // built-in shadow, which would add a second drop.
        g.drawString(font, text, x, y + 1, LETTERPRESS, false);
        g.drawString(font, text, x, y, ink, false);
    }

    /** Translucent white drop beneath embossed text. */
    public static final int LETTERPRESS = 0x8CFFFFFF;

    /** Draws the single-pixel ring every control is drawn inside. */
    public static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // A ring needs at least 2px each way. Anything thinner is filled solid, because the edges
        // would overlap.
        if (x1 - x0 < 2 || y1 - y0 < 2) {
            g.fill(x0, y0, x1, y1, color);
            return;
        }
        // The top and bottom rows span the full width and the sides stop short of them, so no
        // pixel is painted twice. This matters for translucent colours.
        g.fill(x0, y0, x1, y0 + 1, color);
        g.fill(x0, y1 - 1, x1, y1, color);
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
        g.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }

    /**
     * Draws a focus ring one pixel outside a control, only when the last input
     * came from the keyboard.
     */
    public static void focusRing(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Minecraft minecraft = Minecraft.getInstance();
        // The ring appears only for keyboard navigation. With no client, nothing is drawn.
        if (minecraft == null || !minecraft.getLastInputType().isKeyboard()) {
            return;
        }
        // The ring lies one pixel outside the given bounds, so callers must leave that pixel free.
        outline(g, x0 - 1, y0 - 1, x1 + 1, y1 + 1, GOLD_200);
    }

    /**
     * Draws a horizontal two-pixel groove: a dark line with a lighter line
     * under it.
     *
     * @param g the context to draw into
     * @param x0 the left edge
     * @param x1 the right edge
     * @param y the top edge of the dark step
     */
    public static void groove(GuiGraphics g, int x0, int x1, int y) {
        g.fill(x0, y, x1, y + 1, SEP);
        g.fill(x0, y + 1, x1, y + 2, GROOVE_LIGHT);
    }

    /**
     * Vertical form of {@link #groove}, for splitting two columns: a dark
     * step with a light line at its right.
     *
     * @param g the context to draw into
     * @param x the left edge of the dark step
     * @param y0 the top edge
     * @param y1 the bottom edge
     */
    public static void vgroove(GuiGraphics g, int x, int y0, int y1) {
        g.fill(x, y0, x + 1, y1, SEP);
        g.fill(x + 1, y0, x + 2, y1, GROOVE_LIGHT);
    }

    /**
     * Draws a beveled panel: outline ring, body, a highlight along the top,
     * left and right, a shine line at the bottom of the face and a
     * {@code depth}px drop-shadow band along the base. When pressed, the whole
     * control is shifted down by {@code depth} and no band is drawn. Too small
     * a face is filled flat.
     *
     * @param g the context to draw into
     * @param x0 the left edge in GUI pixels
     * @param y0 the top edge in GUI pixels
     * @param x1 the right edge in GUI pixels
     * @param y1 the bottom edge in GUI pixels, including the depth band
     * @param b the colour set to paint with
     * @param depth the bottom shadow band's height in pixels
     * @param pressed whether the control is recessed (no depth band drawn)
     */
    public static void bevel(GuiGraphics g, int x0, int y0, int x1, int y1, Bevel b,
            int depth, boolean pressed) {
        // Pressing moves the top down by depth while y1 stays fixed, so the control sinks and gets
        // shorter instead of sliding over what lies below it.
        int top = pressed ? y0 + depth : y0;
        int band = pressed ? 0 : depth;
        outline(g, x0, top, x1, y1, b.outline());
        int fx0 = x0 + 1;
        int fx1 = x1 - 1;
        int fy0 = top + 1;
        // The face stops above the bottom ring row and the band. For example, y0=0, y1=20, depth 2
        // gives a face over rows 1..16, the band over rows 17..18 and the ring on row 19.
        int fy1 = y1 - 1 - band;
        if (fx1 - fx0 < 2 || fy1 - fy0 < 2) {
            // The flat fill runs down to y1-1, over the space a band would take, so a small
            // control shows no band.
            g.fill(fx0, fy0, fx1, y1 - 1, b.face());
            return;
        }
        // Top highlight row, then the side highlights between it and the shine row, then the inner
        // body. None of these fills overlap.
        g.fill(fx0, fy0, fx1, fy0 + 1, b.highlight());
        g.fill(fx0, fy0 + 1, fx0 + 1, fy1 - 1, b.highlight());
        g.fill(fx1 - 1, fy0 + 1, fx1, fy1 - 1, b.highlight());
        g.fill(fx0, fy1 - 1, fx1, fy1, b.shine());
        g.fill(fx0 + 1, fy0 + 1, fx1 - 1, fy1 - 1, b.face());
        if (band > 0) {
            // The band fills the rows between the face's shine line and the bottom ring row.
            g.fill(fx0, fy1, fx1, y1 - 1, b.depth());
        }
    }

    /**
     * Draws a window: a two-step drop shadow, the ringed chrome, a title bar
     * with a darker rule under it, and the body fill.
     *
     * @param g the context to draw into
     * @param x0 the left edge in GUI pixels
     * @param y0 the top edge in GUI pixels
     * @param x1 the right edge in GUI pixels
     * @param y1 the bottom edge in GUI pixels
     * @param titleHeight the title bar's height in pixels
     * @param body the body fill below the title bar
     */
    public static void window(GuiGraphics g, int x0, int y0, int x1, int y1,
            int titleHeight, int body) {
        // The two translucent shadows overlap. Where both fall the shade is darker, which gives
        // the two steps. They are drawn first so the opaque window covers their inner part.
        g.fill(x0 + 4, y0 + 4, x1 + 4, y1 + 4, SHADOW);
        g.fill(x0 + 2, y0 + 2, x1 + 2, y1 + 2, SHADOW);
        outline(g, x0, y0, x1, y1, WINDOW_EDGE);
        // With titleHeight 26, the bar covers rows 1..23, the darker rule rows 24..25, and the
        // body starts at row 26.
        g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + titleHeight - 2, TITLEBAR);
        g.fill(x0 + 1, y0 + titleHeight - 2, x1 - 1, y0 + titleHeight, TITLEBAR_EDGE);
        g.fill(x0 + 1, y0 + titleHeight, x1 - 1, y1 - 1, body);
    }

    /**
     * Draws one button: a raised bevel with a two-pixel depth band and its
     * label centred on the face, shortened if it does not fit.
     *
     * @param g the context to draw into
     * @param font the font to measure and draw with
     * @param x the left edge in GUI pixels
     * @param y the top edge in GUI pixels
     * @param w the full width in pixels, shadow included
     * @param h the full height in pixels, shadow included
     * @param label the text to centre on the face
     * @param primary whether this is the golden call to action
     * @param hot whether hover or keyboard focus selects it
     * @param active whether it reacts at all
     */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h, Component label,
            boolean primary, boolean hot, boolean active) {
        final int depth = LIP;

        Bevel base = primary ? GOLD : LIGHT;
        int face;
        // Disabled wins over hot, so a disabled button never shows a hover face.
        if (!active) {
            face = primary ? PRIMARY_DISABLED_FACE : SECONDARY_PRESSED;
        } else if (hot) {
            face = primary ? GOLD_300 : SECONDARY_HOVER;
        } else {
            face = base.face();
        }
        bevel(g, x, y, x + w, y + h, base.withFace(face), depth, false);

        int ink = !active ? (primary ? PRIMARY_DISABLED_INK : TEXT_DIS)
                : (primary ? GOLD_INK : TITLE_INK);
        // 8px of horizontal padding in total. A label that fits keeps its own style; a shortened
        // one is rebuilt from plain text and loses it.
        Component shown = font.width(label) <= w - 8
                ? label : Component.literal(ellipsize(font, label.getString(), w - 8));
        int faceTop = y + 1;
        // Face rows sit between the top ring and the band. For h=20 the face spans y+1..y+17 and
        // the 8px-high text goes at y+5.
        int faceBottom = y + h - 1 - depth;
        drawInk(g, font, shown, x + (w - font.width(shown)) / 2,
                faceTop + (faceBottom - faceTop - 8) / 2, ink);
    }

    /**
     * Draws a switch at a top-left anchor. Off puts the knob at the left over a
     * dark track with a small ring mark; on puts it at the right over a gold
     * track with a light bar mark.
     *
     * @param g the context to draw into
     * @param x the switch's left edge in GUI pixels
     * @param y the top of the {@link #KNOB_W}x{@link #KNOB_H} knob
     * @param on whether the switch reads on
     * @param hot whether hover or keyboard focus selects it
     */
    public static void toggle(GuiGraphics g, int x, int y, boolean on, boolean hot) {
        // The track is aligned to the knob's bottom, so ty = y+2.
        int ty = y + KNOB_H - TOGGLE_H;
        int th = TOGGLE_H;
        int right = x + TOGGLE_W;
        int knobX = on ? right - KNOB_W : x;
        int kx1 = knobX + KNOB_W;

        // Track edges are drawn only where the knob does not cover them. The end cap on the knob's
        // side is left out.
        g.fill(x, ty, knobX, ty + 1, WINDOW_EDGE);
        g.fill(kx1, ty, right, ty + 1, WINDOW_EDGE);
        g.fill(x, ty + th - 1, knobX, ty + th, WINDOW_EDGE);
        g.fill(kx1, ty + th - 1, right, ty + th, WINDOW_EDGE);
        if (knobX > x) {
            g.fill(x, ty + 1, x + 1, ty + th - 1, WINDOW_EDGE);
        }
        if (kx1 < right) {
            g.fill(right - 1, ty + 1, right, ty + th - 1, WINDOW_EDGE);
        }

        if (on) {
            g.fill(x + 1, ty + 1, knobX, ty + 2, GOLD_300);
            g.fill(x + 1, ty + 2, knobX, ty + th - 1, GOLD_500);
            // The light bar mark sits in the gold part, left of the knob at its right end.
            g.fill(x + 7, ty + 4, x + 8, ty + 10, GOLD_50);
        } else {
            g.fill(kx1, ty + 1, right - 1, ty + th - 1, TRACK);
            // The ring mark at x+20..x+25 lies inside the dark part, which spans x+16..x+29 when
            // the knob is at the left. The ring's corner pixels are left out.
            int ox = x + 20;
            g.fill(ox + 1, ty + 4, ox + 4, ty + 5, TEXT_2);
            g.fill(ox + 1, ty + 9, ox + 4, ty + 10, TEXT_2);
            g.fill(ox, ty + 5, ox + 1, ty + 9, TEXT_2);
            g.fill(ox + 4, ty + 5, ox + 5, ty + 9, TEXT_2);
        }
        // The knob is drawn last so it overlaps both track ends.
        bevel(g, knobX, y, kx1, y + KNOB_H, KNOB_BEVEL.withFace(hot ? KNOB_HI : KNOB), LIP, false);
    }

    /**
     * Draws a slider: an outlined track, a gold fill between the origin and the
     * value (or from the left end when there is no origin), a default tick
     * above the track and a beveled thumb centred on the value.
     *
     * @param g the context to draw into
     * @param x0 the anchor of the track's left end in GUI pixels
     * @param x1 the anchor of the track's right end in GUI pixels
     * @param ty the top of the track strip in GUI pixels
     * @param value the current fill, 0..1 along the track
     * @param origin the fill's start, 0..1, or negative to fill from the left end
     * @param defaultValue the default's position, 0..1, for its tick
     * @param hot whether the thumb reads as selected
     * @param dragging whether it reads as held
     */
    public static void slider(GuiGraphics g, int x0, int x1, int ty,
            float value, float origin, float defaultValue, boolean hot, boolean dragging) {
        outline(g, x0, ty, x1, ty + TRACK_H, WINDOW_EDGE);
        // Span is how far the thumb's centre can travel. It is floored at 1 so a track narrower
        // than the thumb still maps values. For example, x0=0 and x1=110 give span 100, and a
        // value of 0.5 puts the centre at 55.
        float span = Math.max(1, x1 - x0 - THUMB_W);
        float center = x0 + THUMB_W / 2f + value * span;
        float start = origin < 0 ? x0 + 1 : x0 + THUMB_W / 2f + origin * span;
        int i0 = x0 + 1;
        int i1 = x1 - 1;
        // Both fill ends are ordered and clamped to the inner track, so the fill works whichever
        // side of the value the origin lies.
        int f0 = Math.max(i0, Math.min(i1, Math.round(Math.min(start, center))));
        int f1 = Math.max(i0, Math.min(i1, Math.round(Math.max(start, center))));
        // Plain track, gold fill between origin and value, plain track again.
        trackPart(g, i0, f0, ty, TRACK_LIGHT, TRACK);
        trackPart(g, f0, f1, ty, GOLD_300, GOLD_500);
        trackPart(g, f1, i1, ty, TRACK_LIGHT, TRACK);
        // Default-value tick above the track.
        int dx = Math.round(x0 + THUMB_W / 2f + defaultValue * span);
        // The tick is 3px tall and ends 1px above the track.
        g.fill(dx, ty - 4, dx + 1, ty - 1, GOLD_600);
        int kx = Math.round(center - THUMB_W / 2f);
        // With a 6px track and a 12px thumb, the thumb starts 3px above the track top.
        int ky = ty + TRACK_H / 2 - THUMB_H / 2;
        if (dragging) {
            // The ring's top sits LIP lower because a pressed bevel drops its top by LIP.
            outline(g, kx - 1, ky + LIP - 1,
                    kx + THUMB_W + 1, ky + THUMB_H + 1, GOLD_200);
        }
        bevel(g, kx, ky, kx + THUMB_W, ky + THUMB_H,
                KNOB_BEVEL.withFace(hot || dragging ? KNOB_HI : KNOB), LIP, dragging);
    }

    /** One track segment, top stripe then recessed floor. */
    private static void trackPart(GuiGraphics g, int a, int b, int ty, int top, int face) {
        if (b <= a) {
            return;
        }
        g.fill(a, ty + 1, b, ty + 2, top);
        g.fill(a, ty + 2, b, ty + TRACK_H - 1, face);
    }

    /**
     * Draws a scrollbar groove and thumb between two y positions.
     *
     * @param g the context to draw into
     * @param x the groove's left edge in GUI pixels
     * @param top the groove's top edge in GUI pixels
     * @param bottom the groove's bottom edge in GUI pixels
     * @param width the groove's width in pixels
     * @param thumbTop the thumb's top edge
     * @param thumbBottom the thumb's bottom edge
     * @param dragging whether the thumb is being dragged
     */
    public static void scrollbar(GuiGraphics g, int x, int top, int bottom, int width,
            int thumbTop, int thumbBottom, boolean dragging) {
        g.fill(x, top, x + width, bottom, WELL);
        // The thumb is inset 1px on each side. Its ends are used as given, with no clamp to the
        // groove.
        g.fill(x + 1, thumbTop, x + width - 1, thumbBottom,
                dragging ? SCROLL_THUMB_HOVER : SCROLL_THUMB);
    }

    /**
     * Draws one tab: when selected, the row is filled with the pane colour
     * between a light top line and a dark bottom line, with a gold bar at its
     * left edge; when hovered, the row is filled with the hover colour. The
     * label is bright when selected or hovered and dimmer otherwise.
     *
     * @param g the context to draw into
     * @param font the font to draw with
     * @param x the tab's left edge in GUI pixels
     * @param y the tab's top edge in GUI pixels
     * @param w the tab's full width in pixels
     * @param h the tab's full height in pixels
     * @param label the tab's label
     * @param selected whether the tab is the active one
     * @param hot whether the pointer or keyboard focus is over it
     */
    public static void tab(GuiGraphics g, Font font, int x, int y, int w, int h, String label,
            boolean selected, boolean hot) {
        if (selected) {
            g.fill(x, y, x + w, y + 1, GROOVE_LIGHT);
            g.fill(x, y + 1, x + w, y + h - 1, PANE);
            g.fill(x, y + h - 1, x + w, y + h, SEP);
            // The gold bar is painted after the row fill so it sits on top of the left edge.
            g.fill(x, y, x + TAB_BAR, y + h, GOLD_400);
        } else if (hot) {
            g.fill(x, y, x + w, y + h, ROW_HOVER);
        }
        // Truncate to the width left after the bar and 7px padding on each side.
        String shown = ellipsize(font, label, w - TAB_BAR - 14);
        g.drawString(font, shown, x + TAB_BAR + 7,
                y + (h - 8) / 2, selected || hot ? TEXT_1 : TEXT_2, false);
    }

    /**
     * Draws a keycap: a light bevel with the key's name centred on it.
     *
     * @param g the context to draw into
     * @param font the font to draw with
     * @param x the keycap's left edge in GUI pixels
     * @param y the keycap's top edge in GUI pixels
     * @param w the keycap's width in pixels
     * @param h the keycap's height in pixels
     * @param key the key's printable name
     */
    public static void keycap(GuiGraphics g, Font font, int x, int y, int w, int h, String key) {
        // Only caps at least 14px tall get a 1px depth band. Smaller caps are drawn with none.
        bevel(g, x, y, x + w, y + h, LIGHT, h >= 14 ? 1 : 0, false);
        // Truncate to the cap's width less its 3px gutters.
        String shown = ellipsize(font, key, w - 6);
        // This must use the same depth choice as the bevel above, or the key name drifts off
        // centre.
        int faceBottom = y + h - 1 - (h >= 14 ? 1 : 0);
        drawInk(g, font, Component.literal(shown), x + (w - font.width(shown)) / 2,
                y + 1 + (faceBottom - y - 1 - 8) / 2, TITLE_INK);
    }
}

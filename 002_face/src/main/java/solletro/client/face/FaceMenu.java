/*
 * Builds the face tab of a shared settings menu and binds each of its rows to a getter and setter
 * in FaceSettings. register hands one instance to PunchyMenus, and contribute then adds a group, a
 * tab, and rows in a fixed order: switches, sliders, color pickers, glow and effect rows, and
 * reaction switches. Every row after the Faces switch is disabled while faces are off and shows
 * one shared reason. Rows tied to the worn skin also need FaceSkins.ownSkinKey to be non-null.
 * Color rows open a ColorPickerScreen that writes each pick straight to FaceSettings and writes
 * the earlier value back on cancel.
 */
package solletro.client.face;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import punchy.client.menu.api.ActionStyle;
import punchy.client.menu.api.Format;
import punchy.client.menu.api.Glyph;
import punchy.client.menu.api.GroupBuilder;
import punchy.client.menu.api.MenuBuilder;
import punchy.client.menu.api.MenuContext;
import punchy.client.menu.api.MenuProvider;
import punchy.client.menu.api.Option;
import punchy.client.menu.api.PunchyMenus;
import punchy.client.menu.api.TabBuilder;
import punchy.client.menu.api.Text;

import solletro.client.face.ui.ColorPickerScreen;

/**
 * Punchy Moves' contribution to the shared menu: one tab with the face's
 * switches, its color pickers and the editor.
 */
public final class FaceMenu implements MenuProvider {
    /**
     * Provider id returned by id(); package-private, so other classes in this package can read the
     * same string.
     */
    static final String ID = "punchy_moves_face";
    /**
     * Key of the group the tab is created under in contribute.
     */
    static final String GROUP = "punchy_moves";

    /**
     * Each call builds and registers a new FaceMenu. The class holds no fields, so every instance
     * contributes the same rows.
     */
    public static void register() {
        PunchyMenus.register(new FaceMenu());
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void contribute(MenuBuilder menu, MenuContext context) {
        // The translated title is paired with a fallback English string through t; the 100 is
        // passed as is to the group builder.
        GroupBuilder group = menu.group(GROUP, t("punchy.menu.group.moves", "Punchy Moves"), 100);
        // The glyph comes from faceGlyph, which uses a built-in tile when there is one and a drawn
        // mask otherwise.
        TabBuilder tab = group
                .tab("face", t("punchy_moves.face.tab", "Face"), faceGlyph())
                .subtitle(t("punchy_moves.face.subtitle", "Eyes and brows that blink, glance and react to what you do."));
        // Extra words attached to the tab, covering terms for rows further down, such as bloom,
        // tracer and night.
        tab.keywords("face", "eyes", "blink", "brows", "expression", "reaction", "emote",
                "glow", "lid", "hat", "bloom", "glare", "trail", "tracer", "pulse", "night");

        // The master switch, on by default. It is the only row here without an enabledWhen, so it
        // stays usable while the rows it gates are greyed out.
        tab.toggle("faces", t("punchy_moves.face.faces", "Faces"),
                t("punchy_moves.face.faces.description",
                        "Draws the faces. Off, no face is drawn on anyone and every skin shows as it is."),
                FaceSettings::faces, FaceSettings::setFaces, true);

        // Reason shown on every row that the faces switch disables.
        Text off = t("punchy_moves.face.faces_off", "Faces are off");

        // Opens the face editor as a child. The parent is passed on only when it is a Screen;
        // anything else becomes null.
        tab.action("editor", t("punchy_moves.face.editor", "Face editor"),
                        t("punchy_moves.face.editor.description",
                                "Check where your eyes and brows were found, mark them yourself, and test the face."),
                        t("punchy_moves.face.editor.open", "Open"), ActionStyle.PRIMARY,
                        ctx -> ctx.openChild(parent -> new FaceCanvasScreen(
                                parent instanceof Screen screen ? screen : null)))
                .enabledWhen(FaceSettings::faces, off);

        // Worked out once, when contribute runs. If no skin key is known then, the skin rows give
        // the join-a-world reason; otherwise they share the faces-off reason.
        Text skinOff = FaceSkins.ownSkinKey() == null
                ? t("punchy_moves.face.needs_world", "Join a world to change this for your skin.")
                : off;

        // Rows for the skin you wear need faces on and a known skin.
        java.util.function.BooleanSupplier skinRowOn = () -> FaceSettings.faces()
                && FaceSkins.ownSkinKey() != null;

        // A plain global switch, off by default, gated only by the master switch.
        tab.toggle("over_hat", t("punchy_moves.face.over_hat", "Over the hat layer"),
                t("punchy_moves.face.over_hat.description",
                        "Draws the face in front of the hat layer, so hair or glasses on it never cover it."),
                FaceSettings::onTopOfHat, FaceSettings::setOnTopOfHat, false)
                .enabledWhen(FaceSettings::faces, off);

        // Unlike the rows above, its getter and setter look up the current skin key on each call,
        // so the value is stored per skin. skinRowOn disables the row whenever that key is null.
        tab.toggle("hat_layer", t("punchy_moves.face.hat_layer", "Hat layer"),
                t("punchy_moves.face.hat_layer.description",
                        "Counts your skin's hat layer as part of your face. Off, your eyes are found and marked on the face layer alone, under any hair, hood or mask on the hat layer. For the skin you wear now."),
                () -> FaceSettings.hatLayer(FaceSkins.ownSkinKey()),
                on -> FaceSettings.setHatLayer(FaceSkins.ownSkinKey(), on), true)
                .enabledWhen(skinRowOn, skinOff);

        // Gated like every other row by the faces switch, with the shared off reason.
        tab.toggle("blinking", t("punchy_moves.face.blinking", "Blinking"),
                        t("punchy_moves.face.blinking.description",
                                "Blinks now and then, each player on their own rhythm."),
                        FaceSettings::blinking, FaceSettings::setBlinking, true)
                .enabledWhen(FaceSettings::faces, off);
        // Range 1.5 to 8.0 seconds in steps of 0.1, shown with two decimals. The slider hands back
        // a double, which is narrowed to float for the setter.
        tab.slider("blink_seconds", t("punchy_moves.face.blink_seconds", "Time between blinks"),
                        t("punchy_moves.face.blink_seconds.description",
                                "Seconds between blinks, on average."),
                        FaceSettings::blinkSeconds, value -> FaceSettings.setBlinkSeconds((float) value),
                        1.5, 8.0, 0.1, FaceSettings.DEFAULT_BLINK_SECONDS, Format.DECIMAL2, 1)
                .enabledWhen(FaceSettings::faces, off);

        // A plain boolean row with the same faces gate.
        tab.toggle("glances", t("punchy_moves.face.glances", "Glances"),
                        t("punchy_moves.face.glances.description", "Pupils look to one side now and then."),
                        FaceSettings::glancing, FaceSettings::setGlancing, true)
                .enabledWhen(FaceSettings::faces, off);

        // Offers the four option ids off, bar, dot and skin, with SPARKLE_OFF as the default. The
        // sparkle color row below depends on this choice through drawnSparkle.
        tab.choice("sparkle", t("punchy_moves.face.sparkle", "Eye sparkle"),
                        t("punchy_moves.face.sparkle.description",
                                "A glint on each pupil that moves with it: a line along its side toward the nose, a small dot near its top, or the skin's own, the glint a skin paints on its eye, which then moves with the pupil (skins without one show none). Excited looks add a second line or dot. Off means no glints but those the skin paints."),
                        FaceSettings::sparkle, FaceSettings::setSparkle, List.of(
                                Option.of("off", t("punchy_moves.face.sparkle.off", "Off")),
                                Option.of("bar", t("punchy_moves.face.sparkle.bar", "Line")),
                                Option.of("dot", t("punchy_moves.face.sparkle.dot", "Dot")),
                                Option.of("skin", t("punchy_moves.face.sparkle.skin", "Skin's own"))), FaceSettings.SPARKLE_OFF)
                .enabledWhen(FaceSettings::faces, off);
        // The color row shows only while the sparkle is a drawn one.
        tab.action("sparkle_color", t("punchy_moves.face.sparkle_color", "Sparkle color"),
                        t("punchy_moves.face.sparkle_color.description",
                                "The glint's color, picked on a color square with presets and a hex field."),
                        t("punchy_moves.face.pick_color", "Pick"), ActionStyle.SECONDARY,
                        ctx -> ctx.openChild(parent -> new ColorPickerScreen(
                                parent instanceof Screen screen ? screen : null,
                                Component.translatableWithFallback("punchy_moves.face.sparkle_color", "Sparkle color"),
                                FaceSettings.sparkleColor(), List.copyOf(FaceSettings.SPARKLE_COLORS.values()),
                                FaceSettings::setSparkleColor, null, null).sampleFrom(FaceSkins.ownFace())))
                .visibleWhen(FaceSettings::drawnSparkle)
                .enabledWhen(FaceSettings::faces, off);
        // The color of the eye states drawn as lines: closed, squeezed,
        // crossed and spiral eyes. -1 means each eye's own color; cancelling
        // restores the color from before.
        tab.action("line_color", t("punchy_moves.face.line_color", "Line color of closed eyes"),
                        t("punchy_moves.face.line_color.description",
                                "The lines that draw closed, squeezed, crossed and spiral eyes. Each eye's own color unless you pick one."),
                        t("punchy_moves.face.pick_color", "Pick"), ActionStyle.SECONDARY,
                        ctx -> ctx.openChild(parent -> {
                            // Saved before the picker opens, so the cancel callback can write back
                            // exactly this value, including AUTO.
                            int before = FaceSettings.lineColor();
                            // The picker needs a real color to start on. When the setting is AUTO
                            // (each eye's own), it starts on dark grey 0x161616; for example, a
                            // saved 0x3366FF starts on 0x3366FF instead.
                            int start = before == FaceSettings.AUTO ? 0x161616 : before;
                            // In order, the arguments are: parent, title, start color, preset
                            // list, setter for each pick, action for the auto button, and the auto
                            // button's label. Picks are written at once, which is why cancel has
                            // to restore before.
                            return new ColorPickerScreen(parent instanceof Screen screen ? screen : null,
                                    Component.translatableWithFallback("punchy_moves.face.line_color",
                                            "Line color of closed eyes"),
                                    start, FaceSettings.LINE_COLORS, FaceSettings::setLineColor,
                                    () -> FaceSettings.setLineColor(FaceSettings.AUTO),
                                    Component.translatableWithFallback("punchy_moves.face.line_auto_long",
                                            "Each eye's own color"))
                                    .onCancel(() -> FaceSettings.setLineColor(before))
                                    .sampleFrom(FaceSkins.ownFace());
                        }))
                .enabledWhen(FaceSettings::faces, off);
        // Eye index 1 is the left eye here, and per the text it also colors an eye in the middle
        // of the face.
        lidRow(tab, "lid_color", "Left lid color", "The color your left eyelid closes in, for the skin you wear now. "
                        + "Your skin's own unless you pick one. An eye in the middle of the face takes this color.",
                1, skinRowOn, skinOff);
        // Eye index 0 is the right eye, matching the right-eye reads of index 0 in the glow and
        // trail rows below.
        lidRow(tab, "lid_color_right", "Right lid color", "The color your right eyelid closes in, for the skin you wear now. "
                        + "Your skin's own unless you pick one.", 0, skinRowOn, skinOff);
        // Range 10 to 120 seconds in steps of 5, shown as whole numbers.
        tab.slider("daydream_seconds", t("punchy_moves.face.daydream_seconds", "Time before daydreaming"),
                        t("punchy_moves.face.daydream_seconds.description",
                                "Seconds of standing still before the lids droop."),
                        FaceSettings::daydreamSeconds, value -> FaceSettings.setDaydreamSeconds((float) value),
                        10.0, 120.0, 5.0, FaceSettings.DEFAULT_DAYDREAM_SECONDS, Format.INTEGER, 1)
                .enabledWhen(FaceSettings::faces, off);

        // A heading row. The rows after it, up to the next section, sit under this heading.
        tab.section(t("punchy_moves.face.group.glowing_eyes", "Glowing eyes"));
        // The rows below address both eyes; Different eyes, in the Glow tab
        // of the editor, sets each eye on its own.
        tab.action("glow_each_eye", t("punchy_moves.face.glow_each_eye", "Each eye on its own"),
                        t("punchy_moves.face.glow_each_eye.description",
                                "The rows below set both eyes. To give each eye its own effects and colors, "
                                        + "or light up one eye only, turn on Different eyes in the Glow tab of the face editor."),
                        t("punchy_moves.face.editor.open", "Open"), ActionStyle.SECONDARY,
                        ctx -> ctx.openChild(parent -> new FaceCanvasScreen(
                                parent instanceof Screen screen ? screen : null).glowTab()))
                .enabledWhen(FaceSettings::faces, off);
        // Each entry holds a key, an English title and an English description. The key makes both
        // the row id and the translation keys, and it also looks up the bit in GLOW_PARTS.
        String[][] glows = {
                {"whites", "Glowing whites", "The whites of the eyes glow in the dark."},
                {"pupils", "Glowing pupils", "The pupils glow in the dark."},
                {"brows", "Glowing brows", "The brows glow in the dark."},
                {"sparkles", "Glowing sparkles", "The eye sparkle and the glints a skin paints glow in the dark."},
        };
        // One toggle per table entry, in table order.
        for (String[] glow : glows) {
            // Each key must be present in GLOW_PARTS, because the Integer from get is unboxed to
            // int and a missing key would fail here.
            int bit = FaceSettings.GLOW_PARTS.get(glow[0]);
            // Gives ids such as glow_whites. Each lambda captures its own bit, so the four toggles
            // read and write separate flags.
            tab.toggle("glow_" + glow[0], t("punchy_moves.face.glow_" + glow[0], glow[1]),
                            t("punchy_moves.face.glow_" + glow[0] + ".description", glow[2]),
                            () -> FaceSettings.glows(bit), on -> FaceSettings.setGlows(bit, on), false)
                    .enabledWhen(FaceSettings::faces, off);
        }

        // Heading for the bloom, glare, trail and tracer rows and the shared strength controls.
        tab.section(t("punchy_moves.face.group.eye_effects", "Eye effects"));
        // Same layout as the glows table; the keys look up bits in GLOW_EFFECTS.
        String[][] effects = {
                {"bloom", "Bloom", "A soft light around each open eye."},
                {"glare", "Glare", "A long streak of light across each eye, as a lens would catch it."},
                {"trail", "Trail", "A soft ribbon of light that each eye leaves behind as your head moves."},
                {"tracer", "Tracer",
                        "A thin bright line that each eye leaves behind as your head moves, and that lasts longer than the trail."},
        };
        // Each entry adds a pair of rows: a toggle, then its strength slider.
        for (String[] effect : effects) {
            // Same rule as for GLOW_PARTS: the key must be in GLOW_EFFECTS, or unboxing the null
            // fails.
            int bit = FaceSettings.GLOW_EFFECTS.get(effect[0]);
            // For bloom this makes effect_bloom, followed by a slider effect_bloom_strength titled
            // Bloom strength. The slider is hidden whenever FaceSettings.effect returns false for
            // the same bit.
            tab.toggle("effect_" + effect[0], t("punchy_moves.face.effect." + effect[0], effect[1]),
                            t("punchy_moves.face.effect." + effect[0] + ".description", effect[2]),
                            () -> FaceSettings.effect(bit), on -> FaceSettings.setEffect(bit, on), false)
                    .enabledWhen(FaceSettings::faces, off);
            // Each strength shows only while its effect is on.
            tab.slider("effect_" + effect[0] + "_strength",
                            t("punchy_moves.face.effect." + effect[0] + ".strength", effect[1] + " strength"),
                            t("punchy_moves.face.effect." + effect[0] + ".strength.description",
                                    "How strong this effect is on its own."),
                            () -> FaceSettings.effectStrength(bit), value ->
                                    FaceSettings.setEffectStrength(bit, (float) value),
                            0.1, FaceSettings.MAX_GLOW_STRENGTH, 0.05, FaceSettings.DEFAULT_GLOW_STRENGTH, Format.PERCENT, 1)
                    .visibleWhen(() -> FaceSettings.effect(bit))
                    .enabledWhen(FaceSettings::faces, off);
        }
        // Same range, step, default and percent format as the per-effect sliders, but scales all
        // effects at once.
        tab.slider("glow_strength", t("punchy_moves.face.glow_strength", "Overall strength"),
                        t("punchy_moves.face.glow_strength.description",
                                "Scales all the eye effects at once. Below 100% the glowing parts fade too."),
                        FaceSettings::glowStrength, value -> FaceSettings.setGlowStrength((float) value),
                        0.1, FaceSettings.MAX_GLOW_STRENGTH, 0.05, FaceSettings.DEFAULT_GLOW_STRENGTH, Format.PERCENT, 1)
                .enabledWhen(FaceSettings::faces, off);
        // Stored as a boolean but shown as a choice. true maps to pulsing and false to static, and
        // any value other than pulsing is saved as false.
        tab.choice("glow_pulse", t("punchy_moves.face.glow_pulse", "Pulse"),
                        t("punchy_moves.face.glow_pulse.description",
                                "Static keeps the light steady. Pulsing makes it rise and fall, as if the eyes were breathing."),
                        () -> FaceSettings.glowPulse() ? "pulsing" : "static",
                        value -> FaceSettings.setGlowPulse("pulsing".equals(value)),
                        List.of(
                                Option.of("static", t("punchy_moves.face.pulse.static", "Static")),
                                Option.of("pulsing", t("punchy_moves.face.pulse.pulsing", "Pulsing"))), "static")
                .enabledWhen(FaceSettings::faces, off);
        // Off by default and gated like the other glow rows.
        tab.toggle("glow_night_only", t("punchy_moves.face.glow_night_only", "Only at night"),
                        t("punchy_moves.face.glow_night_only.description",
                                "Keeps the glow and the eye effects off by day. They fade in at dusk and out at dawn. "
                                        + "Where a world has no days, as in the Nether, they stay on."),
                        FaceSettings::glowNightOnly, FaceSettings::setGlowNightOnly, false)
                .enabledWhen(FaceSettings::faces, off);
        // The color of blooms and glares; -1 gives each eye its own color.
        // Cancelling restores both eyes' colors from before.
        tab.action("glow_color", t("punchy_moves.face.glow_color", "Glow color"),
                        t("punchy_moves.face.glow_color.description",
                                "The color of the bloom and the glare. Each eye's own color unless you pick one."),
                        t("punchy_moves.face.pick_color", "Pick"), ActionStyle.SECONDARY,
                        ctx -> ctx.openChild(parent -> {
                            // The no-argument reading is what cancel writes back into eye 1, so it
                            // is treated as that eye's value, or AUTO.
                            int before = FaceSettings.glowColor();
                            // Eye 0 is read on its own so that cancel can restore both eyes, even
                            // if a pick gave them the same color.
                            int right = FaceSettings.glowColor(0);
                            // Starts on white when the glow color is AUTO. The auto button sets
                            // AUTO again, which gives each eye its own color back.
                            return new ColorPickerScreen(parent instanceof Screen screen ? screen : null,
                                    Component.translatableWithFallback("punchy_moves.face.glow_color", "Glow color"),
                                    before == FaceSettings.AUTO ? 0xFFFFFF : before, FaceSettings.GLOW_COLORS,
                                    FaceSettings::setGlowColor, () -> FaceSettings.setGlowColor(FaceSettings.AUTO),
                                    Component.translatableWithFallback("punchy_moves.face.glow_auto_long",
                                            "Each eye's own color"))
                                    .onCancel(() -> {
                                        // Writes the saved eye 1 value back.
                                        FaceSettings.setGlowColor(1, before);
                                        // Writes the saved eye 0 value back, so the two eyes end
                                        // up as they were before, even if they were different.
                                        FaceSettings.setGlowColor(0, right);
                                    })
                                    .sampleFrom(FaceSkins.ownFace());
                        }))
                .enabledWhen(FaceSettings::faces, off);
        // The trail and the tracer get a color of their own, though they
        // default to following the glow.
        tab.action("trail_color", t("punchy_moves.face.trail_color", "Trail color"),
                        t("punchy_moves.face.trail_color.description",
                                "The color of the trails and tracers. The glow's color unless you pick one."),
                        t("punchy_moves.face.pick_color", "Pick"), ActionStyle.SECONDARY,
                        ctx -> ctx.openChild(parent -> {
                            // Same two-read pattern as the glow color: the no-argument value goes
                            // back to eye 1 on cancel.
                            int before = FaceSettings.trailColor();
                            // Saved so eye 0's trail color survives a cancel when it was set apart
                            // from eye 1.
                            int right = FaceSettings.trailColor(0);
                            // Starts on white when the trail color is AUTO, and offers the glow
                            // presets. Per the auto label, AUTO here means the trail follows the
                            // glow's color.
                            return new ColorPickerScreen(parent instanceof Screen screen ? screen : null,
                                    Component.translatableWithFallback("punchy_moves.face.trail_color", "Trail color"),
                                    before == FaceSettings.AUTO ? 0xFFFFFF : before, FaceSettings.GLOW_COLORS,
                                    FaceSettings::setTrailColor, () -> FaceSettings.setTrailColor(FaceSettings.AUTO),
                                    Component.translatableWithFallback("punchy_moves.face.trail_auto_long",
                                            "The glow's color"))
                                    .onCancel(() -> {
                                        // Restores eye 1's trail color.
                                        FaceSettings.setTrailColor(1, before);
                                        // Restores eye 0's trail color.
                                        FaceSettings.setTrailColor(0, right);
                                    })
                                    .sampleFrom(FaceSkins.ownFace());
                        }))
                .enabledWhen(FaceSettings::faces, off);

        // One section per group in FaceSettings.GROUPS, in that order. Each group supplies its id,
        // its fallback title and its reaction ids.
        for (FaceSettings.Group reactions : FaceSettings.GROUPS) {
            // The section's translation key is made from the group id, with the group's title as
            // the fallback.
            tab.section(t("punchy_moves.face.group." + reactions.id(), reactions.title()));
            // One toggle per reaction id in the group.
            for (String id : reactions.reactions()) {
                // Every id must have an entry in WORDS holding at least a title and a description.
                // A missing id gives null here, and indexing it fails.
                String[] words = FaceSettings.WORDS.get(id);
                // Row ids look like reaction_ followed by the id, and each reaction is on by
                // default. The captured id keys the getter and setter.
                tab.toggle("reaction_" + id, t("punchy_moves.face.reaction." + id, words[0]),
                                t("punchy_moves.face.reaction." + id + ".description", words[1]),
                                () -> FaceSettings.reaction(id), on -> FaceSettings.setReaction(id, on), true)
                        .enabledWhen(FaceSettings::faces, off);
            }
        }
    }

    /** One lid's color picker, for the skin you wear now. Cancelling
     *  restores the lid's color from before. */
    private static void lidRow(TabBuilder tab, String id, String title, String description, int eye,
                               java.util.function.BooleanSupplier on, Text off) {
        // The row id also forms the translation keys, so lid_color gives
        // punchy_moves.face.lid_color and punchy_moves.face.lid_color.description.
        String key = "punchy_moves.face." + id;
        // The skin key is not read here but only when the picker opens, so the row works for
        // whatever skin is worn at that moment.
        tab.action(id, t(key, title),
                        t(key + ".description", description),
                        t("punchy_moves.face.pick_color", "Pick"), ActionStyle.SECONDARY,
                        ctx -> ctx.openChild(parent -> {
                            // Read once per opening and captured by every callback below. Picks,
                            // the auto button and cancel all write to this skin, even if the worn
                            // skin changes while the picker is open.
                            String skin = FaceSkins.ownSkinKey();
                            // May be AUTO, meaning the skin's own lid color; saved as is so that
                            // cancel brings AUTO back rather than a concrete color.
                            int before = FaceSettings.lidColor(skin, eye);
                            // When AUTO, the picker starts on the lid color taken from the skin
                            // itself rather than on a fixed grey.
                            int start = before == FaceSettings.AUTO ? FaceSkins.ownLidColor() : before;
                            // The auto button writes AUTO for this skin and eye, so that eye goes
                            // back to the skin's own color.
                            return new ColorPickerScreen(parent instanceof Screen screen ? screen : null,
                                    Component.translatableWithFallback(key, title), start, FaceSettings.LID_COLORS,
                                    rgb -> FaceSettings.setLidColor(skin, eye, rgb),
                                    () -> FaceSettings.setLidColor(skin, eye, FaceSettings.AUTO),
                                    Component.translatableWithFallback("punchy_moves.face.lid_auto_long",
                                            "Your skin's own"))
                                    .onCancel(() -> FaceSettings.setLidColor(skin, eye, before))
                                    .sampleFrom(FaceSkins.ownFace());
                        }))
                .enabledWhen(on, off);
    }

    /**
     * Prefers the built-in face tile. The drawn mask is used only when the menu library does not
     * report face as a known built-in.
     */
    private static Glyph faceGlyph() {
        // The builtin lookup gives back a Glyph either way; isKnownBuiltin decides whether it is
        // kept.
        Glyph tile = Glyph.builtin("face");
        // An 11 by 11 mask of rows where # cells are drawn and . cells are left empty.
        return tile.isKnownBuiltin() ? tile : Glyph.mask(
                "...........",
                ".###...###.",
                "...........",
                ".###...###.",
                "#####.#####",
                "##..#.##..#",
                "##..#.##..#",
                "#####.#####",
                ".###...###.",
                "...........",
                "...........");
    }

    /**
     * Every label is a translation key paired with an English fallback, so a key missing from the
     * language files still shows readable text.
     */
    private static Text t(String key, String english) {
        return Text.key(key, english);
    }
}

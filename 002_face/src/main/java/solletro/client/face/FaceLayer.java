/*
 * Draws an animated face over a player's head, on the head plane, the slightly larger hat plane,
 * or both. render gathers the pose state, rig, reaction frame and palette into one Parts record,
 * then drawPlane calls Parts.draw once per pass on each plane it needs: skin and marks first, then
 * the emissive passes when any glow bit is set. Every draw call walks the same eyes, brows and
 * marks. Out records each rectangle's bounds and emits a quad only when its kind suits the current
 * pass, so glow quads land exactly on the plain ones. Effect scenes are either drawn right after
 * the face or queued for drawLate, which draws them with the camera rotation undone in a lazily
 * created shared buffer.
 */
package solletro.client.face;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import solletro.client.face.api.FacePose;

/**
 * Render layer that draws an animated face (eyes, pupils, lids, brows and
 * cheek and forehead marks) over the player's head, either on the head plane
 * or on the slightly larger hat plane.
 */
public final class FaceLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** Small lifts keep many props on one plane without z-fighting. */
    private static final float WHITE_LIFT = 0.01f;
    /**
     * Each later lift in this list is larger. quad subtracts it from plane.front, so a larger lift
     * moves a quad further along -z, and it covers parts with smaller lifts, such as lids over
     * pupils or cover over nested brows. Reordering these values changes which part hides which.
     */
    private static final float PUPIL_LIFT = 0.012f;
    private static final float GLINT_LIFT = 0.013f;
    private static final float PATCH_LIFT = 0.014f;
    private static final float MARK_LIFT = 0.016f;
    private static final float TEAR_LIFT = 0.017f;
    private static final float LID_LIFT = 0.020f;
    private static final float INK_LIFT = 0.023f;
    private static final float BLINK_LIFT = 0.026f;
    private static final float UNDER_LIFT = 0.027f;
    private static final float COVER_LIFT = 0.028f;
    private static final float BROW_LIFT = 0.029f;
    private static final float TOP_LIFT = 0.032f;
    /** Emissive pass, tiny push toward camera vs the plain pass. */
    private static final float GLOW_LIFT = 0.0005f;
    /** Distance within which a player counts as drawn at its world position. */
    private static final float WORLD_REACH = 4.0f;
    /** Buffer size for the late effect pass. */
    private static final int LATE_BYTES = 64 * 1024;
    /**
     * Compared against the dispatcher's squared distance, so glow is allowed up to 16 blocks (256
     * squared).
     */
    private static final double GLOW_RANGE = 16.0;
    /**
     * Created on the first drawLate call that has scenes, then reused by every later call; it is
     * never replaced.
     */
    private static MultiBufferSource.BufferSource lateBuffers;

    // Part bits for the glow masks.
    private static final int OTHER = 0, WHITE = 1, PUPIL = 2, BROW = 4, SPARKLE = 8;

    /**
     * Mark quads sample the centre (0.5, 0.5) of this texture at all four corners and carry the
     * wanted color as vertex color, so every mark is a flat rectangle.
     */
    static final ResourceLocation MARKS =
            ResourceLocation.fromNamespaceAndPath("punchy_moves", "textures/face/marks.png");
    /**
     * Used only by drawEffects, through an additive render type.
     */
    static final ResourceLocation EFFECTS =
            ResourceLocation.fromNamespaceAndPath("punchy_moves", "textures/face/fx.png");
    /**
     * A 5x5 stencil for the anger vein. forehead turns each '#' into one half-texel square, so the
     * vein covers 2.5 texels on a side.
     */
    private static final String[] VEIN = {
            ".#.#.",
            "##.##",
            ".....",
            "##.##",
            ".#.#."
    };

    public FaceLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    private static final float INSET = 0.001f;
    /**
     * Passed to rig.pupilShift as its third argument, and reused in sparkle as the highlight width
     * in texels (0.3 texel).
     */
    private static final float PAST_EDGE = 0.30f;
    /**
     * Amounts, offsets and sizes at or below this count as zero. It skips drawing at rest and
     * keeps slivers from clipping out of being emitted.
     */
    private static final float STILL = 0.01f;
    /** Skin columns where the hat layer and the face layer start. */
    private static final int HAT = 40, FACE = 8;
    /**
     * Skin texture size in pixels. texel and within divide by it to build UVs, so a 64x64 skin
     * layout is assumed.
     */
    private static final float SKIN = 64f;
    /** Alpha of an invisible player's face. */
    private static final int GHOST_ALPHA = 38;

    /**
     * Per-pass drawing context. Every primitive widens reach even when the pass filters it out, so
     * cover sees the same bounds in every pass. glowing copies share the same reach array.
     */
    private record Out(VertexConsumer consumer, PoseStack.Pose pose,
                       FaceLayer.Plane plane, Pass pass,
                       int glow, int light, int overlay, int alpha,
                       /** Bounds touched since the last restart: {x0,y0,x1,y1}. */
                       float[] reach) {

        /**
         * Keeps the same reach array, so bounds recorded through the copy are what cover reads
         * through the original after an eye or brow is drawn.
         */
        Out glowing(int parts) {
            return new Out(consumer, pose, plane, pass, parts, light,
                    overlay, alpha, reach);
        }

        /** Empties the bounds; the next quad sets them. */
        void restart() {
            // Inverted extremes, so the first reaches call replaces them outright. Until that
            // call, cover's clipped area is negative and it draws nothing.
            reach[0] = reach[1] = Float.MAX_VALUE;
            reach[2] = reach[3] = -Float.MAX_VALUE;
        }

        private void reaches(float x0, float y0, float x1, float y1) {
            reach[0] = Math.min(reach[0], x0);
            reach[1] = Math.min(reach[1], y0);
            reach[2] = Math.max(reach[2], x1);
            reach[3] = Math.max(reach[3], y1);
        }

        /** Whole area samples one skin point at u,v. */
        void skin(int kind, float x0, float y0, float x1, float y1, float lift, float u, float v) {
            // All four corners use the same UV, so the whole rectangle shows the single color of
            // skin pixel u,v.
            skinArea(kind, x0, y0, x1, y1, lift, u, v, u, v);
        }

        /** One destination texel maps through that texel of the selected cell. */
        void texel(int kind, float x0, float y0, float x1, float y1, float lift,
                   int u, int v, float ox, float oy, float t) {
            // Fractions of the source cell that the rectangle covers. With origin ox at the cell's
            // left, a quad clipped to its right half (x0 = ox + 0.5t, x1 = ox + t) gives left 0.5
            // and right 1, so only the right half of skin pixel u is stretched over it.
            float left = (x0 - ox) / t, top = (y0 - oy) / t;
            float right = (x1 - ox) / t, bottom = (y1 - oy) / t;
            // within clamps each fraction to 0.001..0.999, so the sampled UVs stay inside pixel
            // u,v and never touch its edges, even when right reaches 1.
            skinArea(kind, x0, y0, x1, y1, lift, within(u, left), within(v, top),
                    within(u, right), within(v, bottom));
        }

        void skinArea(int kind, float x0, float y0, float x1, float y1, float lift,
                      float u0, float v0, float u1, float v1) {
            reaches(x0, y0, x1, y1);
            // && binds before ||, so the SKIN pass draws every kind, while GLOW_SKIN draws only
            // kinds whose bit is in the glow mask. OTHER is 0 and never glows.
            if (pass == Pass.SKIN || pass == Pass.GLOW_SKIN && (glow & kind) != 0) {
                quad(x0, y0, x1, y1, lift, u0, v0, u1, v1, 0xFFFFFF);
            }
        }

        /** Flat colored pixels from the marks texture. */
        void mark(int kind, float x0, float y0, float x1, float y1, float lift, int color) {
            reaches(x0, y0, x1, y1);
            if (pass == Pass.MARKS || pass == Pass.GLOW_MARKS && (glow & kind) != 0) {
                // Marks use the marks texture's centre texel and a 24-bit RGB color. Only SKIN and
                // MARKS passes draw OTHER marks; glow marks need a matching bit, which in practice
                // is SPARKLE.
                quad(x0, y0, x1, y1, lift, 0.5f, 0.5f, 0.5f, 0.5f, color);
            }
        }

        private void quad(float x0, float y0, float x1, float y1, float lift,
                          float u0, float v0, float u1, float v1, int color) {
            // Glowing passes add GLOW_LIFT, so the emissive copy lies just in front of the plain
            // quad. Dividing by 16 turns model pixels into the pose's units, as with x and y
            // below.
            float z = plane.front - lift - (pass.glowing ? GLOW_LIFT : 0f);
            z /= 16f;
            // alpha must be 0..255 and color fit in 24 bits; the shift puts alpha in the top byte.
            int argb = alpha << 24 | color;
            // One quad per four vertices, in the order top-left, bottom-left, bottom-right,
            // top-right.
            vertex(x0 / 16f, y0 / 16f, z, u0, v0, argb);
            vertex(x0 / 16f, y1 / 16f, z, u0, v1, argb);
            vertex(x1 / 16f, y1 / 16f, z, u1, v1, argb);
            vertex(x1 / 16f, y0 / 16f, z, u1, v0, argb);
        }

        /**
         * The normal is transformed by the pose and points along -z, the same direction quads are
         * lifted.
         */
        private void vertex(float x, float y, float z, float u, float v, int argb) {
            consumer.addVertex(pose, x, y, z)
                    .setColor(argb).setUv(u, v).setOverlay(overlay)
                    .setLight(light).setNormal(pose, 0f, 0f, -1f);
        }
    }

    /**
     * UV of a pixel's centre. Pixel 8 gives 8.5 / 64, about 0.133.
     */
    private static float texel(int n) {
        return (n + 0.5f) / SKIN;
    }

    /**
     * UV at a fraction share across pixel n, kept just inside the pixel. n = 8 with share 0.5
     * gives 8.5 / 64, and share 1.2 is held at 0.999.
     */
    private static float within(int n, float share) {
        return (n + Math.max(0.001f, Math.min(0.999f, share))) / SKIN;
    }

    /** Rounds value to the nearest multiple of step. */
    static float snap(float value, float step) {
        // snap(0.8, 0.5) is round(1.6) * 0.5 = 1.0. Math.round rounds halves up, so snap(0.25,
        // 0.5) gives 0.5 and snap(-0.25, 0.5) gives 0.
        return Math.round(value / step) * step;
    }

    /**
     * Face geometry on the head plane or on the hat plane (texel 1.125),
     * in model pixels.
     */
    private static final class Plane {
        /**
         * texel is model pixels per skin pixel. left and top are the corner of the 8x8 face grid,
         * and front is the z where quads start, all in model pixels.
         */
        final float texel, left, top, front;

        Plane(boolean hat) {
            // On the hat plane, 8 texels of 1.125 span 9 model pixels (-4.5 to 4.5), centred over
            // the head's -4 to 4, with the face pushed half a pixel further out.
            texel = hat ? 1.125f : 1f;
            left = hat ? -4.5f : -4f;
            top = hat ? -8.5f : -8f;
            front = hat ? -4.5f : -4f;
        }
    }

    /** One render pass; glowing passes are emissive. */
    enum Pass {
        /**
         * Glowing passes use full-bright light, alpha scaled by level and the extra GLOW_LIFT.
         * Plain passes draw every part of their kind whatever the glow mask says.
         */
        SKIN(false), MARKS(false), GLOW_SKIN(true), GLOW_MARKS(true);

        final boolean glowing;

        Pass(boolean glowing) {
            this.glowing = glowing;
        }
    }

    /** Everything one frame needs to draw the face's parts. */
    record Parts(FaceRig rig, FaceReactions.Frame frame, FacePalette palette,
                 boolean onTop, int light, int overlay, int alpha,
                 /** Glint mode, checked against "dot", "bar" and "skin". */
                 String sparkle, int sparkleColor, int lineColor,
                 /** Per-side lid color from the settings; negative uses the palette. */
                 int rightLid, int leftLid,
                 /** Per-side bitmask of glowing parts. */
                 int rightGlow, int leftGlow,
                 /** Strength of the glowing passes. */
                 float level) {

        /**
         * Union of both sides. drawPlane uses it to decide whether glowing passes run at all, and
         * draw starts each Out with it before per-eye and per-brow masks narrow it.
         */
        int glow() {
            return rightGlow | leftGlow;
        }

        /**
         * Side 0 takes the right mask; any other value, the centred 2 included, takes the left
         * one.
         */
        private int glow(int side) {
            return side == 0 ? rightGlow : leftGlow;
        }

        /**
         * As with glow, any side other than 0, centred included, uses the left lid setting.
         */
        private int lidColor(int side) {
            return side == 0 ? rightLid : leftLid;
        }

        /**
         * Called once per pass for one plane. Every call walks the same eyes and brows in the same
         * order, so the geometry is identical across passes and only Out's filtering differs.
         */
        void draw(VertexConsumer buffer, PoseStack.Pose pose, boolean hat, Pass pass) {
            Plane plane = new Plane(hat);
            // Glowing passes use full-bright light 0xF000F0 and alpha times level, with level
            // capped at 1. For example, alpha 255 at level 0.5 gives round(127.5) = 128.
            Out out = new Out(buffer, pose, plane, pass, glow(),
                    pass.glowing ? 0xF000F0 : light, overlay,
                    pass.glowing ? Math.round(alpha * Math.min(1f, level)) : alpha,
                    new float[4]);
            for (int index = 0; index < rig.eyes().size(); index++) {
                FaceRig.Eye eye = rig.eyes().get(index);
                // Cheek marks stay on the eye's own plane; the eye itself
                // moves up when hat pixels lie over it.
                long hatMask = palette.fromHat(index);
                // Cheek marks follow the eye's own hat flag, or everything goes to the hat plane
                // when onTop. Since render draws each plane at most once, each eye's cheeks appear
                // on only the plane whose flag matches.
                if ((eye.hat() || onTop) == hat) {
                    cheek(out, eye, plane);
                }
                // The eye itself moves to the hat plane when it is a hat eye or when the palette
                // reports hat pixels over it.
                if ((onHatPlane(eye, hatMask) || onTop) == hat) {
                    // A base eye lifted to the hat plane gets the hat pixels
                    // painted back over it.
                    boolean cover = hat && !eye.hat() && !onTop;
                    // Bounds restart per eye, so the cover that follows repaints hat pixels only
                    // over this eye's area.
                    out.restart();
                    // Each eye gets its own side's glow mask in place of the union, so one side
                    // can glow while the other does not.
                    eye(out.glowing(glow(side(eye.col(), eye.width()))), eye, index, plane,
                            palette.glints(index), hatMask);
                    if (cover) cover(out, plane);
                }
            }
            for (int index = 0; index < rig.brows().size(); index++) {
                FaceRig.Brow brow = rig.brows().get(index);
                // A base brow follows an eye below it onto the hat plane and
                // sits under the hat pixels there.
                boolean nested = !brow.hat() && !onTop && overTwoLayer(brow);
                // Nested brows go to the hat plane at UNDER_LIFT (0.027), below COVER_LIFT
                // (0.028), so the cover drawn right after sits over them. Ordinary brows use
                // BROW_LIFT (0.029) above the cover.
                if ((brow.hat() || onTop || nested) == hat) {
                    out.restart();
                    brow(out.glowing(glow(side(brow.col(), brow.width()))), brow, index, plane,
                            nested ? UNDER_LIFT : BROW_LIFT);
                    if (nested) cover(out, plane);
                }
            }
            // render only draws the hat plane for forehead when sweat or anger is above 0.35, the
            // same thresholds forehead checks.
            if (hat) forehead(out, plane);
        }

        /** Whether a base eye below this brow on its side was lifted by hat pixels. */
        private boolean overTwoLayer(FaceRig.Brow brow) {
            // Finds any base eye on the brow's side that lies lower (a larger row) and has hat
            // pixels over it. The first match ends the scan.
            int side = side(brow.col(), brow.width());
            for (int i = 0; i < rig.eyes().size(); i++) {
                FaceRig.Eye eye = rig.eyes().get(i);
                if (side(eye.col(), eye.width()) == side
                        && eye.row() > brow.row() && !eye.hat()
                        && palette.fromHat(i) != 0L) return true;
            }
            return false;
        }

        /** One eye: white, pupils, glints, sparkle and lids, or an authored shape instead. */
        private void eye(Out out, FaceRig.Eye eye, int index, Plane plane, long glints, long hatMask) {
            int side = side(eye.col(), eye.width());
            // inset is half a texel, the step used to snap eye growth and lid heights.
            float texel = plane.texel, inset = texel / 2f;
            float left = plane.left + eye.col() * texel;
            float rightEdge = left + eye.width() * texel;
            float eyeTop = plane.top + eye.row() * texel;
            float bottom = eyeTop + eye.height() * texel;
            // A nonnegative lid setting for this side wins; any negative value falls back to the
            // palette's lid color for this eye.
            int lidColor = lidColor(side) >= 0 ? lidColor(side) : palette.lid(index);
            boolean whiteOk = eye.whiteCol() >= 0;
            // A negative whiteCol means no white, and the UV stays 0. Otherwise layer picks column
            // 40 or 8 by the hat mask. For example, whiteCol 3 on the face layer samples pixel 11,
            // UV 11.5/64, at row FACE + whiteRow.
            float whiteU = whiteOk ? texel(layer(hatMask, eye.whiteCol(), eye.whiteRow()) + eye.whiteCol()) : 0;
            float whiteV = whiteOk ? texel(FACE + eye.whiteRow()) : 0;

            // An authored shape replaces the whole eye.
            FaceShape form = frame.form(side);
            // A drawn form replaces everything below, including glints, sparkles and the usual
            // lids; shape paints its own background and blink lid.
            if (form.drawn()) {
                shape(out, eye, plane, side, form, left, rightEdge, eyeTop, bottom,
                        whiteOk, whiteU, whiteV, lidColor);
                return;
            }

            boolean closed = form == FaceForm.BLANK;
            boolean drawWhite = whiteOk && eye.pupilWidth() > 0;
            boolean sideGlow = (out.glow() & (WHITE | PUPIL)) != 0;

            // Wide eyes grow upward, snapped to half texels.
            float grow = whiteOk && (drawWhite || closed)
                    ? frame.wide() : 0;
            // Growth raises the top by grow texels, snapped to half texels and never above the
            // face's top. With grow 0.6 and texel 1, 0.6 snaps to 0.5, so an eye at row 3 (top -5
            // on the head plane) starts at -5.5.
            float top = Math.max(plane.top, eyeTop - snap(grow * texel, inset));
            float glideX = 0, glideY = 0;
            if (drawWhite) {
                // The horizontal offset comes from the rig with PAST_EDGE as its limit argument.
                // The vertical offset is pupilY in texels without any limit here; clipping below
                // keeps it inside the eye.
                glideX = rig.pupilShift(eye, frame.pupilX(), PAST_EDGE) * texel;
                glideY = frame.pupilY() * texel;
            }

            // The white and moved pupils are drawn only when something differs from rest: the eye
            // grew, is closed, a pupil moved more than STILL, or a glow bit for white or pupils is
            // set. Otherwise nothing is drawn in this block.
            if ((drawWhite || closed && whiteOk) && (grow > STILL || closed
                    || Math.abs(glideX) > STILL || Math.abs(glideY) > STILL || sideGlow)) {
                // The whole, possibly grown, eye is filled with the one white pixel's color,
                // covering the pupils' resting place before they are redrawn.
                out.skin(WHITE, left, top, rightEdge, bottom, WHITE_LIFT,
                        whiteU, whiteV);
                // Closed eyes keep only the white; pupils are skipped.
                if (!closed) for (int py = eye.row(); py < eye.row() + eye.height(); py++) {
                    for (int px = eye.pupilCol(); px < eye.pupilCol() + eye.pupilWidth(); px++) {
                        float x0 = plane.left + px * texel + glideX, y0 = plane.top + py * texel + glideY;
                        float x1 = x0 + texel, y1 = y0 + texel;
                        float clipX0 = Math.max(left, x0), clipY0 = Math.max(top, y0);
                        float clipX1 = Math.min(rightEdge, x1), clipY1 = Math.min(bottom, y1);
                        // Pupil texels that glide fully outside the eye are dropped. Partly
                        // outside ones are cut, and texel samples only the matching part of their
                        // source pixel.
                        if (clipX1 <= clipX0 || clipY1 <= clipY0) continue;
                        // Each pupil texel moves with the gaze, clipped to the eye.
                        out.texel(PUPIL, clipX0, clipY0, clipX1, clipY1, PUPIL_LIFT,
                                layer(hatMask, px, py) + px, FACE + py, x0, y0, texel);
                    }
                }
            }
            // A white without pupils still needs its texels for the white glow.
            if (whiteOk && !drawWhite && !closed && (out.glow() & WHITE) != 0) {
                // Redraws every eye pixel at rest, tagged WHITE, so a white glow has texels to
                // light. The SKIN pass also emits them, because it draws every kind.
                for (int py = eye.row(); py < eye.row() + eye.height(); py++) {
                    for (int px = eye.col(); px < eye.col() + eye.width(); px++) {
                        float x0 = plane.left + px * texel, y0 = plane.top + py * texel;
                        out.texel(WHITE, x0, y0, x0 + texel, y0 + texel, WHITE_LIFT,
                                layer(hatMask, px, py) + px, FACE + py, x0, y0, texel);
                    }
                }
            }
            // Eyes without a white move as a whole over a lid-colored patch.
            boolean fallback = !whiteOk && !closed;
            // Whiteless eyes redraw every cell shifted by the gaze over a lid-colored patch at the
            // rest position.
            if (fallback) {
                // Offsets are clamped to half a texel either way: pupilX 0.8 becomes 0.5, a
                // half-pixel shift on a texel of 1.
                float px = Math.max(-0.5f, Math.min(0.5f, frame.pupilX()));
                float py = Math.max(-0.5f, Math.min(0.5f, frame.pupilY()));
                if (Math.abs(px) > STILL || Math.abs(py) > STILL
                        || (out.glow() & PUPIL) != 0) {
                    glideX = px * texel;
                    glideY = py * texel;
                    out.mark(OTHER, left, top, rightEdge, bottom,
                            WHITE_LIFT, lidColor);
                    for (int cellY = eye.row(); cellY < eye.row() + eye.height();
                            cellY++) {
                        for (int cellX = eye.col();
                                cellX < eye.col() + eye.width(); cellX++) {
                            float cellLeft = plane.left + cellX * texel + glideX;
                            float cellTop = plane.top + cellY * texel + glideY;
                            // Cells are clipped to the 8x8 face grid rather than to the eye, so a
                            // shifted eye may spill past its rest rectangle but never off the
                            // face.
                            float clipX0 = Math.max(plane.left, cellLeft);
                            float clipX1 = Math.min(plane.left + 8f * texel,
                                    cellLeft + texel);
                            float clipY0 = Math.max(plane.top, cellTop);
                            float clipY1 = Math.min(plane.top + 8f * texel,
                                    cellTop + texel);
                            if (clipX1 <= clipX0 || clipY1 <= clipY0) continue;
                            out.texel(PUPIL, clipX0, clipY0, clipX1, clipY1, PUPIL_LIFT,
                                    layer(hatMask, cellX, cellY) + cellX,
                                    FACE + cellY, cellLeft, cellTop, texel);
                        }
                    }
                    // The eye rectangle moves with the shift, so glints, sparkles and lids below
                    // follow the shifted eye.
                    left += glideX;
                    rightEdge += glideX;
                    top += glideY;
                    bottom += glideY;
                }
            }

            // Glint texels from the hat layer; in "skin" mode they follow the
            // pupil and are clipped to the eye.
            if (!closed && glints != 0) {
                // Only "skin" mode moves glints and clips them to the eye; other modes draw them
                // at their grid cells unclipped.
                boolean moves = sparkle.equals("skin");
                float shiftX = moves ? glideX : 0, shiftY = moves ? glideY : 0;
                // glints is a 64-bit mask over the 8x8 face grid, with bit index row * 8 + col.
                // Bit 19 is column 3, row 2, sampled from skin pixel (43, 10) on the hat layer.
                for (int cell = 0; cell < 64; cell++) {
                    if ((glints >>> cell & 1L) == 0) continue;
                    float cellX = plane.left + cell % 8 * texel + shiftX;
                    float cellY = plane.top + cell / 8 * texel + shiftY;
                    float sourceX0 = cellX, sourceY0 = cellY;
                    float sourceX1 = cellX + texel, sourceY1 = cellY + texel;
                    if (moves) {
                        sourceX0 = Math.max(left, sourceX0);
                        sourceX1 = Math.min(rightEdge, sourceX1);
                        sourceY0 = Math.max(top, sourceY0);
                        sourceY1 = Math.min(bottom, sourceY1);
                    }
                    // Cells clipped away entirely by the eye bounds are skipped.
                    if (sourceX1 <= sourceX0 || sourceY1 <= sourceY0) continue;
                    out.texel(SPARKLE, sourceX0, sourceY0, sourceX1, sourceY1, GLINT_LIFT,
                            HAT + cell % 8, FACE + cell / 8, cellX, cellY, texel);
                }
            }

            if (!closed) sparkle(out, eye, plane, side, drawWhite,
                    left, rightEdge, top, bottom, eyeTop, glideX, glideY);

            // Lids are drawn in half-texel columns; slant tilts them across
            // the eye, mirrored by side.
            int cols = eye.width() * 2;
            // span is the drawn height, growth included; height is the eye's rest height. Lids are
            // capped at span.
            float span = bottom - top, height = eye.height() * texel;
            for (int col = 0; col < cols; col++) {
                float tilt;
                // A centred eye counts fromEdge from the nearer edge over (cols + 1) / 2 slices,
                // so both halves mirror each other. For example, cols 4 gives slices 2 and
                // fromEdge 0, 1, 1, 0.
                if (side == 2) {
                    int slices = (cols + 1) / 2;
                    int fromEdge = Math.min(col, cols - 1 - col);
                    // A negative slant uses its magnitude with the stair index reversed, so the
                    // tilt rises from the other end.
                    tilt = frame.slant() >= 0 ? frame.slant()
                            * FaceForm.stair(fromEdge, slices)
                            : -frame.slant()
                            * FaceForm.stair(slices - 1 - fromEdge, slices);
                } else {
                    // Side 0 counts from the left column, any other side from the right, so the
                    // two eyes' tilts mirror each other.
                    int fromEdge = side == 0 ? col : cols - 1 - col;
                    tilt = frame.slant() >= 0 ? frame.slant()
                            * FaceForm.stair(fromEdge, cols)
                            : -frame.slant()
                            * FaceForm.stair(cols - 1 - fromEdge, cols);
                }
                // The upper lid covers lid(side) of the drawn height plus half a rest height per
                // unit of tilt, capped at the full span.
                float upperWanted = Math.min(span,
                        frame.lid(side) * span + tilt * 0.5f * height);
                // The lower lid grows with lower() in rest heights and smile() in half texels, and
                // is never negative.
                float lowerWanted = Math.max(0f, frame.lower() * height
                        + frame.smile() * 1f * inset);
                // Snapping keeps lid edges on the half-texel grid. The lower lid gets at most the
                // room the upper one leaves.
                float upper = Math.min(span, snap(upperWanted, inset));
                float lower = Math.max(0f, Math.min(span - upper,
                        snap(lowerWanted, inset)));
                // If snapping shut a gap that should stay open, reopen it by
                // half a texel.
                if (upper + lower > span - .01f
                        && upperWanted + lowerWanted < span - .01f) {
                    if (lower >= inset) lower -= inset;
                    else upper = Math.max(0, upper - inset);
                }
                // Half-texel columns are clipped to the face grid, which matters when the eye was
                // shifted.
                float sliceLeft = Math.max(plane.left,
                        left + col * inset);
                float sliceRight = Math.min(plane.left + 8f * texel,
                        left + (col + 1) * inset);
                if (sliceRight <= sliceLeft) continue;
                // The lower lid grows up from the eye's bottom edge, and the upper lid grows down
                // from its top.
                if (lower > STILL) {
                    out.mark(OTHER, sliceLeft, bottom - lower, sliceRight, bottom,
                            LID_LIFT, lidColor);
                }
                if (upper > STILL) {
                    out.mark(OTHER, sliceLeft, top, sliceRight, top + upper,
                            LID_LIFT, lidColor);
                }
            }
        }

        /** Repaints the palette's cover cells from the hat layer, limited to
         *  the area drawn since the last restart. */
        private void cover(Out out, Plane plane) {
            // palette.cover is a 64-bit mask over the 8x8 grid. Each set cell is clipped to the
            // bounds recorded since the last restart and resampled from the hat layer with
            // matching UV fractions.
            float[] reach = out.reach();
            float texel = plane.texel;
            for (int cell = 0; cell < 64; cell++) {
                if ((palette.cover >>> cell & 1L) == 0) continue;
                float left = plane.left + cell % 8 * texel;
                float top = plane.top + cell / 8 * texel;
                float clipX0 = Math.max(left, reach[0]), clipY0 = Math.max(top, reach[1]);
                float clipX1 = Math.min(left + texel, reach[2]);
                float clipY1 = Math.min(top + texel, reach[3]);
                // Overlaps no wider or taller than STILL are skipped, so cells that only touch the
                // drawn area get no sliver.
                if (clipX1 - clipX0 <= STILL || clipY1 - clipY0 <= STILL) continue;
                out.texel(OTHER, clipX0, clipY0, clipX1, clipY1, COVER_LIFT,
                        HAT + cell % 8, FACE + cell / 8, left, top, texel);
            }
        }

        /** Painted "bar" or "dot" highlights; a second one appears when the
         *  frame's sparkle is strong. */
        private void sparkle(Out out, FaceRig.Eye eye, Plane plane, int side,
                             boolean drawWhite,
                             float left, float right, float top, float bottom,
                             float openTop, float shiftX, float shiftY) {
            // Only "bar" and "dot" paint highlights; "skin" glints are handled in eye.
            if (!sparkle.equals("bar") && !sparkle.equals("dot")) return;
            boolean second = frame.sparkle() > 0.35f;
            float texel = plane.texel;
            // With a white, the opening is the shifted pupil columns; without one, it is the eye's
            // span.
            float openLeft = drawWhite ? plane.left + eye.pupilCol() * texel + shiftX : left;
            float openRight = drawWhite ? openLeft + eye.pupilWidth() * texel : right;
            float openHeight = eye.height() * texel;
            float y = openTop + shiftY;
            // Each highlight is 0.3 texel wide and kept 0.2 texel in from the opening's edge.
            float width = PAST_EDGE * texel, sideInset = 0.2f * texel;
            // Side 0 puts the first highlight near the opening's right edge and the second near
            // its left; other sides swap them.
            boolean inward = side == 0;
            // Clamped so the highlight stays between left and right. If the eye is narrower than
            // the highlight, left wins.
            float firstX = Math.max(left, Math.min(right - width, inward
                    ? openRight - sideInset - width : openLeft + sideInset));
            float secondX = Math.max(left, Math.min(right - width, inward
                    ? openLeft + sideInset : openRight - sideInset - width));
            // A bar runs from 22% to 72% of the eye's rest height, and a dot from 22% to 43%. The
            // second highlight always covers 62% to 80%. On an eye 2 texels tall, a bar spans y +
            // 0.44 to y + 1.44.
            float mid0 = sparkle.equals("bar") ? 0.72f : 0.43f;
            glint(out, firstX, width, Math.max(top, y + openHeight * 0.22f),
                    Math.min(bottom, y + openHeight * mid0), sparkleColor);
            if (second) {
                glint(out, secondX, width, Math.max(top, y + openHeight * 0.62f),
                        Math.min(bottom, y + openHeight * 0.8f), sparkleColor);
            }
        }

        private void glint(Out out, float x, float width, float top, float bottom, int color) {
            // Highlights clamped to zero or near-zero height by the eye's top and bottom are
            // skipped.
            if (bottom - top > STILL) {
                out.mark(SPARKLE, x, top, x + width, bottom, GLINT_LIFT, color);
            }
        }

        /** An authored eye shape, painted cell by cell in half texels. */
        private void shape(Out out, FaceRig.Eye eye, Plane plane, int side, FaceShape form,
                           float left, float right, float top, float bottom,
                           boolean drawWhite, float whiteU, float whiteV, int lidColor) {
            float inset = plane.texel / 2f;
            // Shapes work on a half-texel grid, so a 2x1 eye gives 4 columns and 2 rows of cells.
            int cols = eye.width() * 2, rows = eye.height() * 2;
            // Shapes that need more rows grow upward.
            if (rows < form.minRows()) {
                top -= (form.minRows() - rows) * inset;
                rows = form.minRows();
            }
            // The background is the white when the form wants it and the eye has one, otherwise
            // the lid color. Both sit at LID_LIFT, above pupils and glints.
            if (form.onWhite() && drawWhite) {
                out.skin(WHITE, left, top, right, bottom, LID_LIFT,
                        whiteU, whiteV);
            } else {
                out.mark(OTHER, left, top, right, bottom, LID_LIFT, lidColor);
            }
            // Both arrays are read row-major at row * cols + col. A null color array or a negative
            // entry falls back to ink.
            boolean[] on = form.cells(cols, rows, side, frame.age());
            int[] per = form.cellColors(cols, rows, side, frame.age());
            int shapeColor = form.color(frame.age());
            // Ink precedence: the form's own color, then the line color setting, then the
            // palette's ink for the side, each used when nonnegative.
            int ink = shapeColor >= 0 ? shapeColor
                    : lineColor >= 0 ? lineColor : palette.ink(side);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int cell = row * cols + col;
                    if (on[cell]) {
                        out.mark(OTHER, left + col * inset, top + row * inset,
                                left + (col + 1) * inset, top + (row + 1) * inset,
                                INK_LIFT, per != null && per[cell] >= 0 ? per[cell] : ink);
                    }
                }
            }
            // Open shapes still blink: the lid covers them from the top.
            float lid = frame.lid(side);
            // For example, lid 0.5 covers the upper half of the drawn height. BLINK_LIFT sits
            // above INK_LIFT, so the lid hides the shape's cells.
            if (!form.closed() && lid > STILL) {
                out.mark(OTHER, left, top, right, top + lid * (bottom - top),
                        BLINK_LIFT, lidColor);
            }
        }

        /** Bags, blush and tears below an eye, kept inside the face. */
        private void cheek(Out out, FaceRig.Eye eye, Plane plane) {
            int side = side(eye.col(), eye.width());
            float texel = plane.texel, inset = texel / 2f;
            float x0 = plane.left + eye.col() * texel;
            float x1 = x0 + eye.width() * texel;
            float eyeBottom = plane.top + eye.row() * texel + eye.height() * texel;
            float bottom = plane.top + 8f * texel;
            float faceLeft = plane.left, faceRight = plane.left + 8f * texel;
            // Eyes reaching the face's bottom row leave no room below, so they get no bags, blush
            // or tears.
            if (eyeBottom >= bottom - STILL) return;
            float bags = frame.bags();
            // Bags are a half-texel strip right under the eye, cut off at the face's bottom.
            if (bags > STILL) {
                out.mark(OTHER, x0, eyeBottom, x1, Math.min(bottom, eyeBottom + inset),
                        MARK_LIFT, palette.bags(side, bags));
            }
            float blush = frame.blush();
            if (blush > STILL) {
                // Blush sits below the bags when they are shown.
                float top = eyeBottom + (bags > STILL ? inset : inset * .5f);
                float height = inset;
                if (top < bottom) {
                    // A centred eye gets a blush on each half; others one
                    // shifted outward.
                    float cx = (x0 + x1) / 2f;
                    // A centred eye gets two strips, each running from half a texel outside an eye
                    // edge to half a texel short of the centre. A side eye gets one strip of the
                    // eye's width, moved half a texel toward smaller x for side 0 and toward
                    // larger x otherwise.
                    float[][] ovals = side == 2
                            ? new float[][]{{x0 - inset, cx - inset}, {cx + inset, x1 + inset}}
                            : new float[][]{{x0 + (side == 0
                            ? -inset : inset), x1 + (side == 0
                            ? -inset : inset)}};
                    for (float[] oval : ovals) {
                        // Strips are cut to the face's edges, and one pushed fully off is skipped.
                        float ovalLeft = Math.max(faceLeft, oval[0]);
                        float ovalRight = Math.min(faceRight, oval[1]);
                        if (ovalRight > ovalLeft) {
                            out.mark(OTHER, ovalLeft, top, ovalRight, Math.min(bottom,
                                    top + height), MARK_LIFT,
                                    palette.blush(side, blush));
                        }
                    }
                }
            }
            // A tear streak grows with the amount; strong tears add a drop
            // rolling down below it.
            float tears = frame.tears();
            if (tears > STILL) {
                // The tear column is half a texel wide: at the centre for a centred eye, on the
                // left edge for side 0, on the right edge otherwise.
                float dropX = side == 2 ? (x0 + x1) / 2f - inset / 2f
                        : side == 0 ? x0 : x1 - inset;
                float bottom0 = bottom - eyeBottom;
                // Streak length is 1.5 texels times tears, capped at the room below the eye: tears
                // 0.5 on texel 1 gives 0.75.
                float streak = Math.min(bottom0, 1.5f * texel * tears);
                out.mark(OTHER, dropX, eyeBottom, dropX + inset, eyeBottom + streak,
                        TEAR_LIFT, FacePalette.TEAR);
                if (tears > .35f) {
                    // The phase cycles every 16 ticks. Side 1 is offset by 7 ticks, so its drop
                    // falls out of step, while side 0 and centred eyes share offset 0.
                    float phase = (frame.age()
                            + (side == 2 ? 0 : side) * 7f) % 16f / 16f;
                    // The drop travels from the streak's end toward the lowest spot where a
                    // half-texel drop still fits.
                    float drop = eyeBottom + streak + phase * Math.max(0, bottom0 - streak - inset);
                    // Drops that would end below the face are not drawn.
                    if (drop + inset <= bottom + STILL) {
                        out.mark(OTHER, dropX, drop, dropX + inset, drop + inset, TEAR_LIFT, FacePalette.TEAR);
                    }
                }
            }
        }

        /** A brow raised or lowered by the frame and tilted across its width,
         *  kept between the top of the face and the eye below it. */
        private void brow(Out out, FaceRig.Brow brow, int index, Plane plane, float lift) {
            int browSide = side(brow.col(), brow.width());
            float level = frame.brow(browSide), slant = frame.tilt();
            // A centred brow follows both sides.
            float extent = browSide == 2
                    ? Math.max(Math.abs(frame.brow(0)), Math.abs(frame.brow(1)))
                    : Math.abs(level);
            // A base brow with a brow glow bit is drawn even at rest, so the glow pass has texels
            // to light.
            boolean onTwo = (out.glow() & BROW) != 0 && !brow.hat();
            if (extent <= STILL && Math.abs(slant) <= STILL && !onTwo) return;
            float texel = plane.texel;
            float x0 = plane.left + brow.col() * texel;
            float y0 = plane.top + brow.row() * texel;
            // Paint over the brow's resting place before moving it.
            if (!brow.hat()) {
                // The brow's resting row is painted over in the side's lid setting or the
                // palette's brow skin color before the brow is redrawn shifted.
                out.mark(OTHER, x0, y0, x0 + brow.width() * texel,
                        y0 + texel, PATCH_LIFT, lidColor(browSide) >= 0 ? lidColor(browSide)
                                : palette.browSkin(index));
            }
            // The last eye on the brow's side below it sets the wall. For an eye at row 3, height
            // 2 on the head plane, the wall is -8 + 4 - 1 = -5, so the lowered brow's bottom edge
            // stops at the eye's middle. With no such eye there is no limit.
            float wall = Float.MAX_VALUE;
            for (FaceRig.Eye eye : rig.eyes()) {
                if (side(eye.col(), eye.width()) == browSide
                        && eye.row() > brow.row()) {
                    wall = plane.top + (eye.row() + eye.height() * 0.5f) * texel - texel;
                }
            }
            for (int i = 0; i < brow.width(); i++) {
                float shape;
                if (browSide == 2) {
                    // The middle of a centred brow gets the most tilt: width 5 gives 0, 0.5, 1,
                    // 0.5, 0, and widths of 2 or less get none.
                    shape = brow.width() <= 2 ? 0 : Math.min(i, brow.width() - 1 - i)
                            / ((brow.width() - 1) / 2f);
                } else {
                    int outer = browSide == 0 ? i : brow.width() - 1 - i;
                    // On a side brow the tilt weight runs 0 to 1 from one end to the other,
                    // reversed for side 1: width 3 gives 0, 0.5, 1 for side 0.
                    shape = brow.width() <= 1 ? 0 : (float) outer / (brow.width() - 1);
                }
                // Each column of a centred brow follows its own half: columns up to 3 take side
                // 0's level, the rest side 1's.
                float value = browSide == 2
                        ? frame.brow(brow.col() + i <= 3 ? 0 : 1) : level;
                // Positive values lift the brow toward smaller y: level 1 with no slant raises it
                // one texel.
                float cy = y0 - (value + slant * .5f * shape) * texel;
                // Kept between the face's top and the wall above the eye below.
                cy = Math.max(plane.top, Math.min(wall, cy));
                float cx = x0 + i * texel;
                // Each column is its own brow pixel at the brow's row, moved whole by its offset.
                out.texel(BROW, cx, cy, cx + texel, cy + texel,
                        lift, brow.colorCol(i), FACE + brow.row(), cx, cy, texel);
            }
        }

        /** Hat-plane forehead marks: a sliding sweat drop and a blinking
         *  anger vein. */
        private void forehead(Out out, Plane plane) {
            float texel = plane.texel, inset = texel / 2f;
            if (frame.sweat() > 0.35f) {
                int drip = 6, rise = 2;
                // The last eye not on side 0 sets the drop one column past its right edge, capped
                // at 7, and two rows above its top, floored at 0. Without one, column 6 and row 2
                // are used.
                for (FaceRig.Eye eye : rig.eyes()) {
                    if (side(eye.col(), eye.width()) != 0) {
                        drip = Math.min(7, eye.col() + eye.width());
                        rise = Math.max(0, eye.row() - 2);
                    }
                }
                // The drop slides half a texel over 36 ticks, then starts over: age 18 gives a
                // quarter texel.
                float fall = frame.age() % 36f / 36f * inset;
                float dx = plane.left + drip * texel + inset * .5f;
                float dy = plane.top + rise * texel + fall;
                // Two stacked half-texel squares, each in its own color.
                out.mark(OTHER, dx, dy, dx + inset, dy + inset, TOP_LIFT, 0xC9EEFF);
                out.mark(OTHER, dx, dy + inset, dx + inset, dy + inset * 2, TOP_LIFT, 0x6FC3FF);
            }
            if (frame.anger() > 0.35f) {
                // Switches between two colors every six ticks.
                int color = Math.floorMod((int) Math.floor(frame.age() / 6f), 2)
                        == 0 ? FacePalette.ANGER : FacePalette.ANGER_DIM;
                // The vein starts at column 5, half a texel down. Five half-texel columns wide, it
                // ends at 7.5, inside the 8-column face.
                float x = plane.left + 5 * texel, y = plane.top + 0.5f * texel;
                for (int row = 0; row < VEIN.length; row++) {
                    for (int col = 0; col < VEIN[row].length(); col++) {
                        if (VEIN[row].charAt(col) == '#') {
                            out.mark(OTHER, x + col * inset, y + row * inset,
                                    x + (col + 1) * inset, y + (row + 1) * inset,
                                    TOP_LIFT, color);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns early when faces are off, the state is missing or belongs to a spectator, the skin
     * is null, the player is hidden from this viewer, the head is hidden, no rig exists, or alpha
     * is zero.
     */
    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!FaceSettings.faces()) return;
        FacePose state = FaceStates.pose(player, getParentModel(), partialTick);
        if (state == null || state.isSpectator() || state.skinTexture() == null
                || state.isInvisibleToPlayer()) return;
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        if (!model.head.visible) return;
        ResourceLocation skin = state.skinTexture();
        // Whether hat pixels are used is decided from the hat part's visibility and the skin, and
        // the result selects both the rig and the palette.
        boolean withHat = FaceStates.withHat(model.hat.visible, skin);
        FaceRig rig = FaceSkins.rig(skin, withHat, FaceStates.own(player));
        if (rig == null) return;
        int alpha = alpha(state, player);
        if (alpha <= 0) return;
        FaceReactions.Frame frame = FaceObserver.frame(state, player, model);
        boolean onTop = withHat && FaceSettings.onTopOfHat();
        // Any alpha below 255 switches both skin and marks to translucent render types; opaque
        // faces use cutout without culling.
        boolean translucent = alpha < 255;
        RenderType batch = translucent
                ? RenderType.entityTranslucent(skin) : RenderType.entityCutoutNoCull(skin);
        RenderType marks = translucent
                ? RenderType.entityTranslucent(MARKS) : RenderType.entityCutoutNoCull(MARKS);

        FacePalette palette = FacePalette.of(skin, rig, withHat);
        // Glow only for visible players within range.
        boolean lit = !state.isInvisible()
                && Minecraft.getInstance().getEntityRenderDispatcher()
                .distanceToSqr(player) <= GLOW_RANGE * GLOW_RANGE;
        // Outside a world view the glow is at full strength; otherwise it may
        // follow the time of day.
        FaceEffects.View view = view(player, partialTick, pose);
        // A null view, or one whose world() is true, follows night(); any other view gets full
        // strength.
        float level = FaceEffects.level(frame.age(), view == null || view.world() ? night() : 1f);
        // A level of 0 turns glow off here, which zeroes both glow masks below and skips the
        // glowing passes.
        lit &= level > 0f;
        Parts parts = new Parts(rig, frame, palette, onTop, light,
                LivingEntityRenderer.getOverlayCoords(player, 0f), alpha,
                FaceSettings.sparkle(), FaceSettings.sparkleColor(),
                FaceSettings.lineColor(), FaceSettings.lidColor(palette.key, 0),
                FaceSettings.lidColor(palette.key, 1),
                lit ? FaceSettings.glow(0) : 0, lit ? FaceSettings.glow(1) : 0, level);
        // The body's matrix is taken before the head transform is pushed, so the scene gets both.
        Matrix4f body = pose(pose, model.body);
        pose.pushPose();
        model.head.translateAndRotate(pose);
        FaceEffects.Scene fx = !state.isInvisible() && view != null ? FaceEffects.scene(player.getId(),
                rig, frame, palette, onTop, pose.last().pose(), body, view, alpha, level) : null;
        if (!onTop) {
            drawPlane(buffers, pose, skin, batch, marks, parts, false);
        }
        // The hat plane is only drawn when something lives on it.
        if (onTop || usesHat(rig, palette) || frame.sweat() > .35f
                || frame.anger() > .35f) {
            // Popping and pushing again replaces the head transform with the hat part's transform
            // on a fresh copy of the outer pose.
            pose.popPose();
            pose.pushPose();
            model.hat.translateAndRotate(pose);
            drawPlane(buffers, pose, skin, batch, marks, parts, true);
        }
        // Balances the push made before the head transform, leaving the caller's stack as it was.
        pose.popPose();
        // Scenes held for later are drawn by drawLate.
        if (fx != null && !FaceEffects.later(fx)) drawEffects(buffers, fx);
    }

    /** The pose of a model part, leaving the stack unchanged. */
    private static Matrix4f pose(PoseStack pose, ModelPart part) {
        // Push and pop bracket the part transform, and the matrix is copied before popping,
        // because the stack's entry is reused afterwards.
        pose.pushPose();
        part.translateAndRotate(pose);
        Matrix4f result = new Matrix4f(pose.last().pose());
        pose.popPose();
        return result;
    }

    /** Glow strength from the time of day when glowing only at night is set. */
    private static float night() {
        // With no level, a fixed-time dimension, or the night-only setting off, the strength is 1.
        ClientLevel level = Minecraft.getInstance().level;
        return FaceSettings.glowNightOnly() && level != null
                && !level.dimensionType().hasFixedTime()
                ? FaceFx.night(level.getDayTime()) : 1f;
    }

    /** Draws the effect scenes held back for later, in camera-local space. */
    public static void drawLate() {
        // Queued scenes are taken from FaceEffects in one call; with none, the shared buffer is
        // never created.
        List<FaceEffects.Scene> ready = FaceEffects.takeWaiting();
        if (ready.isEmpty()) return;
        if (lateBuffers == null) {
            lateBuffers = MultiBufferSource.immediate(new ByteBufferBuilder(LATE_BYTES));
        }
        // Undo the camera rotation on the view stack, draw, and restore.
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        // For a unit quaternion the conjugate is the inverse rotation, so multiplying it onto the
        // model-view stack cancels the camera's turn.
        Quaternionf unrotate = Minecraft.getInstance().gameRenderer.getMainCamera()
                .rotation().conjugate(new Quaternionf());
        stack.mul(new Matrix4f().rotation(unrotate));
        // Applied after changing the stack so the immediate draws use it. endBatch must run before
        // popMatrix, because the immediate buffer draws at endBatch with the current model-view.
        RenderSystem.applyModelViewMatrix();
        for (FaceEffects.Scene scene : ready) drawEffects(lateBuffers, scene);
        lateBuffers.endBatch();
        stack.popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /**
     * Forwards the start or end of the world pass to FaceEffects.
     */
    public static void worldPass(boolean started) {
        FaceEffects.worldPass(started);
    }

    /** How effects see this player: DOLL when it is not drawn at its world
     *  position, null when no effects apply, otherwise from the camera. */
    private static FaceEffects.View view(AbstractClientPlayer player,
                                         float partialTick, PoseStack stack) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 station = camera.getPosition();
        Vec3 feet = player.getPosition(partialTick);
        // The pose's translation is compared with the player's interpolated feet relative to the
        // camera. Within 4 blocks, the model counts as drawn at its world position.
        Vector3f model = stack.last().pose().getTranslation(new Vector3f());
        boolean near = model.distanceSquared((float) (feet.x - station.x),
                (float) (feet.y - station.y),
                (float) (feet.z - station.z)) <= WORLD_REACH * WORLD_REACH;
        if (FaceEffects.outsideWorld()) {
            // Outside a world view, a model far from both its world position and the origin is a
            // doll; otherwise no effects apply.
            return !near && !(model.lengthSquared() <= WORLD_REACH * WORLD_REACH)
                    ? FaceEffects.View.DOLL : null;
        }
        if (!near) return FaceEffects.View.DOLL;
        // No effects on one's own first-person body.
        if (!camera.isDetached() && camera.getEntity() == player) return null;
        // A world view from the camera's position, with the left vector negated and the up vector
        // copied into new vectors.
        return new FaceEffects.View(true, station.x, station.y, station.z,
                null, new Vector3f(camera.getLeftVector()).negate(),
                new Vector3f(camera.getUpVector()));
    }

    private static void drawEffects(MultiBufferSource buffers, FaceEffects.Scene scene) {
        VertexConsumer consumer = buffers.getBuffer(FaceFxType.additive(EFFECTS));
        // Vertices are added without a pose, so each scene supplies its own final coordinates. All
        // are full-bright and carry no overlay.
        scene.draw((x, y, z, u, v, color) -> consumer
                .addVertex(x, y, z).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(0, 0, -1));
    }

    /** Skin and marks passes for one plane, then the glowing passes. */
    private static void drawPlane(MultiBufferSource buffers, PoseStack pose, ResourceLocation skin,
                                  RenderType batch, RenderType marks, Parts parts, boolean hat) {
        // Skin first, then marks, each in its own buffer. The glowing passes below redraw the same
        // geometry with the emissive render types.
        parts.draw(buffers.getBuffer(batch), pose.last(), hat, Pass.SKIN);
        parts.draw(buffers.getBuffer(marks), pose.last(), hat, Pass.MARKS);
        // GLOW_MARKS runs only with the SPARKLE bit, because the only mark kind that can glow is
        // SPARKLE; OTHER marks never pass the glow test.
        if (parts.glow() != 0) {
            parts.draw(buffers.getBuffer(RenderType.entityTranslucentEmissive(skin, false)), pose.last(),
                    hat, Pass.GLOW_SKIN);
            if ((parts.glow() & SPARKLE) != 0) {
                parts.draw(buffers.getBuffer(RenderType.entityTranslucentEmissive(MARKS, false)), pose.last(),
                        hat, Pass.GLOW_MARKS);
            }
        }
    }

    /** Invisible players get a faint face; otherwise the avatar's own alpha. */
    private static int alpha(FacePose state, AbstractClientPlayer player) {
        // An invisible player's face is drawn at 38 of 255.
        if (state.isInvisible()) return GHOST_ALPHA;
        float avatarAlpha = FaceStates.avatarAlpha(player);
        // Alpha at or above 0.999 counts as opaque. Below that it is clamped to 0..1 and scaled,
        // so 0.5 gives round(127.5) = 128.
        return avatarAlpha < .999f
                ? Math.round(255f * Math.max(0f, Math.min(1f, avatarAlpha))) : 255;
    }

    /** Whether any eye or brow has to be drawn on the hat plane. */
    private static boolean usesHat(FaceRig rig, FacePalette palette) {
        // The first eye found on the hat plane, or the first hat brow, ends the search.
        for (int i = 0; i < rig.eyes().size(); i++) {
            if (onHatPlane(rig.eyes().get(i), palette.fromHat(i))) return true;
        }
        for (FaceRig.Brow brow : rig.brows()) {
            if (brow.hat()) return true;
        }
        return false;
    }

    /** An eye is drawn on the hat plane when it is a hat eye or hat pixels
     *  lie over it. */
    static boolean onHatPlane(FaceRig.Eye eye, long fromHat) {
        return eye.hat() || fromHat != 0L;
    }

    /** Skin column offset of the layer a pixel is taken from: hat or face. */
    private static int layer(long fromHat, int col, int row) {
        // For pixel (3, 2), the column offset is 40 when that pixel's bit is set, sampling column
        // 43, and 8 otherwise, sampling column 11.
        return (fromHat & FacePalette.bit(col, row)) != 0 ? HAT : FACE;
    }

    /** Side of the face a part sits on: 0 right, 1 left, 2 centred. */
    static int side(int col, int width) {
        // Delegates to the rig's rule, so parts and the rig agree on sides.
        return FaceRig.side(col, width);
    }
}

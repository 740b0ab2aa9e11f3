package solletro.client.face;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Eye glows and trails around the avatars.
 *
 * <p>Everything drawn here goes through a {@link FaceFx.Sink}. Each avatar keeps one trail path per
 * eye, which is forgotten once the avatar has not been seen for a while.
 */
final class FaceEffects {

    /** Distance, in blocks of the head's scale, where a world face's effects are fully faded. */
    private static final float RANGE = 48f;
    /** Near edge of the fade toward RANGE. */
    private static final float FADE_FROM = RANGE * 2f / 3f;
    /** Facing the viewer: below this nothing glows, full from this one. */
    private static final float FACING_GONE = 0.05f, FACING_FULL = 0.45f;
    /** The head's reach toward the viewer, in pixels, that a glow is pulled out past. */
    private static final float HEAD_REACH = 4.5f;
    /** Extra standoff in front of the head, in pixels. */
    private static final float CLEAR = 0.4f;
    /** Clearance around the head ball and the body box that trails are pushed out of, in pixels. */
    private static final float HEAD_BALL = 7f, BODY_MIDDLE = 10f, BODY_WIDE = 9.5f, BODY_TALL = 18f, BODY_DEEP = 4.5f;
    /** A path untouched this long belongs to a gone avatar. */
    private static final long FORGET = 5_000_000_000L;
    /** Pixels per block used to turn the head's pixel size into a block size. */
    private static final float BLOCK = 17.066668f;
    /** Cap on scenes parked for later: past it the oldest is dropped. */
    private static final int MOST_WAITING = 256;

    /**
     * Keyed by avatar and view kind, see scene. Paths outlive frames and are only removed by
     * sweep.
     */
    private static final Map<Long, Paths> PATHS = new HashMap<>();
    /** Scenes parked for a later draw — see {@link #later}. */
    private static final List<Scene> WAITING = new ArrayList<>();
    /** Whether the waiting scenes have been taken at least once. */
    private static boolean taken;

    /** Whether a world pass is drawing now, and whether one ever did. */
    private static boolean worldPass, worldPassSeen;

    /** Counts calls between sweeps of {@link #PATHS}. */
    private static int sinceSweep;

    private FaceEffects() {
    }

    /** Where a scene is seen from: the view position, the rotation into world space and the screen axes. */
    record View(boolean world, double x, double y, double z, Quaternionf toWorld,
                Vector3f right, Vector3f up) {
        /** The view of a doll drawn outside the world. */
        static final View DOLL = new View(false, 0, 0, 0, null,
                new Vector3f(1, 0, 0), new Vector3f(0, 1, 0));
    }

    /** One avatar's trails: one per eye. */
    private static final class Paths {
        final List<FaceTrail> eyes = new ArrayList<>();
        long seen;

        /**
         * Asking for an eye past the end adds empty trails up to it, so any index is valid.
         */
        FaceTrail eye(int i) {
            while (eyes.size() <= i) {
                eyes.add(new FaceTrail());
            }
            return eyes.get(i);
        }
    }

    /** Glow level at this age from the glow settings, scaled by {@code night}. */
    static float level(float age, float night) {
        return FaceFx.level(FaceSettings.glowStrength(), FaceSettings.glowPulse(),
                age) * night;
    }

    /**
     * Park a scene without a fixed viewer direction for a later draw, once the waiting scenes have been
     * taken before. Returns whether it was parked.
     */
    static boolean later(Scene scene) {
        // Only scenes without a viewer direction are parked; scene leaves that direction empty for
        // world views. Parking starts only after takeWaiting has run once, and before that this
        // returns false. Past 256 waiting, the oldest is dropped.
        if (scene.toViewer() == null && taken) {
            if (WAITING.size() >= MOST_WAITING) {
                WAITING.remove(0);
            }
            WAITING.add(scene);
            return true;
        }
        return false;
    }

    /** Marks the start (true) or end (false) of the world's face pass. */
    static void worldPass(boolean drawing) {
        worldPass = drawing;
        worldPassSeen |= drawing;
    }

    /** Whether a world pass has been seen and none is drawing now. */
    static boolean outsideWorld() {
        return worldPassSeen && !worldPass;
    }

    /** Hand over the parked scenes and clear them; also ends the world pass. */
    static List<Scene> takeWaiting() {
        taken = true;
        worldPass = false;
        if (WAITING.isEmpty()) {
            return List.of();
        }
        // The list is copied before clearing, so scenes parked afterward do not change it.
        List<Scene> scenes = new ArrayList<>(WAITING);
        WAITING.clear();
        return scenes;
    }

    // --- Ribbons ---

    /** One avatar's captured eyes and trails, ready to draw. */
    record Scene(List<FaceFx.Eye> eyes, Paths paths, float seconds, float px,
                 float[] right, float[] up, float[] toViewer, FaceTrail.Place place) {
        /** Bloom and glare for all eyes, then each eye's soft ribbon and core line. */
        void draw(FaceFx.Sink out) {
            FaceFx.bloom(out, eyes, right, up, px);
            FaceFx.glare(out, eyes, right, up, px);
            for (int i = 0; i < eyes.size(); i++) {
                FaceFx.Eye eye = eyes.get(i);
                FaceTrail path = paths.eye(i);
                float soft = eye.ribbon();
                float core = eye.tracer();
                if (soft > 0) {
                    // Width grows with the square root of strength and power grows linearly:
                    // strength 0.25 gives half width and a quarter of the power. Trails are found
                    // by eye index, so eyes must keep their capture order.
                    path.ribbon(out, place, seconds, FaceFx.TRAIL_LIFE, FaceFx.TRAIL_WIDTH * (float) Math.sqrt(soft) * px,
                            FaceFx.SOFT, eye.trail(), FaceFx.TRAIL_POWER * soft, toViewer);
                }
                if (core > 0) {
                    path.ribbon(out, place, seconds, FaceFx.TRACER_LIFE, FaceFx.TRACER_WIDTH * (float) Math.sqrt(core) * px,
                            FaceFx.LINE, FaceFx.hot(eye.trail()), FaceFx.TRACER_POWER * core, toViewer);
                }
            }
        }
    }

    /**
     * Capture this avatar's glowing eyes and extend their paths. Null when no effect is on, the level
     * is not positive, or in the shadow pass.
     *
     * @param onTop whether the eyes are placed on the hat plane regardless of the palette
     * @param lit   the glow level for this avatar
     */
    static Scene scene(int avatar, FaceRig rig, FaceReactions.Frame face, FacePalette palette,
                       boolean onTop, Matrix4f head, Matrix4f body, View view, int alpha,
                       float lit) {
        int mask = FaceSettings.effects();
        if (mask == 0 || lit <= 0f || FaceIris.shadowPass()) {
            return null;
        }
        Vector3f forward = head.transformDirection(0, 0, -1, new Vector3f()).normalize();
        Vector3f right = head.transformDirection(1, 0, 0, new Vector3f()).normalize();
        Vector3f down = head.transformDirection(0, 1, 0, new Vector3f()).normalize();
        Vector3f neck = head.transformPosition(0, -0.25f, 0, new Vector3f());
        // One head pixel is the length of the head matrix's x column over 16, so an unscaled head
        // gives 1/16.
        float px = new Vector3f(head.m00(), head.m01(), head.m02()).length() / 16f;
        // Age is in ticks, 20 per second, so age 40 gives 2 seconds.
        float seconds = face.age() / 20f;
        float blocks = px * BLOCK;
        float clear = CLEAR * px;

        // Paths are only kept when a ribbon or tracer effect is on.
        boolean paths = (mask & (FaceSettings.EFFECT_TRAIL | FaceSettings.EFFECT_TRACER)) != 0;
        // World and doll views of one avatar keep separate paths: avatar 7 uses 14 in the world
        // and 15 outside. The cast comes before the multiply, so large ids do not overflow.
        long key = (long) avatar * 2 + (view.world() ? 0 : 1);
        // With trails off, a throwaway Paths is used, so nothing is stored but the scene still has
        // one.
        Paths avatarPaths = paths ? PATHS.computeIfAbsent(key, k -> new Paths()) : new Paths();
        // The avatar is stamped before sweep, so the one being drawn is never forgotten in this
        // call.
        avatarPaths.seen = System.nanoTime();
        sweep();

        List<FaceFx.Eye> eyes = new ArrayList<>();
        Vector3f p = new Vector3f();
        Vector3f d = new Vector3f();
        // onPath rotates in place, so neck is copied; the glow pull-out below needs neck in the
        // head's frame.
        Vector3f toBall = onPath(view, new Vector3f(neck));
        Vector3f toEgg = onPath(view, body.transformPosition(0, BODY_MIDDLE / 16f, 0, new Vector3f()));
        float[] eggA = array(onPath(view,
                body.transformDirection(1, 0, 0, new Vector3f()).normalize()).mul(BODY_WIDE * px));
        float[] eggB = array(onPath(view,
                body.transformDirection(0, 1, 0, new Vector3f()).normalize()).mul(BODY_TALL * px));
        float[] eggC = array(onPath(view,
                body.transformDirection(0, 0, 1, new Vector3f()).normalize()).mul(BODY_DEEP * px));
        // Outside the world a head drawn upside down makes the trails rise instead of fall.
        float gravitySign = view.world() || down.y < 0 ? 1f : -1f;
        // Trails drift away from where the head faces and stay level. When the head looks nearly
        // straight up or down (level part under 0.2), the body's back axis is used instead.
        Vector3f behind = onPath(view, new Vector3f(forward).negate());
        behind.y = 0;
        if (behind.lengthSquared() < 0.04f) {
            behind = onPath(view, body.transformDirection(0, 0, 1, new Vector3f()).normalize());
            behind.y = 0;
        }
        behind.normalize();
        Vector3f side = onPath(view, new Vector3f(right));
        side.y = 0;
        side.normalize();
        for (int i = 0; i < rig.eyes().size(); i++) {
            FaceRig.Eye e = rig.eyes().get(i);
            int eye = FaceRig.side(e.col(), e.width());
            boolean overlay = FaceLayer.onHatPlane(e, palette.fromHat(i)) || onTop;
            // Hat-plane eyes sit on a cube half a pixel larger each way. Its 8 texels span 9
            // pixels, so a texel is 1.125 and the faces start at -4.5 instead of -4.
            float texel = overlay ? 1.125f : 1f;
            float left = overlay ? -4.5f : -4f;
            float top = overlay ? -8.5f : -8f;
            float depth = overlay ? -4.5f : -4f;
            // The glow sits on the pupil when the eye has one, else on the eye's centre.
            boolean noPupil = e.whiteCol() < 0 || e.pupilWidth() <= 0;
            float centreCol = noPupil
                    ? e.col() + e.width() / 2f
                    : e.pupilCol() + e.pupilWidth() / 2f;
            float ox = left + centreCol * texel
                    + (noPupil ? 0f : rig.pupilShift(e, face.pupilX(), 0.3f) * texel);
            float oy = top + (e.row() + e.height() / 2f) * texel
                    + (noPupil ? 0f : face.pupilY() * texel);
            head.transformPosition(ox / 16f, oy / 16f, depth / 16f, p);
            FaceShape shape = face.form(eye);
            // A drawn closed shape hides the glow. Otherwise the lid is clamped and inverted, so
            // lid 0.25 leaves 0.75 visible.
            float lid = shape.drawn() && shape.closed()
                    ? 0f
                    : 1f - Math.max(0f, Math.min(1f, face.lid(eye)));
            float visible = lid * (alpha / 255f);
            // World glows fade between 32 and 48 head-sized blocks from the view origin; dolls
            // never fade.
            float far = view.world() ? 1f - smooth(FADE_FROM * blocks, RANGE * blocks, p.length()) : 1f;
            Vector3f out = view.world() ? new Vector3f(p).negate().normalize()
                    : new Vector3f(0, 0, 1);
            // Facing is the cosine toward the viewer: nothing below 0.05, full from 0.45, smooth
            // in between.
            float facing = smooth(FACING_GONE, FACING_FULL, forward.dot(out));
            int eyeGlow = FaceSettings.glowColor(eye);
            // A setting of -1 means no override, so the palette's glow is used; for the trail, the
            // eye's glow is used.
            if (eyeGlow == -1) {
                eyeGlow = palette.glow(i);
            }
            int trailGlow = FaceSettings.trailColor(eye);
            if (trailGlow == -1) {
                trailGlow = eyeGlow;
            }
            float ribbon = strength(eye, FaceSettings.EFFECT_TRAIL, lit);
            float tracer = strength(eye, FaceSettings.EFFECT_TRACER, lit);
            // Pull the glow toward the viewer until it clears the head.
            float cover = (Math.abs(right.dot(out)) + Math.abs(down.dot(out))
                    + Math.abs(forward.dot(out))) * HEAD_REACH * px;
            float back = Math.max(0f, cover - new Vector3f(p).sub(neck).dot(out)) + clear;
            eyes.add(new FaceFx.Eye(p.x + out.x * back, p.y + out.y * back, p.z + out.z * back,
                    visible * far * facing, eyeGlow, trailGlow, strength(eye, FaceSettings.EFFECT_BLOOM, lit),
                    strength(eye, FaceSettings.EFFECT_GLARE, lit), ribbon, tracer));

            if (ribbon > 0f || tracer > 0f) {
                head.transformPosition(ox / 16f, oy / 16f, (depth - 0.6f) / 16f, d);
                Vector3f point = view.toWorld() == null
                        ? d
                        : view.toWorld().transform(new Vector3f(d));
                FaceTrail path = avatarPaths.eye(i);
                float sideDrift = Math.signum(ox) * FaceFx.DRIFT_OUT;
                // Points are stored in world coordinates by adding the view position, so trails
                // stay put when the view moves. The longer of the two lives keeps points long
                // enough for both ribbons.
                path.add(view.x() + point.x, view.y() + point.y, view.z() + point.z, seconds,
                        visible * far, Math.max(FaceFx.TRAIL_LIFE, FaceFx.TRACER_LIFE), blocks,
                        behind.x * FaceFx.DRIFT_BACK + side.x * sideDrift, gravitySign * FaceFx.DRIFT_UP,
                        behind.z * FaceFx.DRIFT_BACK + side.z * sideDrift);
                // Keep the trail out of the head and the body.
                path.pushOut(view.x() + toBall.x, view.y() + toBall.y, view.z() + toBall.z,
                        HEAD_BALL * px);
                path.pushOut(view.x() + toEgg.x, view.y() + toEgg.y, view.z() + toEgg.z,
                                eggA, eggB, eggC);
            }
        }

        // Maps a path point back into the view's frame.
        Quaternionf toView = view.toWorld() == null ? null
                : new Quaternionf(view.toWorld()).conjugate();
        // Undoes path.add: subtract the view position, then rotate back by the inverse of toWorld.
        FaceTrail.Place place = (ox, oy, oz, into) -> {
            Vector3f v = new Vector3f((float) (ox - view.x()), (float) (oy - view.y()),
                    (float) (oz - view.z()));
            if (toView != null) {
                toView.transform(v);
            }
            into[0] = v.x;
            into[1] = v.y;
            into[2] = v.z;
        };
        return new Scene(eyes, avatarPaths, seconds, px, array(view.right()), array(view.up()),
                view.world() ? null : new float[]{0, 0, 1}, place);
    }

    private static float strength(int eye, int fx, float lit) {
        return FaceSettings.effect(eye, fx) ? lit * FaceSettings.effectStrength(eye, fx) : 0f;
    }

    private static Vector3f onPath(View view, Vector3f v) {
        return view.toWorld() == null ? v : view.toWorld().transform(v);
    }

    private static float[] array(Vector3f v) {
        return new float[]{v.x, v.y, v.z};
    }

    private static float smooth(float from, float to, float x) {
        float t = Math.max(0f, Math.min(1f, (x - from) / (to - from)));
        return t * t * (3f - 2f * t);
    }

    private static void sweep() {
        // Sweeps once every 600 calls and drops paths unseen for over five seconds.
        if (++sinceSweep < 600) {
            return;
        }
        sinceSweep = 0;
        long now = System.nanoTime();
        Iterator<Paths> paths = PATHS.values().iterator();
        while (paths.hasNext()) {
            if (now - paths.next().seen > FORGET) {
                paths.remove();
            }
        }
    }
}

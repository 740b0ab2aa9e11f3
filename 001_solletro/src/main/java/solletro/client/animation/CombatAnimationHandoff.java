/*
 * Cross-fades the player model between a combat pose and the pose it already carries whenever
 * attacking toggles or the revision changes, and does the same for held item poses by key. apply
 * writes blended transforms into the model parts and captures the result as last, which becomes
 * the source of the next handoff. itemPose reuses the progress from the latest apply, so it
 * belongs after apply in the same frame. Handoff durations arrive in seconds and are multiplied by
 * 20 into the time unit.
 */
package solletro.client.animation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

import solletro.client.render.PlayerModelRoot;

public final class CombatAnimationHandoff {
    /**
     * Holds the pose last shown; rememberDisplayedPose lets callers replace it with the model's
     * current state.
     */
    private List<Transform> last;
    private List<Transform> source;
    private final Map<String, LocomotionController.ItemPose> lastItems = new HashMap<>();
    private final Map<String, LocomotionController.ItemPose> sourceItems = new HashMap<>();
    private boolean attacking;
    private long revision;
    private float started;
    private float lastTime = Float.NaN;
    private float duration;
    private float progress = 1.0F;

    public static List<Transform> capture(PlayerModel model) {
        return PlayerModelRoot.allParts(model).stream().map(Transform::capture).toList();
    }

    public void rememberDisplayedPose(PlayerModel model) {
        last = capture(model);
    }

    public void apply(PlayerModel model, List<Transform> combatPose, boolean attacking, float time) {
        apply(model, combatPose, attacking, time, 0L, attacking ? 0.1F : 0.18F);
    }

    public void apply(PlayerModel model, List<Transform> combatPose, boolean attacking, float time,
            long revision, float handoffDuration) {
        apply(model, combatPose, attacking, time, revision, handoffDuration, Float.NaN);
    }

    public void apply(PlayerModel model, List<Transform> combatPose, boolean attacking, float time,
            long revision, float handoffDuration, float startedAt) {
        // The first call, time running backwards, or a gap over 5 clears all history so no stale
        // pose is faded from. A zero duration then makes progress 1 at once.
        if (!Float.isFinite(lastTime) || time < lastTime || time - lastTime > 5.0F) {
            source = null;
            last = null;
            lastItems.clear();
            sourceItems.clear();
            this.attacking = attacking;
            duration = 0.0F;
        } else if (attacking != this.attacking || revision != this.revision) {
            source = last;
            sourceItems.clear();
            sourceItems.putAll(lastItems);
            this.attacking = attacking;
            // An earlier startedAt backdates the fade; a later one is capped at time.
            started = Float.isFinite(startedAt) ? Math.min(time, startedAt) : time;
            // For example, 0.1 seconds becomes 2.
            duration = Math.max(0.0F, handoffDuration * 20.0F);
        }
        this.revision = revision;
        lastTime = time;
        progress = duration == 0.0F ? 1.0F : Mth.clamp((time - started) / duration, 0.0F, 1.0F);
        // Smoothstep eases both ends. For example, 0.25 maps to 0.15625 and 0.5 stays 0.5.
        progress = progress * progress * (3.0F - 2.0F * progress);
        List<ModelPart> parts = PlayerModelRoot.allParts(model);
        for (int i = 0; i < parts.size(); i++) {
            // When not attacking, the pose already on the part is the target, so the fade runs
            // from the combat pose back to the model's own pose. combatPose is indexed in step
            // with allParts.
            Transform combat = attacking ? combatPose.get(i) : Transform.capture(parts.get(i));
            // The size check skips blending if the part list no longer matches the captured
            // source.
            Transform displayed = source != null && source.size() == parts.size()
                    && progress < 1.0F ? source.get(i).blend(combat, progress) : combat;
            displayed.apply(parts.get(i));
        }
        // Captured after writing so a later handoff starts from what was actually shown, even
        // mid-fade.
        last = capture(model);
        if (progress >= 1.0F) {
            source = null;
        }
    }

    public LocomotionController.ItemPose itemPose(String key,
            LocomotionController.ItemPose punchy) {
        // While attacking, the item eases to identity; otherwise it eases to the given pose.
        LocomotionController.ItemPose target = attacking
                ? LocomotionController.ItemPose.identity() : punchy;
        LocomotionController.ItemPose origin = sourceItems.get(key);
        LocomotionController.ItemPose displayed = origin != null && progress < 1.0F
                ? new LocomotionController.ItemPose(
                new Vector3f(origin.position()).lerp(target.position(), progress),
                ClipSequencePlayer.mixRotation(origin.rotation(), target.rotation(), progress),
                new Vector3f(origin.scale()).lerp(target.scale(), progress))
                : target;
        // Stored so the next handoff can start from this item pose.
        lastItems.put(key, displayed);
        return displayed;
    }

    private static float angle(float from, float to, float alpha) {
        // atan2 wraps the difference into (−π, π] so the angle takes the short way. From 3.0 to
        // −3.0 moves about +0.283 radians, not −6.
        return from + (float) Math.atan2(Math.sin(to - from), Math.cos(to - from)) * alpha;
    }

    public record Transform(float x, float y, float z, float rx, float ry, float rz,
            float sx, float sy, float sz) {
        static Transform capture(ModelPart part) {
            return new Transform(part.x, part.y, part.z, part.xRot, part.yRot, part.zRot,
                    part.xScale, part.yScale, part.zScale);
        }

        private Transform blend(Transform target, float alpha) {
            return new Transform(
                    Mth.lerp(alpha, x, target.x), Mth.lerp(alpha, y, target.y),
                    Mth.lerp(alpha, z, target.z),
                    angle(rx, target.rx, alpha), angle(ry, target.ry, alpha),
                    angle(rz, target.rz, alpha), Mth.lerp(alpha, sx, target.sx),
                    Mth.lerp(alpha, sy, target.sy), Mth.lerp(alpha, sz, target.sz));
        }

        void apply(ModelPart part) {
            part.x = x; part.y = y; part.z = z;
            part.xRot = rx; part.yRot = ry; part.zRot = rz;
            part.xScale = sx; part.yScale = sy; part.zScale = sz;
        }
    }
}

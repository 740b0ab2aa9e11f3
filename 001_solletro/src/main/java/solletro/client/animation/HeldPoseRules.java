/*
 * Static helpers that decide whether an action takes over a held pose and how strongly it covers
 * each bone. They also decide whether a held pose turns both arms by at least BOTH_HANDS_DEGREES.
 */
package solletro.client.animation;

import org.joml.Vector3f;

/**
 * Rules for how an action covers a held pose, and for recognising held poses that turn both
 * arms.
 */
final class HeldPoseRules {
    static final float BOTH_HANDS_DEGREES = 20.0F;

    private HeldPoseRules() {}

    /**
     * A null held pose always counts as owned. Otherwise the action owns it only if any non
     * "_item" bone of the action also has a track in the held pose.
     */
    static boolean ownsPose(AnimationLibrary.Clip action, AnimationLibrary.Clip heldPose) {
        if (action == null) return false;
        if (heldPose == null) return true;
        for (String bone : action.bones().keySet()) {
            if (!bone.endsWith("_item") && ClipSequencePlayer.hasTrack(heldPose, bone)) return true;
        }
        return false;
    }

    static float cover(AnimationLibrary.Clip action, String boneName, float strength) {
        return action != null && ClipSequencePlayer.hasTrack(action, boneName)
                ? Math.clamp(strength, 0.0F, 1.0F) : 0.0F;
    }

    /**
     * Example: pose weight 0.8 under cover 0.25 leaves 0.6.
     */
    static float underAction(float poseWeight, float actionCover) {
        return poseWeight * (1.0F - Math.clamp(actionCover, 0.0F, 1.0F));
    }

    static boolean holdsWithBothHands(AnimationLibrary.Clip pose) {
        return pose != null && turnsArm(pose, "right_arm") && turnsArm(pose, "left_arm");
    }

    /**
     * Samples the arm at the clip's end. Any single axis reaching 20 degrees counts, and a missing
     * bone counts as not turned.
     */
    private static boolean turnsArm(AnimationLibrary.Clip pose, String boneName) {
        if (!pose.bones().containsKey(boneName)) return false;
        Vector3f rotation = pose.sampleOnce(boneName, pose.length()).rotation();
        return Math.max(Math.abs(rotation.x), Math.max(Math.abs(rotation.y),
                Math.abs(rotation.z))) >= BOTH_HANDS_DEGREES;
    }
}

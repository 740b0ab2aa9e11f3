/*
 * Decides how opaque the third-person avatar is drawn, or whether it is skipped, from where the
 * camera sits relative to the player. The length of cameraRelative is measured against two
 * thresholds scaled by avatar width, which split it into skip, fade and fully visible bands.
 * Inside the fade band, a camera outside the body's width or height box keeps full opacity.
 * Otherwise alpha blends from an alignment-based floor up to 1 along a smoothstep of distance.
 */
package solletro.client.camera;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 视点距离头部越近，第三人称化身就越透明；足够近则不渲染。
 */
public record AvatarCameraVisibility(float alpha, boolean skipAvatar) {

    /**
     * One shared result, fully opaque and drawn, returned by every early exit that leaves the
     * avatar unchanged.
     */
    private static final AvatarCameraVisibility VISIBLE = new AvatarCameraVisibility(1.0F, false);

    public static AvatarCameraVisibility sample(Vec3 headRelative, Vec3 cameraRelative,
                                                Vec3 horizontalRight, Vec3 up,
                                                double avatarWidth, double avatarHeight,
                                                double eyeHeight, boolean fullySkipNearCamera) {
        // With near-camera skipping off, head and camera within 1e-4 (squared 1e-8) count as
        // coincident, and the avatar stays fully visible.
        if (!fullySkipNearCamera && headRelative.distanceToSqr(cameraRelative) <= 1.0e-8) {
            return VISIBLE;
        }

        // Flooring at 0.001 keeps both bands and the halfWidth divisor positive for zero or
        // negative widths.
        double width = Math.max(0.001, avatarWidth);
        double cameraDistance = cameraRelative.length();
        // Example: width 0.6 skips below 0.45 and fades between 0.45 and 1.5.
        double skipDistance = width * 0.75;
        if (cameraDistance < skipDistance) {
            return new AvatarCameraVisibility(1.0F, true);
        }

        double fadeDistance = width * 2.5;
        if (cameraDistance >= fadeDistance) {
            return VISIBLE;
        }

        // 加入横向和垂直位置：即使距离很近，只要躲在一旁或上下方，也不会无意义透明。
        double side = Math.abs(cameraRelative.dot(horizontalRight));
        double vertical = cameraRelative.dot(up);
        double halfWidth = width * 0.5;
        double height = Math.max(0.001, eyeHeight);
        double upperHeight = Math.max(0.001, avatarHeight - eyeHeight);
        if (side >= halfWidth || vertical <= -height || vertical >= upperHeight) {
            return VISIBLE;
        }

        double lateralInfluence = Mth.clamp(side / halfWidth, 0.0, 1.0);
        double verticalInfluence = vertical >= 0.0
            ? Mth.clamp(vertical / upperHeight, 0.0, 1.0)
            : Mth.clamp(-vertical / height, 0.0, 1.0);
        // Normalised offset from the body's centre line, floored at 0.15 so a dead-centre camera
        // still leaves some alpha. Side 0.15 of halfWidth 0.3 with vertical 0 gives 0.5.
        float aligned = Mth.clamp((float) Math.sqrt(
            lateralInfluence * lateralInfluence + verticalInfluence * verticalInfluence), 0.15F, 1.0F);

        double progress = Mth.clamp((cameraDistance - skipDistance) / (fadeDistance - skipDistance), 0.0, 1.0);
        // Smoothstep 3p²−2p³. Width 0.6 at distance 0.975 gives p 0.5 and fade 0.5, so aligned 0.5
        // yields alpha 0.75.
        float distanceFade = (float) (progress * progress * (3.0 - 2.0 * progress));
        return new AvatarCameraVisibility(Mth.lerp(distanceFade, aligned, 1.0F), false);
    }
}

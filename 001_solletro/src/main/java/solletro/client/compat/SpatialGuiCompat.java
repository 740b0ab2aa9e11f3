/*
 * Poses the local player's third-person avatar while an external spatial GUI, reached only through
 * reflection, shows a container screen as a quad in the world. Click and carried-item changes
 * become an arm raise, a timed reach toward the clicked slot and a small body walk, all held in
 * static state. Renderer hooks call posesAvatar, showHand and applyArm, and each call advances the
 * timers through step(); beforeClick and afterClick bracket a slot click. While rendering,
 * keepView, keepModel, then keepArm and keepItem record matrices, pose and held item so
 * drawHandOverPanel can redraw them over the panel. beginFrame drops that record.
 */
package solletro.client.compat;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

import solletro.client.PlayerPoseState;
import solletro.client.animation.ModelPose;
import solletro.client.animation.PanelReach;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.PanelRenderTypes;
import solletro.client.render.PlayerModelRoot;
import solletro.mixin.client.AbstractContainerScreenAccessor;
import solletro.mixin.client.ItemRendererColorAccessor;

public final class SpatialGuiCompat {

    /**
     * Class names looked up by reflection; if either cannot be loaded, the matching lookup fails
     * and that part of the feature stays off.
     */
    private static final String API = "org.tastytrash.spatialGUI.api.SpatialGUIAPI";
    private static final String CLIENT = "org.tastytrash.spatialGUI.client.SpatialGUIClient";

    /**
     * raised moves linearly by elapsed seconds over this value, so 0.1 s between calls moves it by
     * 0.4, clamped to its 0 or 1 goal.
     */
    private static final float RAISE_SECONDS = 0.25F;
    /**
     * Minimum delay after reachedAt before the pending item is shown: pendingAt becomes max(now,
     * reachedAt + this).
     */
    private static final long TOUCH_NANOS = 159_999_996L;
    /**
     * How long after a click the body keeps heading toward the panel.
     */
    private static final long STAY_NANOS = 1_500_000_000L;
    /**
     * Walk speed in model units per second: stride = 60 * max(0.25, near) * dt, so at dt 0.05 with
     * the target 8 or more units away a step moves 3 units.
     */
    private static final float WALK_SPEED = 60.0F;
    /**
     * A waiting reach starts once WALKED is within this distance of HEADING.
     */
    private static final float THERE = 1.5F;
    /**
     * Padding in GUI pixels around the container image when building the scissor box; TABS_PAD
     * widens it vertically on the creative screen only.
     */
    private static final float BOX_PAD = 4.0F;
    private static final float TABS_PAD = 32.0F;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Render types per skin texture, built once by overPanel; index 0 is drawn and flushed before
     * index 1.
     */
    private static final Map<ResourceLocation, RenderType[]> OVER_PANEL = new HashMap<>();
    /** Set once drawing over the panel throws; cleared by reset(). */
    private static boolean overPanelFailed;

    /**
     * One-time lookup done by present(); a null thirdPerson after it marks the API as absent.
     */
    private static boolean looked;
    private static Method thirdPerson;
    private static Method closing;
    private static Method current;

    /**
     * One-time lookup done by lookQuad(); a null quadBasis after it marks the quad API as absent.
     */
    private static boolean quadLooked;
    private static Method cameraPosition;
    private static Method renderer;
    private static Method inventoryRenderer;
    private static Method quadBasis;
    private static Method quadCenter;
    private static Method quadRight;
    private static Method quadUp;
    private static Method quadHalfWidth;
    private static Method quadHalfHeight;

    /**
     * Panel state: panel is the open container (null when none), shown is the stack forced into
     * the main hand (null leaves the hand alone), and pending replaces shown once the clock passes
     * pendingAt (0 means nothing is queued).
     */
    private static boolean posing;
    private static AbstractContainerScreen<?> panel;
    private static ItemStack shown;
    private static ItemStack pending = ItemStack.EMPTY;
    private static long pendingAt;
    private static ItemStack carriedBefore = ItemStack.EMPTY;
    private static long clickedAt;
    /**
     * Reach point as fractions of the screen, 0 to 1, with v growing downward, fed to Quad.point.
     */
    private static float reachX;
    private static float reachY;
    private static boolean reachWaits;
    private static long reachedAt;
    private static float raised;
    private static long raisedAt;
    /**
     * WALKED is the current body offset in model space and HEADING the offset it steps toward;
     * walking is the matching world velocity in blocks per tick.
     */
    private static final Vector3f WALKED = new Vector3f();
    private static final Vector3f HEADING = new Vector3f();
    private static long walkedAt;
    private static Vec3 walking = Vec3.ZERO;
    private static boolean open;
    /**
     * Last animation clip name; moments only counts up, so a reader can tell a repeated clip from
     * an old one.
     */
    private static String moment;
    private static int moments;

    /**
     * Per-frame capture filled by the keep* methods and emptied by beginFrame, so
     * drawHandOverPanel never uses data from an earlier frame.
     */
    private static boolean viewKept;
    private static Matrix4f keptProjection;
    private static VertexSorting keptVertexSorting;
    private static final Matrix4f KEPT_VIEW = new Matrix4f();
    private static final Matrix4f KEPT_PROJECTION = new Matrix4f();
    private static PlayerModel keptModel;
    private static PlayerPoseState keptState;
    private static final Matrix4f KEPT_POSE = new Matrix4f();
    private static final Matrix3f KEPT_NORMAL = new Matrix3f();
    private static int keptLight;
    private static int keptOverlay;
    private static int keptColor;

    /**
     * Pose and visibility of every model part as they were at render time, put back onto the model
     * only for the redraw.
     */
    private static final Map<ModelPart, ModelPose> KEPT_PARTS = new HashMap<>();
    private static final Map<ModelPart, Boolean> KEPT_VISIBLE = new HashMap<>();

    private static ItemStack keptItem;
    private static final Matrix4f KEPT_ITEM_POSE = new Matrix4f();
    private static final Matrix3f KEPT_ITEM_NORMAL = new Matrix3f();
    private static int keptItemLight;
    private static int keptItemOverlay;
    private static int keptItemOutline;

    private SpatialGuiCompat() {}

    /**
     * Besides the per-frame capture, all panel, walk and moment state and the render type cache
     * are cleared; the reflection lookups are kept.
     */
    public static void reset() {
        beginFrame();
        panel = null;
        shown = null;
        pending = carriedBefore = ItemStack.EMPTY;
        walkedAt = raisedAt = reachedAt = clickedAt = pendingAt = 0L;
        open = posing = reachWaits = false;
        raised = 0.0F;
        WALKED.zero();
        HEADING.zero();
        walking = Vec3.ZERO;
        moment = null;
        moments = 0;
        OVER_PANEL.clear();
        overPanelFailed = false;
    }

    /**
     * Returns false without touching state when the player is not the local, non-doll avatar or
     * the API is missing.
     */
    public static boolean posesAvatar(AbstractClientPlayer player) {
        if (!own(player, null)) {
            return false;
        }
        step();
        return posing;
    }

    /**
     * Only the local player in full mode gets the walk velocity; anyone else gets zero.
     */
    public static Vec3 walkVelocity(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        return player != null && mc != null && player == mc.player && SpatialGuiSettings.mode().full()
                ? walking : Vec3.ZERO;
    }

    public static int moments(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        return player != null && mc != null && player == mc.player ? moments : 0;
    }

    public static String moment() {
        return moment;
    }

    /**
     * Returns null unless the avatar is our own and has walked a measurable amount. Both points go
     * through the same toWorld transform, so subtracting the rest point cancels the translation
     * and leaves only the rotated, scaled offset; y is dropped so the shadow moves only across the
     * ground.
     */
    public static Vec3 shadowShift(Object state) {
        if (!(state instanceof PlayerPoseState pose) || WALKED.lengthSquared() < 1.0e-6F
                || !own(AvatarRenderStateTracker.get(pose), pose)) {
            return null;
        }
        Vector3d moved = PanelReach.toWorld(WALKED, 0, 0, 0, pose.bodyRot, pose.scale);
        Vector3d rest = PanelReach.toWorld(new Vector3f(), 0, 0, 0, pose.bodyRot, pose.scale);
        return new Vec3(moved.x - rest.x, 0.0, moved.z - rest.z);
    }

    /**
     * Only the main hand is overridden, and only while shown is non-null.
     */
    public static void showHand(AbstractClientPlayer player, PlayerPoseState state) {
        if (!own(player, state)) {
            return;
        }
        step();
        if (shown == null) {
            return;
        }
        if (player.getMainArm() == HumanoidArm.LEFT) {
            state.leftHandItemStack = shown;
        } else {
            state.rightHandItemStack = shown;
        }
    }

    /**
     * Runs step() first, then moves the body toward the panel, times the reach and bends the main
     * arm toward the cursor or click point. Entry and exit of the panel are blended through the
     * weight from PanelReach.weight.
     */
    public static void applyArm(AbstractClientPlayer player, PlayerModel model, PlayerPoseState state) {
        if (!own(player, state)) {
            return;
        }
        step();
        // Fully idle: clearing walkedAt makes the next active call start with dt 0, so a long idle
        // gap is not counted as one step.
        if (panel == null && raised <= 0.0F && reachedAt == 0L && WALKED.lengthSquared() < 1.0e-8F) {
            walkedAt = 0L;
            walking = Vec3.ZERO;
            return;
        }
        long now = System.nanoTime();
        boolean left = player.getMainArm() == HumanoidArm.LEFT;
        ModelPart arm = left ? model.leftArm : model.rightArm;
        Minecraft mc = Minecraft.getInstance();
        Quad quad = panel == null ? null : quad();
        Vector3f target = null;
        Vector3f want = null;
        if (quad != null) {
            // Click point and panel normal converted into model space for the step planner.
            Vec3 hit = quad.point(reachX, reachY);
            target = PanelReach.toModel(hit.x, hit.y, hit.z, state.x, state.y, state.z, state.bodyRot, state.scale);
            Vector3f normal = quad.normal();
            want = PanelReach.toModelDirection(normal.x, normal.y, normal.z, state.bodyRot);
        }
        // The body heads for the panel only in full mode and only within STAY_NANOS of the last
        // click; otherwise HEADING returns to zero and the body steps back.
        boolean working = SpatialGuiSettings.mode().full() && quad != null && clickedAt != 0L
                && now - clickedAt < STAY_NANOS;
        if (working) {
            HEADING.set(PanelReach.stepFor(PlayerModelRoot.root(model), arm, want, target));
        } else {
            HEADING.zero();
        }
        // Elapsed seconds capped at 0.1, so a stall cannot cause one large jump.
        float dt = walkedAt == 0L ? 0.0F : Math.min(0.1F, (now - walkedAt) * 1.0e-9F);
        walkedAt = now;
        Vector3f step = new Vector3f(HEADING).sub(WALKED);
        float length = step.length();
        if (length > 1.0e-4F && dt > 0.0F) {
            // Speed slows inside 8 units but never below a quarter: with 2 units left, near is
            // 0.25 and stride is 15 * dt.
            float near = Math.min(1.0F, length / 8.0F);
            float stride = WALK_SPEED * Math.max(0.25F, near) * dt;
            Vector3d before = PanelReach.toWorld(WALKED, 0, 0, 0, state.bodyRot, state.scale);
            // Moves by min(length, stride) along the step, so WALKED never overshoots HEADING.
            WALKED.add(step.mul(Math.min(length, stride) / length));
            Vector3d after = PanelReach.toWorld(WALKED, 0, 0, 0, state.bodyRot, state.scale);
            // World displacement per second divided by 20 gives blocks per game tick.
            walking = new Vec3((after.x - before.x) / dt / 20.0, 0.0, (after.z - before.z) / dt / 20.0);
        } else {
            walking = Vec3.ZERO;
        }
        // Once the walk is close enough, the queued reach starts. If a reach is still running,
        // reachedAt is moved back by PanelReach.rising of its current value t0, so the new reach
        // continues from there instead of restarting.
        if (reachWaits && WALKED.distance(HEADING) < THERE) {
            reachWaits = false;
            float t0 = reachedAt == 0L ? 0.0F : PanelReach.reach((now - reachedAt) * 1.0e-9F);
            reachedAt = now - (long) (PanelReach.rising(t0) * 1.0e9);
            // The queued item appears no earlier than TOUCH_NANOS after the reach start.
            pendingAt = Math.max(now, reachedAt + TOUCH_NANOS);
            moment("panel_grab");
        }
        float grab = 0.0F;
        // grab follows the reach curve and reachedAt returns to 0 when PanelReach reports it done.
        if (reachedAt != 0L) {
            float t = (now - reachedAt) * 1.0e-9F;
            grab = PanelReach.reach(t);
            if (PanelReach.done(t)) {
                reachedAt = 0L;
            }
        }
        float w = PanelReach.weight(raised, grab);
        // Without a quad there is nothing to aim at, but the walk offset and arm weight still ease
        // out.
        if (quad == null) {
            // No panel to reach for: keep the walk offset and blend the arm by weight.
            PlayerModelRoot.root(model).x = PlayerModelRoot.root(model).x + WALKED.x;
            PlayerModelRoot.root(model).z = PlayerModelRoot.root(model).z + WALKED.z;
            PanelReach.apply(model.head, arm, w);
            return;
        }
        // Mouse position in window pixels over window size gives the cursor as a 0 to 1 fraction;
        // Math.max(1, ...) guards a zero-sized window.
        Vec3 point = quad.point(
                (float) (mc.mouseHandler.xpos() / Math.max(1, mc.getWindow().getScreenWidth())),
                (float) (mc.mouseHandler.ypos() / Math.max(1, mc.getWindow().getScreenHeight())));
        // During a grab the hand aims between the cursor and the clicked point, fully at the click
        // when grab is 1.
        if (grab > 0.0F) {
            point = point.lerp(quad.point(reachX, reachY), grab);
        }
        ModelPart anchor = PlayerModelRoot.root(model);
        PanelReach.reachTo(anchor, arm,
                PanelReach.toModel(point.x, point.y, point.z, state.x, state.y, state.z, state.bodyRot, state.scale),
                w, WALKED);
    }

    /**
     * The carried stack is copied before the click because the menu changes it in place; other
     * screens store EMPTY.
     */
    public static void beforeClick(AbstractContainerScreen<?> container) {
        carriedBefore = container == panel ? container.getMenu().getCarried().copy() : ItemStack.EMPTY;
    }

    /**
     * Compares the carried stack with the copy from beforeClick and, on a real change, queues a
     * reach to the slot or cursor with the new stack pending.
     */
    public static void afterClick(AbstractContainerScreen<?> container, Slot slot, ClickType type) {
        if (panel == null || container != panel) {
            return;
        }
        ItemStack carriedNow = container.getMenu().getCarried();
        boolean changed = !ItemStack.matches(carriedBefore, carriedNow);
        // Drag-splitting updates the hand at once and cancels any queued swap, with no reach.
        if (type == ClickType.QUICK_CRAFT) {
            if (changed) {
                shown = carriedNow.copy();
                pendingAt = 0L;
            }
            return;
        }
        // A click outside any slot that changed nothing needs no reach.
        if (slot == null && !changed) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (slot != null && container.width > 0 && container.height > 0) {
            AbstractContainerScreenAccessor acc = (AbstractContainerScreenAccessor) container;
            // Slot centre (slot position plus 8, half a slot) as a fraction of the screen: leftPos
            // 100, slot.x 7 and width 400 give 115 / 400 = 0.2875.
            reachX = (acc.solletro$leftPos() + slot.x + 8.0F) / container.width;
            reachY = (acc.solletro$topPos() + slot.y + 8.0F) / container.height;
        } else {
            reachX = (float) (mc.mouseHandler.xpos() / Math.max(1, mc.getWindow().getScreenWidth()));
            reachY = (float) (mc.mouseHandler.ypos() / Math.max(1, mc.getWindow().getScreenHeight()));
        }
        clickedAt = System.nanoTime();
        reachWaits = true;
        // The new stack waits until the reach touches the panel; clearing pendingAt stops any
        // earlier swap from firing.
        pending = carriedNow.copy();
        pendingAt = 0L;
    }

    public static void beginFrame() {
        viewKept = false;
        keptProjection = null;
        keptVertexSorting = null;
        keptModel = null;
        keptState = null;
        KEPT_PARTS.clear();
        KEPT_VISIBLE.clear();
        keptItem = null;
    }

    /**
     * Stores the RenderSystem projection and sorting used for drawing, and the passed view and
     * projection used for the scissor box; viewKept is true only when both stored values exist.
     */
    public static void keepView(Matrix4f view, Matrix4f projection) {
        if (panel == null) {
            return;
        }
        keptProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        keptVertexSorting = RenderSystem.getVertexSorting();
        KEPT_VIEW.set(view);
        KEPT_PROJECTION.set(projection);
        viewKept = keptProjection != null && keptVertexSorting != null;
    }

    /**
     * Records the avatar model, state, pose matrices, light, overlay and colour only for our own
     * avatar while a panel is open. keepArm and keepItem compare against these, so this must run
     * first.
     */
    public static void keepModel(Object model, Object state, PoseStack pose, int light, int overlay, int color) {
        if (panel == null || !(model instanceof PlayerModel playerModel) || !(state instanceof PlayerPoseState poseState)
                || !own(AvatarRenderStateTracker.get(poseState), poseState)) {
            return;
        }
        keptModel = playerModel;
        keptState = poseState;
        KEPT_POSE.set(pose.last().pose());
        KEPT_NORMAL.set(pose.last().normal());
        keptLight = light;
        keptOverlay = overlay;
        keptColor = color;
    }

    /**
     * Ignored unless model and state are the ones keepModel just stored.
     */
    public static void keepArm(AbstractClientPlayer player, PlayerModel model, PlayerPoseState state) {
        if (model != keptModel || state != keptState || model == null) {
            return;
        }
        KEPT_PARTS.clear();
        KEPT_VISIBLE.clear();
        for (ModelPart part : PlayerModelRoot.allParts(model)) {
            KEPT_PARTS.put(part, ModelPose.capture(part));
            KEPT_VISIBLE.put(part, part.visible);
        }
    }

    /**
     * Only the kept avatar's main-arm item is recorded.
     */
    public static void keepItem(PlayerPoseState state, HumanoidArm side, ItemStack item, PoseStack pose, int light,
            int overlay, int outline) {
        if (state == null || state != keptState || side != keptState.mainArm) {
            return;
        }
        keptItem = item;
        KEPT_ITEM_POSE.set(pose.last().pose());
        KEPT_ITEM_NORMAL.set(pose.last().normal());
        keptItemLight = light;
        keptItemOverlay = overlay;
        keptItemOutline = outline;
    }

    /**
     * Redraws the kept avatar and held item over the panel with the kept camera, clipped to the
     * panel's screen box, and clears the frame capture on every path past the first checks.
     */
    public static void drawHandOverPanel() {
        AbstractClientPlayer own = keptState == null ? null : AvatarRenderStateTracker.get(keptState);
        if (overPanelFailed || panel == null || !viewKept || keptModel == null || KEPT_PARTS.isEmpty()
                || own == null || !SpatialGuiSettings.mode().full()) {
            return;
        }
        if (!renderTypesReady()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Quad quad = quad();
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        // Draws only when the avatar's point one block above its feet is closer to the eye than
        // the panel centre.
        if (quad == null || eye.distanceToSqr(keptState.x, keptState.y + 1.0, keptState.z) >= eye.distanceToSqr(quad.center)) {
            beginFrame();
            return;
        }
        int[] scissor = boxOnScreen(mc, quad, eye);
        // The box lies fully off screen, so there is nothing to draw.
        if (scissor != null && (scissor[2] <= 0 || scissor[3] <= 0)) {
            beginFrame();
            return;
        }
        // The matrices are global: save them, draw with the kept view and projection,
        // then put them back.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting type = RenderSystem.getVertexSorting();
        Matrix4fStack model = RenderSystem.getModelViewStack();
        model.pushMatrix();
        try {
            model.set(KEPT_VIEW);
            RenderSystem.setProjectionMatrix(keptProjection, keptVertexSorting);
            Lighting.setupForEntityInInventory();
            if (scissor != null) {
                RenderSystem.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            }
            drawAvatar(mc, own);
            drawItem(mc);
        } catch (RuntimeException | LinkageError oops) {
            overPanelFailed = true;
            LOGGER.warn("[Punchy Moves] Spatial GUI: the player can no longer be drawn over the panel", oops);
        } finally {
            // This has to run even if drawing threw above.
            RenderSystem.disableScissor();
            model.popMatrix();
            if (projection != null) {
                RenderSystem.setProjectionMatrix(projection, type);
            }
            Lighting.setupFor3DItems();
            // Clear the depth buffer (GL_DEPTH_BUFFER_BIT).
            RenderSystem.clear(256, Minecraft.ON_OSX);
            beginFrame();
        }
    }

    /**
     * Projects the padded container rectangle onto the window and returns {x, y, width, height} in
     * pixels, or null when any corner is behind the camera. Corners are taken relative to the eye,
     * so the kept view matrix is used as a camera-relative one.
     */
    private static int[] boxOnScreen(Minecraft mc, Quad quad, Vec3 eye) {
        AbstractContainerScreenAccessor at = (AbstractContainerScreenAccessor) panel;
        float width = Math.max(1, panel.width);
        float height = Math.max(1, panel.height);
        float tabs = panel instanceof CreativeModeInventoryScreen ? TABS_PAD : 0.0F;
        // Container bounds plus padding as fractions of the screen, in the same u, v space
        // Quad.point takes.
        float u0 = (at.solletro$leftPos() - BOX_PAD) / width;
        float u1 = (at.solletro$leftPos() + at.solletro$imageWidth() + BOX_PAD) / width;
        float v0 = (at.solletro$topPos() - BOX_PAD - tabs) / height;
        float v1 = (at.solletro$topPos() + at.solletro$imageHeight() + BOX_PAD + tabs) / height;
        Matrix4f clip = new Matrix4f(KEPT_PROJECTION).mul(KEPT_VIEW);
        int screenW = mc.getWindow().getWidth();
        int screenH = mc.getWindow().getHeight();
        float minX = Float.POSITIVE_INFINITY, minY = minX, maxX = Float.NEGATIVE_INFINITY, maxY = maxX;
        for (int corner = 0; corner < 4; corner++) {
            // Corners 0 to 3 map to (u0,v0), (u1,v0), (u0,v1), (u1,v1).
            Vec3 world = quad.point(corner % 2 == 0 ? u0 : u1, corner < 2 ? v0 : v1);
            Vector4f out = clip.transform(new Vector4f(
                    (float) (world.x - eye.x), (float) (world.y - eye.y), (float) (world.z - eye.z), 1.0F));
            if (!(out.w > 1.0e-4F)) {
                // A corner is behind the camera: no scissor box.
                return null;
            }
            // Normalized coordinates -1 to 1 map to 0 to screen size, so 0 lands at the middle; y
            // grows upward like OpenGL's bottom-left scissor origin.
            float px = (out.x / out.w * 0.5F + 0.5F) * screenW;
            float py = (out.y / out.w * 0.5F + 0.5F) * screenH;
            minX = Math.min(minX, px);
            minY = Math.min(minY, py);
            maxX = Math.max(maxX, px);
            maxY = Math.max(maxY, py);
        }
        // Clamped to the window; width or height can come out zero or negative when the box is off
        // screen, which the caller checks.
        int x = Math.max(0, (int) Math.floor(minX));
        int y = Math.max(0, (int) Math.floor(minY));
        return new int[] {
                x, y,
                Math.min(screenW, (int) Math.ceil(maxX)) - x,
                Math.min(screenH, (int) Math.ceil(maxY)) - y
        };
    }

    /**
     * The live pose of every part is saved first and restored in finally, so the kept pose never
     * stays on the model the game is still using.
     */
    private static void drawAvatar(Minecraft mc, AbstractClientPlayer player) {
        PlayerModel model = keptModel;
        Map<ModelPart, ModelPose> saved = new HashMap<>();
        Map<ModelPart, Boolean> shown = new HashMap<>();
        for (ModelPart part : PlayerModelRoot.allParts(model)) {
            saved.put(part, ModelPose.capture(part));
            shown.put(part, part.visible);
        }
        try {
            KEPT_PARTS.forEach((part, pose) -> pose.apply(part));
            KEPT_VISIBLE.forEach((part, visible) -> part.visible = visible);
            PoseStack pose = new PoseStack();
            pose.last().pose().set(KEPT_POSE);
            pose.last().normal().set(KEPT_NORMAL);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // Two render types, each drawn and flushed in turn.
            RenderType[] layers = OVER_PANEL.computeIfAbsent(keptState.skin.texture(), SpatialGuiCompat::overPanel);
            for (ModelPart part : PlayerModelRoot.parts(model)) {
                part.render(pose, buffers.getBuffer(layers[0]), keptLight, keptOverlay, keptColor);
            }
            buffers.endBatch();
            for (ModelPart part : PlayerModelRoot.parts(model)) {
                part.render(pose, buffers.getBuffer(layers[1]), keptLight, keptOverlay, keptColor);
            }
            buffers.endBatch();
        } finally {
            saved.forEach((part, pose) -> pose.apply(part));
            shown.forEach((part, visible) -> part.visible = visible);
        }
    }

    private static RenderType[] overPanel(ResourceLocation texture) {
        return PanelRenderTypes.forTexture(texture);
    }

    private static boolean renderTypesReady() {
        return PanelRenderTypes.ready();
    }

    /**
     * Nothing is drawn for a missing or empty kept item.
     */
    private static void drawItem(Minecraft mc) {
        if (keptItem == null || keptItem.isEmpty()) {
            return;
        }
        PoseStack pose = new PoseStack();
        pose.last().pose().set(KEPT_ITEM_POSE);
        pose.last().normal().set(KEPT_ITEM_NORMAL);
        drawItemInScreenDoor(mc, pose);
    }

    /**
     * Custom-renderer items go through the normal item renderer. Other items are drawn quad by
     * quad with the hand transform into layer 1 of the block atlas render types, then flushed.
     */
    private static boolean drawItemInScreenDoor(Minecraft mc, PoseStack pose) {
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        BakedModel baked = mc.getItemRenderer().getModel(keptItem, mc.level, mc.player, 0);
        boolean left = keptState.mainArm == HumanoidArm.LEFT;
        var context = left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (baked.isCustomRenderer()) {
            mc.getItemRenderer().renderStatic(keptItem, context, keptItemLight, keptItemOverlay, pose, buffers,
                    mc.level, 0);
        } else {
            baked.getTransforms().getTransform(context).apply(left, pose);
            pose.translate(-0.5, -0.5, -0.5);
            // Baked item quads are drawn from the block atlas.
            VertexConsumer out = buffers.getBuffer(overPanel(InventoryMenu.BLOCK_ATLAS)[1]);
            // The seed is reset before each face so every getQuads call sees the same random
            // sequence.
            RandomSource rng = RandomSource.create(42L);
            // Faces 0 to 5 index Direction.values(); 6 asks for the quads with no cull face.
            for (int face = 0; face <= 6; face++) {
                rng.setSeed(42L);
                List<BakedQuad> quads = baked.getQuads(null, face == 6 ? null : Direction.values()[face], rng);
                for (BakedQuad quad : quads) {
                    // Untinted quads use -1, so each channel is 255 and becomes 1.0, white.
                    int rgb = quad.isTinted()
                            ? ((ItemRendererColorAccessor) mc.getItemRenderer()).solletro$colors().getColor(keptItem,
                                    quad.getTintIndex())
                            : -1;
                    out.putBulkData(pose.last(), quad,
                            (rgb >> 16 & 255) / 255.0F, (rgb >> 8 & 255) / 255.0F, (rgb & 255) / 255.0F, 1.0F,
                            keptItemLight, keptItemOverlay);
                }
            }
        }
        buffers.endBatch();
        return true;
    }

    /**
     * Panel rectangle in world space: a centre, the right and up axes and the half extents along
     * each.
     */
    private record Quad(Vec3 center, Vector3f right, Vector3f up, float halfWidth, float halfHeight) {

        /**
         * u and v are 0 to 1 with v downward: (0.5, 0.5) is the centre and (1, 0) is centre +
         * right * halfWidth + up * halfHeight.
         */
        Vec3 point(float u, float v) {
            float px = (2.0F * u - 1.0F) * halfWidth;
            float py = (1.0F - 2.0F * v) * halfHeight;
            return center.add(right.x * px + up.x * py, right.y * px + up.y * py, right.z * px + up.z * py);
        }

        /**
         * right x up, normalized unless the axes are parallel or zero, in which case the near-zero
         * vector is returned as is.
         */
        Vector3f normal() {
            Vector3f normal = new Vector3f(right).cross(up);
            return normal.lengthSquared() > 1.0e-12F ? normal.normalize() : normal;
        }
    }

    /**
     * Follows renderer(), getInventoryRenderer(), getQuadBasis() and adds the centre offset to the
     * camera position; the axes are copied into new vectors. Any missing piece or failed call
     * yields null.
     */
    private static Quad quad() {
        if (!lookQuad()) {
            return null;
        }
        try {
            Object basis = quadBasis.invoke(inventoryRenderer.invoke(renderer.invoke(null)));
            if (basis == null || !(invoke(cameraPosition) instanceof Vec3 camera)) {
                return null;
            }
            Vector3f offset = (Vector3f) quadCenter.invoke(basis);
            return new Quad(
                    camera.add(offset.x, offset.y, offset.z),
                    new Vector3f((Vector3f) quadRight.invoke(basis)),
                    new Vector3f((Vector3f) quadUp.invoke(basis)),
                    (Float) quadHalfWidth.invoke(basis),
                    (Float) quadHalfHeight.invoke(basis));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError oops) {
            return null;
        }
    }

    /**
     * The lookup runs once; later calls only report its result.
     */
    private static boolean lookQuad() {
        if (quadLooked) {
            return quadBasis != null;
        }
        quadLooked = true;
        try {
            ClassLoader loader = SpatialGuiCompat.class.getClassLoader();
            cameraPosition = Class.forName(API, false, loader).getMethod("getCameraPosition");
            renderer = Class.forName(CLIENT, false, loader).getMethod("renderer");
            inventoryRenderer = renderer.getReturnType().getMethod("getInventoryRenderer");
            quadBasis = inventoryRenderer.getReturnType().getMethod("getQuadBasis");
            Class<?> quad = quadBasis.getReturnType();
            quadCenter = quad.getMethod("centerOffset");
            quadRight = quad.getMethod("right");
            quadUp = quad.getMethod("up");
            quadHalfWidth = quad.getMethod("halfWidth");
            quadHalfHeight = quad.getMethod("halfHeight");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            quadBasis = null;
        }
        return quadBasis != null;
    }

    /**
     * Holds only for the local player outside the GUI doll, with the API present and the mode
     * switched on.
     */
    private static boolean own(AbstractClientPlayer player, PlayerPoseState pose) {
        Minecraft mc = Minecraft.getInstance();
        return player != null && mc != null && player == mc.player
                && !AvatarRenderStateTracker.inGuiDoll()
                && (pose == null || !AvatarRenderStateTracker.isGuiDoll(pose))
                && present()
                && SpatialGuiSettings.mode().on();
    }

    /**
     * Reads third-person mode and the current screen from the API, refreshes panel tracking, fires
     * open and close moments on change, applies a due pending item and eases raised toward 1 while
     * a panel shows, or toward 0 otherwise.
     */
    private static void step() {
        boolean third = call(thirdPerson);
        Object screen = third ? invoke(current) : null;
        if (third) {
            posing = true;
            AbstractContainerScreen<?> now = screen instanceof AbstractContainerScreen<?> box ? box : null;
            // A different screen, or none, drops queued reaches and shows the new screen's carried
            // stack.
            if (now != panel) {
                panel = now;
                shown = now == null ? null : now.getMenu().getCarried().copy();
                pendingAt = 0L;
                clickedAt = 0L;
                reachWaits = false;
            }
        } else if (posing && !call(closing)) {
            posing = false;
            panel = null;
            shown = null;
            pending = ItemStack.EMPTY;
            pendingAt = clickedAt = 0L;
            reachWaits = false;
        }
        boolean nowOpen = third && panel != null;
        if (nowOpen != open) {
            open = nowOpen;
            moment(nowOpen ? "panel_open" : "panel_close");
        }
        long now = System.nanoTime();
        // A due swap applies here, so the item changes on the first call past pendingAt.
        if (pendingAt != 0L && now >= pendingAt) {
            shown = pending;
            pendingAt = 0L;
        }
        float step = raisedAt == 0L ? 0.0F : Math.min(1.0F, (now - raisedAt) * 1.0e-9F / RAISE_SECONDS);
        raisedAt = now;
        float goal = third && panel != null ? 1.0F : 0.0F;
        raised = raised < goal ? Math.min(goal, raised + step) : Math.max(goal, raised - step);
    }

    /**
     * Moments are recorded only in full mode.
     */
    private static void moment(String clip) {
        if (SpatialGuiSettings.mode().full()) {
            moment = clip;
            moments++;
        }
    }

    private static boolean present() {
        if (looked) {
            return thirdPerson != null;
        }
        looked = true;
        try {
            Class<?> api = Class.forName(API, false, SpatialGuiCompat.class.getClassLoader());
            thirdPerson = api.getMethod("isThirdPersonMode");
            closing = api.getMethod("isClosingScreen");
            current = api.getMethod("getCurrentScreen");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            thirdPerson = null;
        }
        return thirdPerson != null;
    }

    /**
     * A missing method, failed call or non-Boolean result all count as false.
     */
    private static boolean call(Method method) {
        return Boolean.TRUE.equals(invoke(method));
    }

    /**
     * Calls a static no-argument method; any failure gives null.
     */
    private static Object invoke(Method method) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            return null;
        }
    }
}

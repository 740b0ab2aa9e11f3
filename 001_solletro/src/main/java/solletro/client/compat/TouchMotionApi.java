/*
 * Wraps the optional pose mod's static entry points behind typed instance methods. The required
 * methods are resolved in the constructor through the supplied class lookup, so a missing or
 * changed member fails at construction rather than in the middle of a render. The two settings
 * methods are looked up lazily on first use; if they are absent, reads fall back to the caller's
 * default. Native apply and remember go through NativeCalls, which the one-argument constructor
 * binds to the mixin invokers. The bridge calls begin, then apply, then remember on the drawn
 * model, and uses carry on other models.
 */
package solletro.client.compat;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

import solletro.mixin.client.TouchMotionDrawnInvoker;
import solletro.mixin.client.TouchMotionHookInvoker;

/**
 * The two-way Touch&amp;Motion contract. It drives the original native model
 * pipeline and retrieves the appropriate base torso for cape following.
 */
final class TouchMotionApi {
    private final Method suspend;
    private final Method customized;
    private final Method recordAnimated;
    private final Method torsoPose;
    private final Method keepCape;
    private final Method carryCape;
    private final Method keepPosed;
    private final NativeCalls calls;
    /**
     * Kept after construction only for the lazy settings lookup.
     */
    private final Function<String, Class<?>> classes;
    private Method setting;
    private Method compatEnabled;
    /**
     * Makes the settings lookup run once. A method that is not found stays null, and every read of
     * it returns the fallback.
     */
    private boolean settingsLooked;

    interface NativeCalls {
        void apply(UUID player, Function<String, ModelPart> parts);

        void remember(UUID player, Function<String, ModelPart> parts);
    }

    TouchMotionApi(Function<String, Class<?>> classes) throws ReflectiveOperationException {
        this(classes, new NativeCalls() {
            @Override
            public void apply(UUID player, Function<String, ModelPart> parts) {
                TouchMotionHookInvoker.solletro$apply(player, parts, true, true);
            }

            @Override
            public void remember(UUID player, Function<String, ModelPart> parts) {
                TouchMotionDrawnInvoker.solletro$keep(player, parts);
            }
        });
    }

    TouchMotionApi(Function<String, Class<?>> classes, NativeCalls calls)
            throws ReflectiveOperationException {
        // Each getMethod throws NoSuchMethodException on a signature mismatch and aborts
        // construction. The bridge catches that and disables itself.
        suspend =
                classes.apply("strm.touchnmotion.interaction.InteractionRuntime")
                        .getMethod("suspend", UUID.class);
        customized =
                classes.apply("traben.entity_model_features.EMFAnimationApi")
                        .getMethod("isModelCustomizedByEMF", EntityModel.class);
        recordAnimated =
                classes.apply("strm.touchnmotion.footgrounding.compat.FootGrounding")
                        .getMethod("recordAnimated", UUID.class, Function.class);
        Class<?> cape = classes.apply("strm.touchnmotion.cape.CapeFollow");
        torsoPose = cape.getMethod("pose", ModelPart.class);
        keepCape = cape.getMethod("keep", UUID.class, Matrix4f.class, ModelPart.class);
        carryCape =
                cape.getMethod(
                        "carry", UUID.class, Function.class, Matrix4f.class, Matrix4f.class);
        // getDeclaredMethod also finds non-public declarations. If access cannot be opened,
        // construction fails right here instead of at the first invoke.
        keepPosed =
                classes.apply("strm.touchnmotion.TouchNMotionHook$Posed")
                        .getDeclaredMethod("keep", UUID.class, Function.class);
        if (!keepPosed.trySetAccessible()) {
            throw new IllegalAccessException("Touch pose-copy tracker is inaccessible");
        }
        this.calls = calls;
        this.classes = classes;
    }

    /** Reads a Touch &amp; Motion feature setting, or the caller's default. */
    boolean setting(String key, boolean fallback) {
        lookUpSettings();
        // key and fallback become the two arguments of getBoolean(String, boolean). For example,
        // setting("ride.boat", true) passes true into the lookup, and it also returns true if the
        // config method is missing or the call fails.
        return read(setting, fallback, key, fallback);
    }

    /** Reads Touch &amp; Motion's own master compatibility toggle. */
    boolean compatEnabled(boolean fallback) {
        lookUpSettings();
        return read(compatEnabled, fallback);
    }

    private void lookUpSettings() {
        if (!settingsLooked) {
            settingsLooked = true;
            setting = find("strm.emfcompat.core.EMFCompatConfig", "getBoolean",
                    String.class, boolean.class);
            compatEnabled = find("strm.emfcompat.core.EMFCompatCore", "isCompatEnabled");
        }
    }

    private Method find(String owner, String name, Class<?>... parameters) {
        try {
            return classes.apply(owner).getMethod(name, parameters);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    /**
     * Invokes a static method with a null receiver. A null result fails when unboxed, and a
     * non-Boolean fails at the cast; both are RuntimeExceptions, so they return the fallback.
     */
    private static boolean read(Method method, boolean fallback, Object... arguments) {
        if (method == null) {
            return fallback;
        }
        try {
            return (Boolean) method.invoke(null, arguments);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unreadable) {
            return fallback;
        }
    }

    boolean customized(EntityModel<?> model) throws ReflectiveOperationException {
        // Unlike read(), errors here propagate, and the bridge treats them as a reason to disable
        // itself.
        return (boolean) customized.invoke(null, model);
    }

    void suspend(UUID player) throws ReflectiveOperationException {
        suspend.invoke(null, player);
    }

    Matrix4f begin(UUID player, Function<String, ModelPart> parts)
            throws ReflectiveOperationException {
        // The animated parts are recorded and the torso read before the native pose is applied, so
        // the returned matrix reflects the model as it was handed in.
        recordAnimated.invoke(null, player, parts);
        return pose(parts.apply("body"));
    }

    Matrix4f pose(ModelPart torso) throws ReflectiveOperationException {
        // Copies the returned matrix, so the caller's copy and the mod's matrix cannot change each
        // other.
        return new Matrix4f((Matrix4f) torsoPose.invoke(null, torso));
    }

    void apply(UUID player, Function<String, ModelPart> parts) {
        this.calls.apply(player, parts);
    }

    void remember(
            UUID player, Function<String, ModelPart> parts, Matrix4f baseTorso)
            throws ReflectiveOperationException {
        // The base torso is copied again, so the stored PendingPose matrix is never handed to the
        // mod itself. Cape state is kept first, then the pose-copy tracker, then the native
        // drawn-part record.
        keepCape.invoke(null, player, new Matrix4f(baseTorso), parts.apply("body"));
        keepPosed.invoke(null, player, parts);
        this.calls.remember(player, parts);
    }

    void carry(UUID player, Function<String, ModelPart> parts)
            throws ReflectiveOperationException {
        // Passes the torso pose as it currently stands and null as the second matrix argument.
        carryCape.invoke(null, player, parts, this.pose(parts.apply("body")), null);
    }

}

/*
 * Finds a companion face API by class name at runtime and, if it is present, registers one dynamic
 * proxy that implements both its FaceHost and FacePoses interfaces. The proxy answers each call by
 * its method name, routing to PlayerAnimationEngine, the shoulder camera, AvatarRenderStateTracker
 * or a pose snapshot. Motion signals are exposed through a second proxy implementing FaceSignals.
 * That proxy is cached per MotionSignals object, so repeated queries for the same object can reuse
 * one view. Setup runs under the class lock and is marked done only after the host is registered.
 */
package solletro.client;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;

import solletro.client.animation.MotionSignals;
import solletro.client.camera.ShoulderCameraController;
import solletro.client.render.AvatarRenderStateTracker;

final class ExpressionsBridge {
    /**
     * Keys are weak, and values are held through WeakReference because each cached proxy's handler
     * captures its MotionSignals key. A strong value would keep the key reachable, and a
     * WeakHashMap would then never drop the entry.
     */
    private static final Map<MotionSignals, WeakReference<Object>> signalViews = new WeakHashMap<>();
    /**
     * Set only after the host call succeeds. If the API classes are absent, this stays false, so a
     * later initialize repeats the lookup.
     */
    private static boolean initialized;

    private ExpressionsBridge() {
    }

    /**
     * A missing API class is silently ignored. Any other reflective failure or linkage error, such
     * as a missing or changed method, becomes an IllegalStateException.
     */
    static synchronized void initialize() {
        if (initialized) return;
        try {
            Class<?> api = Class.forName("solletro.client.face.api.Faces");
            Class<?> host = Class.forName("solletro.client.face.api.FaceHost");
            Class<?> signals = Class.forName("solletro.client.face.api.FaceSignals");
            // Created in FaceHost's class loader. Because one handler serves both interfaces, a
            // method of either interface is handled purely by its name.
            Object adapter = Proxy.newProxyInstance(host.getClassLoader(), new Class[]{host, Class.forName("solletro.client.face.api.FacePoses")},
                (proxy, method, args) -> {
                    // Checked first because toString and hashCode take no arguments, and so cannot
                    // reach the player cast below.
                    if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method.getName(), args);
                    // Default interface methods run their own bodies, so the API can add defaulted
                    // methods without this switch knowing them.
                    if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                    // Every remaining method is expected to take the player as its first argument.
                    AbstractClientPlayer player = (AbstractClientPlayer) args[0];
                    return switch (method.getName()) {
                        // When the engine has no signals for this player, signalView returns null
                        // and the caller receives null.
                        case "signals" -> signalView(signals, PlayerAnimationEngine.signals(player));
                        case "emoteFace" -> PlayerAnimationEngine.emoteFace(player);
                        case "faceBones" -> PlayerAnimationEngine.faceBones(player);
                        case "avatarAlpha" -> avatarAlpha(player);
                        // For pose, the FacePose interface is loaded on each call. Then args[1] is
                        // the model and args[2] is the partial tick, which may be any Number and
                        // is narrowed to float.
                        case "pose" -> LegacyExpressionsPose.create(Class.forName("solletro.client.face.api.FacePose"), player,
                            (PlayerModel<?>) args[1], ((Number) args[2]).floatValue());
                        // An abstract method with an unknown name fails with the method's
                        // description instead of returning a default value.
                        default -> throw new UnsupportedOperationException(method.toString());
                    };
                });
            // host is a static method, so it is invoked with a null receiver and the adapter as
            // its only argument.
            api.getMethod("host", host).invoke(null, adapter);
            initialized = true;
        } catch (ClassNotFoundException absent) {
            // Moves can run without its optional companion.
        } catch (ReflectiveOperationException | LinkageError malformed) {
            throw new IllegalStateException("Cannot initialize the bundled Expressions API", malformed);
        }
    }

    /**
     * Identity semantics: a proxy equals only itself, and its hash is its identity hash.
     */
    private static Object objectMethod(Object proxy, String name, Object[] args) {
        return switch (name) {
            case "toString" -> "Punchy Moves Expressions adapter";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> throw new UnsupportedOperationException(name);
        };
    }

    /**
     * Returns null for null signals. Otherwise it returns the cached view while that view is still
     * strongly reachable elsewhere; once the view is collected, the next call builds and caches a
     * fresh one.
     */
    static synchronized Object signalView(Class<?> contract, MotionSignals signals) {
        if (signals == null) return null;
        WeakReference<Object> reference = signalViews.get(signals);
        Object view = reference == null ? null : reference.get();
        if (view == null) {
            view = Proxy.newProxyInstance(contract.getClassLoader(), new Class[]{contract}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method.getName(), args);
                if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                // Each call reads the field at that moment, so the view follows later changes to
                // the same MotionSignals object rather than holding a copy.
                return signal(signals, method.getName());
            });
            signalViews.put(signals, new WeakReference<>(view));
        }
        return view;
    }

    /**
     * Maps a contract method name to the MotionSignals field of the same name, and the proxy
     * machinery boxes primitive values. A name with no field here throws.
     */
    private static Object signal(MotionSignals signals, String name) {
        return switch (name) {
            case "tick" -> signals.tick;
            case "fallWeight" -> signals.fallWeight;
            case "waterBelow" -> signals.waterBelow;
            case "lavaBelow" -> signals.lavaBelow;
            case "surfaceSwimming" -> signals.surfaceSwimming;
            case "submergedSwimming" -> signals.submergedSwimming;
            case "swimSprint" -> signals.swimSprint;
            case "shallowWater" -> signals.shallowWater;
            case "climbDirection" -> signals.climbDirection;
            case "elytraSpeed" -> signals.elytraSpeed;
            case "elytraBank" -> signals.elytraBank;
            case "creativeFlight" -> signals.creativeFlight;
            case "fastFlight" -> signals.fastFlight;
            case "onFence" -> signals.onFence;
            case "running" -> signals.running;
            case "runSeconds" -> signals.runSeconds;
            case "moving" -> signals.moving;
            case "walkForward" -> signals.walkForward;
            case "walkLeft" -> signals.walkLeft;
            case "mining" -> signals.mining;
            case "chargingCrossbow" -> signals.chargingCrossbow;
            case "mapView" -> signals.mapView;
            case "musicNearby" -> signals.musicNearby;
            case "stillSeconds" -> signals.stillSeconds;
            case "freezing" -> signals.freezing;
            case "fishing" -> signals.fishing;
            case "biting" -> signals.biting;
            case "jumped" -> signals.jumped;
            case "jumpMoving" -> signals.jumpMoving;
            case "landed" -> signals.landed;
            case "landingWeight" -> signals.landingWeight;
            case "runStarted" -> signals.runStarted;
            case "runStopped" -> signals.runStopped;
            case "crouched" -> signals.crouched;
            case "splashed" -> signals.splashed;
            case "boosted" -> signals.boosted;
            case "swapped" -> signals.swapped;
            case "equipped" -> signals.equipped;
            case "interacted" -> signals.interacted;
            case "threw" -> signals.threw;
            case "thrown" -> signals.thrown;
            case "ignited" -> signals.ignited;
            case "sheared" -> signals.sheared;
            case "released" -> signals.released;
            case "hurled" -> signals.hurled;
            case "lunged" -> signals.lunged;
            case "cast" -> signals.cast;
            case "reeled" -> signals.reeled;
            case "hurt" -> signals.hurt;
            case "hurtFromFront" -> signals.hurtFromFront;
            case "idleEvent" -> signals.idleEvent;
            default -> throw new UnsupportedOperationException("Unknown Expressions signal: " + name);
        };
    }

    /**
     * Returns 1 for a null player, when there is no local player, for any entity whose id differs
     * from the local player's, or while the GUI doll is being drawn. For example, a player with id
     * 57 seen by local player 12 gets 1f. Only the local avatar in the world takes the camera's
     * alpha.
     */
    private static float avatarAlpha(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        return player == null || minecraft.player == null || player.getId() != minecraft.player.getId()
            || AvatarRenderStateTracker.inGuiDoll() ? 1f : ShoulderCameraController.localAvatarAlpha();
    }
}

/*
 * Presents a PlayerPoseState snapshot to the companion API as a dynamic proxy of a pose interface
 * that is loaded by name. Each getter is answered from the snapshot field of the same name, and
 * two queries are answered through the snapshot's weakly held entity.
 */
package solletro.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Pose;

import solletro.client.render.AvatarRenderStateTracker;

final class LegacyExpressionsPose {
    private LegacyExpressionsPose() {
    }

    /**
     * Takes the snapshot for this player, model and partial tick from AvatarRenderStateTracker,
     * then wraps it.
     */
    static Object create(Class<?> contract, AbstractClientPlayer player, PlayerModel<?> model, float partial) {
        return view(contract, AvatarRenderStateTracker.stateFor(player, model, partial));
    }

    /**
     * Builds a new proxy on every call; nothing is cached. The handler captures the state object
     * itself, so later writes to that object show through the proxy.
     */
    static Object view(Class<?> contract, PlayerPoseState state) {
        return Proxy.newProxyInstance(contract.getClassLoader(), new Class[]{contract}, (proxy, method, args) -> {
            // Unlike the host adapter, there is no Object-method check first, so equals, hashCode
            // and toString are answered by name in the switch below.
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            return switch (method.getName()) {
                case "id" -> state.id;
                case "ageInTicks" -> state.ageInTicks;
                case "bodyRot" -> state.bodyRot;
                case "xRot" -> state.xRot;
                case "attackTime" -> state.attackTime;
                case "deathTime" -> state.deathTime;
                case "isSpectator" -> state.isSpectator;
                case "isInvisible" -> state.isInvisible;
                case "isInvisibleToPlayer" -> state.isInvisibleToPlayer;
                case "isCrouching" -> state.isCrouching;
                case "isInWater" -> state.isInWater;
                case "isVisuallySwimming" -> state.isVisuallySwimming;
                case "isFallFlying" -> state.isFallFlying;
                case "isPassenger" -> state.isPassenger;
                case "isUsingItem" -> state.isUsingItem;
                case "isAutoSpinAttack" -> state.isAutoSpinAttack;
                case "isFullyFrozen" -> state.isFullyFrozen;
                case "displayFireAnimation" -> state.displayFireAnimation;
                case "hasRedOverlay" -> state.hasRedOverlay;
                case "mainArm" -> state.mainArm;
                case "useItemHand" -> state.useItemHand;
                case "rightArmPose" -> state.rightArmPose;
                case "leftArmPose" -> state.leftArmPose;
                case "rightHandItemStack" -> state.rightHandItemStack;
                case "leftHandItemStack" -> state.leftHandItemStack;
                // skin is null until a snapshot has been extracted; this then yields a null
                // texture instead of failing.
                case "skinTexture" -> state.skin == null ? null : state.skin.texture();
                // These two ask the live entity through the snapshot's weak reference, and they
                // return false once the entity is gone.
                case "hasPose" -> state.hasPose((Pose) args[0]);
                case "appearsGlowing" -> state.appearsGlowing();
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> "Moves facial pose " + state.id;
                // Any name not listed throws with the method's description.
                default -> throw new UnsupportedOperationException(method.toString());
            };
        });
    }
}

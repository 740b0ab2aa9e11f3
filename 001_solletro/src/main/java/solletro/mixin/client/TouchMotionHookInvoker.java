/*
 * Static invoker for the targeted hook's applyAll, which takes a player UUID, a part lookup by
 * name and two flags. The exception is thrown only when the invoker was never applied.
 */
package solletro.mixin.client;

import java.util.UUID;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "strm.touchnmotion.TouchNMotionHook", remap = false)
public interface TouchMotionHookInvoker {
	@Invoker(value = "applyAll", remap = false)
	static void solletro$apply(
		UUID player, java.util.function.Function<String, ModelPart> parts, boolean isPlayer, boolean mainModel
	) {
		throw new IllegalStateException("Touch & Motion invoker was not transformed");
	}
}

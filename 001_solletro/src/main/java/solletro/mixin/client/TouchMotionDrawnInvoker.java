/*
 * Static invoker for the targeted hook's Drawn.keep, which takes a player UUID and a
 * name-to-ModelPart lookup. The exception is thrown only if the invoker was never applied.
 */
package solletro.mixin.client;

import java.util.UUID;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "strm.touchnmotion.TouchNMotionHook$Drawn", remap = false)
public interface TouchMotionDrawnInvoker {
	@Invoker(value = "keep", remap = false)
	static void solletro$keep(UUID player, java.util.function.Function<String, ModelPart> parts) {
		throw new IllegalStateException("Touch & Motion pose recorder was not transformed");
	}
}

/*
 * Forwards each class_3218.method_32888 call to FabricWorldEvents.onGameEvent before the method
 * body runs, passing the world, the event holder and the context's comp_713 value.
 */
package com.ixrenex.squad.mixin;

import com.ixrenex.squad.FabricWorldEvents;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5712;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public abstract class GameEventMixin {
	@Inject(
		method = "method_32888(Lnet/minecraft/class_6880;Lnet/minecraft/class_243;Lnet/minecraft/class_5712$class_7397;)V",
		at = @At("HEAD")
	)
	private void ixrenex$footsteps(class_6880<class_5712> event, class_243 pos, class_5712.class_7397 context, CallbackInfo ci) {
		// The injection is not cancellable, so the original method still runs after this returns.
		FabricWorldEvents.onGameEvent((class_3218) (Object) this, event, context.comp_713());
	}
}

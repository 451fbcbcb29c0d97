/*
 * Passes each class_1927 instance to FabricWorldEvents.onExplosion once method_8348 finishes, but
 * only when its shadowed world field holds a class_3218.
 */
package com.ixrenex.squad.mixin;

import com.ixrenex.squad.FabricWorldEvents;

import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public abstract class ExplosionMixin {
	@Shadow @Final private class_1937 field_9187;

	@Inject(method = "method_8348()V", at = @At("TAIL"))
	private void ixrenex$detonated(CallbackInfo ci) {
		if ((Object) this.field_9187 instanceof class_3218 serverLevel) {
			// The cast through Object compiles because the mixin class is unrelated to class_1927
			// at compile time; at runtime, this is the target instance.
			FabricWorldEvents.onExplosion(serverLevel, (class_1927) (Object) this);
		}
	}
}

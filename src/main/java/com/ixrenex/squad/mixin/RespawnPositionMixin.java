/*
 * Notifies FabricSupplySpawns.onSetSpawn at the head of each class_3222.method_26284 call, passing
 * the player and the position argument, before the original body runs.
 */
package com.ixrenex.squad.mixin;

import com.ixrenex.squad.FabricSupplySpawns;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3222.class)
public abstract class RespawnPositionMixin {
	@Inject(
		method = "method_26284(Lnet/minecraft/class_5321;Lnet/minecraft/class_2338;FZZ)V",
		at = @At("HEAD")
	)
	private void ixrenex$spawnChanged(class_5321<class_1937> dimension, class_2338 pos, float angle, boolean force, boolean showMessage, CallbackInfo ci) {
		// This runs before the target body has acted on pos, and it cannot cancel that body.
		FabricSupplySpawns.onSetSpawn((class_3222) (Object) this, pos);
	}
}

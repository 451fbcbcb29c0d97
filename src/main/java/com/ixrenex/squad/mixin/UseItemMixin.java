/*
 * Cancels class_310.method_1583 when ToolInput reports a mode toggle for any hand; otherwise the
 * method runs unchanged.
 */
package com.ixrenex.squad.mixin;

import com.ixrenex.squad.client.ToolInput;

import net.minecraft.class_1268;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class UseItemMixin {
	@Inject(method = "method_1583()V", at = @At("HEAD"), cancellable = true)
	private void ixrenex$toolModeSwitch(CallbackInfo ci) {
		for (class_1268 hand : class_1268.values()) {
			// Stops at the first hand that toggles, so later hands are not tried.
			if (ToolInput.INSTANCE.toggleModeOnControlClick(hand)) {
				ci.cancel();
				break;
			}
		}
	}
}

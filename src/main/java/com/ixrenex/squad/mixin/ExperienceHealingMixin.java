/*
 * Records a living entity's health as setHealth begins and, once the call returns on the server,
 * passes the change in health to ExperienceAwards.healed. The change is not filtered, so a drop or
 * no change is passed on as a negative or zero amount.
 */
package com.ixrenex.squad.mixin;

import com.ixrenex.squad.experience.ExperienceAwards;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class ExperienceHealingMixin {

    /**
     * Holds the health read at HEAD so the RETURN injection can take the difference.
     */
    @Unique private float ixrenex$healthBefore;

    @Inject(method = "setHealth", at = @At("HEAD"))
    private void ixrenex$before(float health, CallbackInfo ci) {
        ixrenex$healthBefore = ((LivingEntity) (Object) this).getHealth();
    }

    @Inject(method = "setHealth", at = @At("RETURN"))
    private void ixrenex$after(float health, CallbackInfo ci) {
        LivingEntity patient = (LivingEntity) (Object) this;
        // Client-side copies are skipped, so only the server reports the change.
        if (patient.level().isClientSide()) {
            return;
        }
        // For example, 6.0 before and 10.0 after passes 4.0.
        ExperienceAwards.INSTANCE.healed(patient, patient.getHealth() - ixrenex$healthBefore);
    }
}

/*
 * Captures a vehicle's health fraction before hurt runs and, when hurt returns, passes that
 * earlier fraction with the damage source to ExperienceAwards.vehicleDamage.
 */
package com.ixrenex.squad.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.ixrenex.squad.domain.port.Ports;
import com.ixrenex.squad.experience.ExperienceAwards;

import java.util.ArrayDeque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VehicleEntity.class)
public abstract class VehicleExperienceMixin {

    /**
     * A stack rather than one field, so a hurt call nested inside another pairs each RETURN with
     * its own HEAD value. Each push needs a matching pop, since pop on an empty ArrayDeque throws.
     */
    @Unique
    private final ArrayDeque<Float> ixrenex$health = new ArrayDeque<>();

    @Inject(method = "hurt", at = @At("HEAD"))
    private void ixrenex$before(DamageSource source, float amount, CallbackInfoReturnable<Boolean> info) {
        ixrenex$health.push(Ports.INSTANCE.getVehicles().healthFraction((Entity) (Object) this));
    }

    @Inject(method = "hurt", at = @At("RETURN"))
    private void ixrenex$after(DamageSource source, float amount, CallbackInfoReturnable<Boolean> info) {
        // Pops the fraction pushed at this call's HEAD.
        ExperienceAwards.vehicleDamage((Entity) (Object) this, source, ixrenex$health.pop());
    }
}

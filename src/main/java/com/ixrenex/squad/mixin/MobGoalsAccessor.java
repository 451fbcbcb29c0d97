/*
 * Mixin applies this interface to Mob, so casting any Mob to MobGoalsAccessor gives its
 * targetSelector without reflection.
 */
package com.ixrenex.squad.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for a {@code Mob}'s target-selector field.
 */
@Mixin(Mob.class)
public interface MobGoalsAccessor {
    @Accessor("targetSelector")
    GoalSelector ixrenexTargetSelector();
}

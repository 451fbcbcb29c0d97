package com.ixrenex.squad.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reach into a navigation's private planning state.
 */
@Mixin(PathNavigation.class)
public interface PathNavigationAccessor {

    /** The position the navigation is heading to. */
    @Accessor("targetPos")
    BlockPos ixrenexGetTarget();

    /** Overrides the position the navigation is heading to. */
    @Accessor("targetPos")
    void ixrenexSetTarget(final BlockPos target);

    /** The distance at which the navigation considers its target reached. */
    @Accessor("reachRange")
    int ixrenexGetReachRange();

    /** Sets the distance at which the navigation considers its target reached. */
    @Accessor("reachRange")
    void ixrenexSetReachRange(final int reachRange);

    /** The navigation's own stuck flag. */
    @Accessor("isStuck")
    boolean ixrenexIsStuck();

    /** Overrides the navigation's stuck flag. */
    @Accessor("isStuck")
    void ixrenexSetStuck(final boolean stuck);

    /** Clears the navigation's stuck-timeout counters. */
    @Invoker("resetStuckTimeout")
    void ixrenexResetStuckTimeout();
}

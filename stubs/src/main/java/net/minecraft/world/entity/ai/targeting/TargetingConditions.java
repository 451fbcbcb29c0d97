// Stand-in for the host (Minecraft): the range and rules by which a mob may pick a target.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    /** Whether [attacker] (null for none) may target [target] under these conditions. */
    public boolean test(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.isAlive()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (combat && attacker != null && !attacker.canAttack(target)) return false;
        // The stub has no line-of-sight check and does not scale range by the target's visibility,
        // unlike Minecraft, which applies both.
        return attacker == null || range < 0 || attacker.distanceToSqr(target) <= range * range;
    }
}

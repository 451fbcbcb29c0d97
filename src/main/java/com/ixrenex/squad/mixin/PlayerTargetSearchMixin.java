package com.ixrenex.squad.mixin;

import com.ixrenex.squad.combat.HostileMobs;
import com.ixrenex.squad.combat.PlayerHuntingGoal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks {@link NearestAttackableTargetGoal}s whose target type is exactly
 * {@code Player.class} or {@code ServerPlayer.class} as player-hunting goals.
 * After such a goal has searched for its target, it also looks for nearby squad
 * NPCs via {@link HostileMobs#nearestNpc} and switches to whichever is closer.
 */
@Mixin(NearestAttackableTargetGoal.class)
public abstract class PlayerTargetSearchMixin<T extends LivingEntity> extends TargetGoal implements PlayerHuntingGoal {

    @Shadow @Final protected Class<T> targetType;
    @Shadow protected LivingEntity target;
    @Shadow protected TargetingConditions targetConditions;

    @Shadow protected abstract AABB getTargetSearchArea(double range);

    /**
     * Never run. It exists only so the class compiles as a TargetGoal subclass.
     */
    private PlayerTargetSearchMixin(final Mob mob, final boolean checkSight) {
        super(mob, checkSight);
    }

    @Override
    public boolean ixrenexHuntsPlayers() {
        // Exact class match, so goals targeting any other type, subclass or superclass, are left
        // unchanged.
        return targetType == Player.class || targetType == ServerPlayer.class;
    }

    @Inject(method = "findTarget", at = @At("TAIL"))
    private void ixrenex$squadNpcsToo(final CallbackInfo ci) {
        // Only goals hunting players also consider squad NPCs.
        if (!ixrenexHuntsPlayers()) {
            return;
        }
        // Runs at TAIL, so the vanilla search has already set target. It uses the same conditions
        // and follow-distance box, so NPCs are found under the same sight and range rules as
        // players.
        final LivingEntity npc = HostileMobs.INSTANCE.nearestNpc(mob, targetConditions, getTargetSearchArea(getFollowDistance()));
        // An NPC replaces the player only when strictly closer, so a tie keeps the player. Squared
        // distances compare the same as real ones.
        if (npc != null && (target == null || mob.distanceToSqr(npc) < mob.distanceToSqr(target))) {
            target = npc;
        }
    }
}

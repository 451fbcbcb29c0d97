// Stand-in for the host (Minecraft): a zombie, which hunts the nearest player, walks up and strikes.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public static final EntityType<Zombie> TYPE = EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f).build("zombie");
    private int attackCooldown;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        goalSelector.addGoal(2, new MeleeAttack());
        // Only players are hunted here; Minecraft's zombie also targets villagers, iron golems and
        // baby turtles, and strikes back at whatever hurts it.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMobAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23)
            .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0);
    }

    /** Walks up to the target and strikes it every 20 ticks once within reach. */
    private final class MeleeAttack extends Goal {
        @Override
        public boolean canUse() {
            LivingEntity target = getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (target == null) return;
            getNavigation().moveTo(target, 1.0);
            if (attackCooldown > 0) attackCooldown--;
            // Reach is a fixed two blocks (4 squared) here; Minecraft's melee goal measures reach
            // from both entities' boxes.
            if (distanceToSqr(target) <= 4.0 && attackCooldown == 0) {
                target.hurt(level().damageSources().mobAttack(Zombie.this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
                attackCooldown = 20;
            }
        }
    }
}

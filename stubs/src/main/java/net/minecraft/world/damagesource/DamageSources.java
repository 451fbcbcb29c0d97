// Stand-in for the host (Minecraft): the level's ready-made damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }

    public DamageSource explosion(Entity source, Entity causing) {
        // Always msgId "explosion"; Minecraft picks the player explosion type when both entities
        // are given.
        return new DamageSource("explosion", source, causing);
    }
}

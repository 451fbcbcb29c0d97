/*
 * Tracks how much health each damaged entity loses on the server and reports that loss to
 * ExperienceAwards as a fraction of max health, along with whether the hit was fatal. The
 * pre-damage handler runs at lowest priority and stores current health in a shared map. The
 * post-damage handler consumes that entry, so a loss is only reported when the pre handler
 * recorded one. Separately, each projectile joining a server level gets its owner's experience
 * shares written into its persistent data.
 */
package com.ixrenex.squad.experience

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.projectile.Projectile
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent
import java.util.WeakHashMap

@EventBusSubscriber
object ExperienceEvents {
    /**
     * Weak keys keep entities that never reach a post-damage event from being held in memory.
     */
    private val healthBefore = WeakHashMap<LivingEntity, Float>()

    fun clear() = healthBefore.clear()

    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun before(event: LivingDamageEvent.Pre) {
        if (!event.entity.level().isClientSide) healthBefore[event.entity] = event.entity.health
    }

    @SubscribeEvent
    fun after(event: LivingDamageEvent.Post) {
        val target = event.entity
        // Removing the entry means each recorded hit is reported once, and client-side entities
        // are skipped because they were never stored.
        val before = healthBefore.remove(target) ?: return
        // The loss is capped at the health the target had, so a 10-damage hit on a target with 6
        // health counts as 6.
        val lost = minOf(before, event.newDamage).coerceAtLeast(0f)
        // For example, losing 6 of 20 max health passes 0.3, and a zero max health is skipped to
        // avoid dividing by zero.
        if (target.maxHealth > 0f) ExperienceAwards.damage(target, event.source, lost.toDouble() / target.maxHealth, target.health <= 0f)
    }

    @SubscribeEvent
    fun projectile(event: EntityJoinLevelEvent) {
        if (event.level.isClientSide) return
        val projectile = event.entity as? Projectile ?: return
        // A shell owned by a tube is the crew's: its operator's shares go with it.
        val owner = projectile.owner as? NpcEntity ?: ExperienceAwards.operatorOf(event.level as ServerLevel, projectile.owner) ?: return
        val shares = ExperienceAwards.shares(owner, projectile)
        val tag = CompoundTag()
        // Each share is keyed by the string form of its id.
        shares.forEach { (id, fraction) -> tag.putDouble(id.toString(), fraction) }
        Ports.loader.persistentData(projectile).put("ixrenexExperienceCrew", tag)
    }
}

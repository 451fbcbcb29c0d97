/*
 * Registers the NPC target sensor and defines it. Each scan turns the brain's nearby-entity and
 * hurt-by memories into candidates and keeps enemies that are alive, in sight and fully noticed.
 * The current target is preferred while it stays valid. Only a change is written to the brain's
 * attack target and passed to NativeTactics.
 */
package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.Noticing
import com.ixrenex.squad.combat.Vision
import com.ixrenex.squad.entity.NpcEntity
import java.util.function.Supplier
import net.minecraft.core.registries.Registries
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.sensing.SensorType
import net.neoforged.fml.ModLoadingContext
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor
import net.tslat.smartbrainlib.util.BrainUtils

/** The sensor types of the NPC brain. */
object ModSensors {
    private val REGISTRY: DeferredRegister<SensorType<*>> = DeferredRegister.create(Registries.SENSOR_TYPE, ModIdentity.MODID)

    /** The NPC's target sensor. */
    val TARGET: DeferredHolder<SensorType<*>, SensorType<TargetSensor>> =
        REGISTRY.register("target", Supplier { SensorType(::TargetSensor) })

    /** Binds the registry to the bus of the mod being constructed. */
    fun init() {
        REGISTRY.register(ModLoadingContext.get().activeContainer.eventBus!!)
    }
}

/**
 * Picks the NPC's target among the enemies around him and the one who last hurt him: one he can
 * see and has finished noticing, the nearest first. He keeps his target while it lives, stays
 * hostile and is seen or still remembered.
 */
class TargetSensor : ExtendedSensor<NpcEntity>() {
    /** His own noticing, carried from scan to scan; each brain has its own sensor. */
    private val noticing = Noticing("sight")

    /** Reads the nearby entities and the attacker the other sensors remember. */
    override fun memoriesUsed(): List<MemoryModuleType<*>> = listOf(
        MemoryModuleType.ATTACK_TARGET,
        MemoryModuleType.NEAREST_LIVING_ENTITIES,
        MemoryModuleType.HURT_BY_ENTITY,
    )

    override fun type(): SensorType<out ExtendedSensor<*>> = ModSensors.TARGET.get()

    override fun doTick(level: ServerLevel, entity: NpcEntity) {
        val nearby = BrainUtils.getMemory(entity, MemoryModuleType.NEAREST_LIVING_ENTITIES).orEmpty()
        // The attacker is added so that one outside the nearby list is still a candidate. distinct
        // drops him when he is in both.
        val candidates = (nearby + listOfNotNull(BrainUtils.getMemory(entity, MemoryModuleType.HURT_BY_ENTITY)))
            .distinct().filter { it.isAlive && entity.isEnemy(it) }
        // The && skips noticing for enemies out of sight, so only visible ones are passed to
        // noticed.
        val noticed = candidates.filter { enemy ->
            DetectionSightline.canSee(entity, enemy) &&
                noticing.noticed(entity, level, enemy, Vision.offAxis(entity.eyePosition, entity.yHeadRot, enemy.position()))
        }
        // endScan runs once per scan, after every visible candidate has been through noticed.
        noticing.endScan(level.gameTime)
        val current = entity.target
        val kept = current?.takeIf {
            it.isAlive && it.level() === level && entity.isEnemy(it) && (it in noticed || entity.rememberedEye(it) != null)
        }
        // Example: with no kept target and noticed enemies at squared distances 25 and 9, the one
        // at 9 is chosen. With none noticed, chosen is null and the target is cleared.
        val chosen: LivingEntity? = kept ?: noticed.minByOrNull(entity::distanceToSqr)
        // An unchanged target, including null staying null, writes nothing and tells the tactics
        // nothing.
        if (chosen === current) return
        BrainUtils.setTargetOfEntity(entity, chosen)
        if (chosen != null) NativeTactics.targetTaken(entity, chosen)
    }
}

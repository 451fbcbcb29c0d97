/*
 * Adapts a pathfinding mob so subclasses supply synced data, per-pose dimensions, spawn
 * preparation and extra loot through abstract hooks, while the final overrides fix when each hook
 * runs. During synced-data setup the engine's builder is kept in a field only for the length of
 * defineNpcData, so defineData works solely inside that callback. Spawning runs prepareSpawn
 * before the parent's spawn finalization, and death loot runs the parent's drops before
 * dropNpcLoot.
 */
package com.ixrenex.squad.compat

import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.DifficultyInstance
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.entity.PathfinderMob
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.SpawnGroupData
import net.minecraft.world.level.Level
import net.minecraft.world.level.ServerLevelAccessor

/**
 * Version seam for the entity's synced data, dimensions, spawning and loot hooks.
 */
abstract class NpcEntityBase(type: EntityType<out PathfinderMob>, level: Level) :
    PathfinderMob(type, level) {

    /**
     * Non-null only while defineSynchedData is running; it is cleared straight after, so a later
     * defineData call reaches the throw.
     */
    private var definer: SynchedEntityData.Builder? = null

    protected abstract fun defineNpcData()

    /** Valid only inside [defineNpcData], which the engine calls while setting up synced data. */
    protected fun <T> defineData(accessor: EntityDataAccessor<T>, value: T) {
        definer?.define(accessor, value) ?: throw IllegalArgumentException(
            "Synced data is declared in defineNpcData",
        )
    }

    final override fun defineSynchedData(builder: SynchedEntityData.Builder) {
        super.defineSynchedData(builder)
        // The parent's entries are defined first, and the builder is exposed only afterwards, so
        // subclass accessors are added on top of them.
        definer = builder
        defineNpcData()
        definer = null
    }

    /**
     * Returning null for a pose falls back to the parent's dimensions for that pose.
     */
    protected open fun poseDimensions(pose: Pose): EntityDimensions? = null

    final override fun getDefaultDimensions(pose: Pose): EntityDimensions =
        poseDimensions(pose) ?: super.getDefaultDimensions(pose)

    protected abstract fun prepareSpawn()

    final override fun finalizeSpawn(
        level: ServerLevelAccessor,
        difficulty: DifficultyInstance,
        spawnType: MobSpawnType,
        spawnGroupData: SpawnGroupData?,
    ): SpawnGroupData? {
        // Subclass setup runs first, so its changes are already in place when the parent's
        // finalization runs.
        prepareSpawn()
        return super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData)
    }

    /** Finishes spawning outside natural spawning, as if from a spawn egg. */
    fun spawnNpc(
        level: ServerLevelAccessor,
        difficulty: DifficultyInstance,
    ): SpawnGroupData? = finalizeSpawn(level, difficulty, MobSpawnType.SPAWN_EGG, null)

    protected abstract fun dropNpcLoot(damageSource: DamageSource, recentlyHit: Boolean)

    final override fun dropCustomDeathLoot(
        level: ServerLevel,
        damageSource: DamageSource,
        recentlyHit: Boolean,
    ) {
        super.dropCustomDeathLoot(level, damageSource, recentlyHit)
        dropNpcLoot(damageSource, recentlyHit)
    }
}

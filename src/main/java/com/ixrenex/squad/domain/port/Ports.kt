package com.ixrenex.squad.domain.port

import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3

/**
 * The seams between the mod's rules and what the weapons mod and the loader provide. The entry
 * point assigns each port before anything uses it.
 */
object Ports {
    lateinit var guns: Guns
    lateinit var vehicles: Vehicles
    lateinit var mortars: Mortars
    lateinit var grenades: Grenades
    lateinit var playerSupply: PlayerSupply
    lateinit var drones: Drones
    lateinit var gear: Gear
    lateinit var loader: LoaderHooks
}

/** The weapons mod's guns. */
interface Guns

/** The weapons mod's vehicles. */
interface Vehicles

/** The weapons mod's mortars. */
interface Mortars

/** What players are supplied with from the weapons mod. */
interface PlayerSupply

/** The weapons mod's drones. */
interface Drones

/** The weapons mod's medical and other gear. */
interface Gear

/** The two hand grenades: the offensive one thrown at the enemy, the defensive one with the larger blast. */
enum class GrenadeKind { OFFENSIVE, DEFENSIVE }

/** The weapons mod's grenades: where a throw lands, throwing one, and the smoke clouds. */
interface Grenades {
    /** The larger blast radius of the grenade kinds. */
    val blastRadius: Double

    fun blastRadius(kind: GrenadeKind): Double

    /** Where a throw at [target] would land, or null when no throw gets through. */
    fun landing(
        thrower: LivingEntity,
        level: ServerLevel,
        target: Vec3,
        targetVelocity: Vec3,
        kind: GrenadeKind,
        nearTarget: Double,
        lobs: Boolean,
    ): Vec3?

    /** Throws a grenade of [kind] at [target]; false when no throw gets through. */
    fun throwAt(
        thrower: LivingEntity,
        level: ServerLevel,
        target: Vec3,
        targetVelocity: Vec3,
        kind: GrenadeKind,
        nearTarget: Double,
    ): Boolean

    fun throwSmoke(thrower: LivingEntity, level: ServerLevel, target: Vec3)
    fun isSmokeCloud(entity: Entity): Boolean
    fun smokeIsOut(entity: Entity): Boolean
    fun smokeStarted(entity: Entity): Boolean
    fun item(kind: GrenadeKind): ItemStack
    fun isTimedGrenade(entity: Entity): Boolean
}

/** What differs between mod loaders. */
interface LoaderHooks {
    /** Whether [entity] may change blocks in [level]. */
    fun canGrief(level: ServerLevel, entity: Entity): Boolean

    /** The entity's own data compound, saved with the entity. */
    fun persistentData(entity: Entity): CompoundTag

    /** Whether the block at [pos] can be climbed by [entity]. */
    fun isLadder(state: BlockState, level: LevelReader, pos: BlockPos, entity: LivingEntity): Boolean
}

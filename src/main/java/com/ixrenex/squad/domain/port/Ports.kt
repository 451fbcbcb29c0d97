/*
 * Declares the interfaces through which the squad rules reach the weapons mod and the mod loader,
 * with Ports as the one global holder of their implementations. Rules call Ports.guns,
 * Ports.vehicles and the others, passing and receiving plain Minecraft types, so they never touch
 * the weapons mod's own classes. HeldGun pairs a gun stack with a fixed round count: its rounds
 * value is set once and does not follow later firing.
 */
package com.ixrenex.squad.domain.port

import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * The seams between the mod's rules and what the weapons mod and the loader provide. The entry
 * point assigns each port before anything uses it.
 */
object Ports {
    /**
     * Each port is a lateinit var, so reading one before it is assigned throws
     * UninitializedPropertyAccessException instead of giving null.
     */
    lateinit var guns: Guns
    lateinit var vehicles: Vehicles
    lateinit var mortars: Mortars
    lateinit var grenades: Grenades
    lateinit var playerSupply: PlayerSupply
    lateinit var drones: Drones
    lateinit var gear: Gear
    lateinit var loader: LoaderHooks
}

/** The gun a soldier holds and whether it still has rounds loaded. */
class HeldGun(val stack: ItemStack, val rounds: Int) {
    /**
     * Zero and negative counts both count as empty.
     */
    fun hasAmmo() = rounds > 0
}

/** The weapons mod's guns: what a stack is, its rounds and reserve, and issuing one. */
interface Guns {
    /**
     * NpcEntity.ammoFraction checks this before reading rounds and reserve, and treats anything
     * that is not a gun as fully supplied.
     */
    fun isGun(stack: ItemStack): Boolean

    /** Whether the stack is a launcher, the anti-armour kind of gun. */
    fun isLauncher(stack: ItemStack): Boolean

    /** Whether the gun fires on while the trigger is held. */
    fun isAutomatic(stack: ItemStack): Boolean

    /** Fires [shooter]'s gun at [at] with [spread]; true when a round left the barrel. */
    fun fire(shooter: LivingEntity, at: Vec3, spread: Double): Boolean

    /** The gun in [entity]'s main hand, or null when it holds none. */
    fun inHand(entity: LivingEntity): HeldGun?

    /** Rounds in the magazine; 0 for anything that is not a gun. */
    fun roundsLeft(stack: ItemStack): Int
    /**
     * Capacity of one magazine for the gun in the stack, as opposed to roundsLeft, which is what
     * it holds now.
     */
    fun magazineSize(stack: ItemStack): Int

    /** Rounds carried for the gun beyond its magazine. */
    fun reserve(stack: ItemStack): Int
    /**
     * Adds to the reserve that reserve reports, not to the magazine.
     */
    fun topUpReserve(stack: ItemStack, rounds: Int)

    /** A new gun [id] for [holder], its magazine full and [rounds] in all. */
    fun issue(id: ResourceLocation, holder: LivingEntity, rounds: Int): ItemStack

    /** Writes the gun's live state into the stack, before the stack changes hands. */
    fun persist(stack: ItemStack)
}

/** The weapons mod's vehicles: finding them, their seats, health, lock and stores. */
interface Vehicles {
    /**
     * Vehicle tests take any entity, so callers can filter nearby entities with them directly.
     */
    fun isVehicle(entity: Entity): Boolean
    fun isHelicopter(entity: Entity): Boolean

    /** Whether the vehicle carries a mounted weapon. */
    fun hasTurret(vehicle: Entity): Boolean

    /** A vehicle that is not destroyed. */
    fun isOperational(entity: Entity): Boolean
    /**
     * Vehicles inside [box] that pass [filter]; the default filter keeps every vehicle found.
     */
    fun within(level: Level, box: AABB, filter: (Entity) -> Boolean = { true }): List<Entity>
    /**
     * Number of seats; seating lists who sits in them, seat 0 being the driver.
     */
    fun seatCount(vehicle: Entity): Int

    /** Who sits in each seat, in seat order, null for an empty seat; seat 0 drives. */
    fun seating(vehicle: Entity): List<Entity?>

    /** [rider]'s seat, or -1. */
    fun seatOf(vehicle: Entity, rider: Entity): Int
    /**
     * Health as a share of the vehicle's maximum.
     */
    fun healthFraction(vehicle: Entity): Float
    /**
     * Whether the vehicle is locked against entry.
     */
    fun isLocked(vehicle: Entity): Boolean

    /** Whether the weapon of [seat] could be brought to bear on [target] for [gunner]. */
    fun canAimAt(vehicle: Entity, gunner: LivingEntity, target: Entity, seat: Int): Boolean

    /** Fires the mounted weapon [gunner] mans on [vehicle] at [at] with [spread]; true when a round left it. */
    fun fireTurret(vehicle: Entity, gunner: LivingEntity, at: Vec3, spread: Double): Boolean

    /** Takes up to [rounds] rounds for [weapon] from the vehicle's stores; returns how many it took. */
    fun takeSmallArmsAmmo(vehicle: Entity, weapon: ItemStack, rounds: Int): Int
}

/** The weapons mod's mortars: the tubes, their shells and loading. */
interface Mortars {
    /**
     * Mortars inside [box] that pass [filter]; the default filter keeps every one.
     */
    fun within(level: Level, box: AABB, filter: (Entity) -> Boolean = { true }): List<Entity>
    /**
     * Shell state of a tube: whether one is in it, whether it is being fired, and putting one in.
     */
    fun hasShell(mortar: Entity): Boolean
    fun isFiring(mortar: Entity): Boolean
    fun loadShell(mortar: Entity)

    /** Lays the tube on [at], so the shells it fires land there; false when [at] is out of its reach. */
    fun aim(tube: Entity, at: Vec3): Boolean

    /** Takes the tube out of a spotter's remote control, for the crew to work it. */
    fun takeControl(mortar: Entity)
    /**
     * Takes a nullable entity, so a possibly absent reference can be tested without a separate
     * null check.
     */
    fun isShell(entity: Entity?): Boolean
}

/** What players are supplied with from the weapons mod. */
interface PlayerSupply

/** The weapons mod's drones and the monitors that fly them. */
interface Drones {
    /**
     * Whether the entity is one of the weapons mod's drones, piloted or not.
     */
    fun isDrone(entity: Entity): Boolean

    /** A drone that a monitor is flying. */
    fun isPiloted(entity: Entity): Boolean
    /**
     * A monitor is the held item used to fly a drone.
     */
    fun isMonitor(stack: ItemStack): Boolean

    /** Puts up a drone at [at], flown by [operator]; null when none could be put up. */
    fun launch(operator: LivingEntity, level: ServerLevel, at: Vec3): Entity?

    /** Sets off the drone's charge where it is. */
    fun detonate(drone: Entity)
}

/** The weapons mod's medical and other gear. */
interface Gear {
    /** Dresses [patient]'s wounds. */
    fun treat(patient: LivingEntity)
}

/** The two hand grenades: the offensive one thrown at the enemy, the defensive one with the larger blast. */
enum class GrenadeKind { OFFENSIVE, DEFENSIVE }

/** The weapons mod's grenades: where a throw lands, throwing one, and the smoke clouds. */
interface Grenades {
    /** The larger blast radius of the grenade kinds. */
    val blastRadius: Double

    /**
     * Per-kind radius, where the blastRadius property is the larger of the two kinds.
     */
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

    /**
     * Throws smoke toward [target]; unlike throwAt it reports nothing back.
     */
    fun throwSmoke(thrower: LivingEntity, level: ServerLevel, target: Vec3)
    /**
     * Smoke cloud checks: whether an entity is a cloud, and whether it has started or gone out.
     */
    fun isSmokeCloud(entity: Entity): Boolean
    fun smokeIsOut(entity: Entity): Boolean
    fun smokeStarted(entity: Entity): Boolean
    /**
     * A stack of the grenade item for [kind].
     */
    fun item(kind: GrenadeKind): ItemStack
    /**
     * Whether an entity is a thrown grenade running on a fuse.
     */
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

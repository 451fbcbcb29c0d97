/*
 * Holds one squad's identity, roster, orders, objectives, command state and attack bookkeeping,
 * and turns it to and from a CompoundTag. save writes optional fields only when set, and load
 * reads each back with a fallback: missing positions, dimensions and ids become null, unknown enum
 * names fall back to DEFEND or ACTIVE, and unknown classes are dropped from the composition. A
 * squad with no Id, no Owner or an unknown faction name is not loaded at all. Follow state and
 * attackUnmeasuredOnLoad are never saved; the latter is rebuilt from the loaded order.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.ai.integration.IssuedCommandCodec
import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.ai.tactics.IssuedCommand
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.SquadFaction
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.core.registries.Registries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * One squad as [SquadManager] stores it. Callers change fields in place and then call
 * [SquadManager.setDirty]; the order, objective, focus and command change through the manager,
 * which also moves [orderStamp].
 */
class Squad(
    val id: UUID,
    val name: String,
    /** The owning player, who commands the squad. */
    val owner: UUID,
    val faction: SquadFaction,
    /** The classes the squad was raised with; its kind (tank, mortar, ...) follows from them. */
    val originalComposition: List<NpcClass>,
) {
    /** The roster in slot order, loaded or not; a man who dies leaves it. */
    internal val roster = ArrayList<UUID>()
    /**
     * A read-only view of roster, not a copy, so changes made through the manager show here at
     * once.
     */
    val members: List<UUID> get() = roster

    /**
     * Changed by SquadManager, whose setOrder, withdraw and stopFollowing also move orderStamp.
     */
    var order: SquadOrder = SquadOrder.DEFEND
        internal set

    /** Moves whenever an order is given, renewed or replaced; caches keyed on it start afresh. */
    var orderStamp: Int = 0
        internal set

    /**
     * A public var, so a change here must be followed by SquadManager.setDirty to be saved.
     */
    var objective: BlockPos? = null

    /** The dimension of [objective]; null means the squad's own level. */
    var objectiveDimension: ResourceKey<Level>? = null

    /** The tactical point that takes precedence over [objective] as the operation's entry. */
    var tacticalObjective: BlockPos? = null
        private set

    /** Groups the squad's operation batch when it holds no [command]. */
    var tacticalOperation: UUID? = null
        private set

    /** The entity the squad goes after or follows. */
    var focusEntity: UUID? = null
        internal set

    /** FOLLOW only: the owner's position at the previous run; not saved. */
    var followLast: Vec3? = null

    /** FOLLOW only: the owner's horizontal heading, ZERO while he stands; not saved. */
    var followHeading: Vec3 = Vec3.ZERO

    var command: IssuedCommand? = null
        internal set

    var commandOutcome: CommandOutcome = CommandOutcome.ACTIVE
        internal set

    /** Why the command last ended. */
    var commandReason: String? = null
        internal set

    val tactics = SquadTacticalState()

    /** The patrol route in [RouteManager]. */
    var routeId: UUID? = null

    /** Where the squad was last seen, drawn on the map while none of it is loaded. */
    var lastSeen: BlockPos? = null
        internal set
    var lastSeenDim: ResourceKey<Level>? = null
        internal set

    /**
     * Position and dimension together; saved as two keys and read back only when both are present.
     */
    var barracks: GlobalPos? = null
        internal set

    /** The able count measured when the attack started. */
    var attackBase: Int? = null
    /**
     * Both flags are reset to false by SquadManager.setOrder when the squad switches into ATTACK
     * from another order.
     */
    var attackRemnant: Boolean = false
    var attackResupplied: Boolean = false

    /** An attack under way when loaded takes its able count then as the baseline; not saved. */
    var attackUnmeasuredOnLoad: Boolean = false
    /**
     * Saved as a nested tag, with the objective as a position and the focus only when set.
     */
    var resupplyAttack: ResupplyAttack? = null

    /**
     * Positions go as three-int arrays, dimensions as their location string and enums by name, so
     * renaming an enum constant loses that value on load.
     */
    fun save(): CompoundTag = CompoundTag().apply {
        putUUID("Id", this@Squad.id)
        putString("Name", name)
        putUUID("Owner", owner)
        putString("Faction", faction.name)
        put("Composition", ListTag().also { list -> originalComposition.forEach { list.add(StringTag.valueOf(it.name)) } })
        // Members are written in roster order, which load restores, so slot order survives a save.
        put("Members", ListTag().also { list -> roster.forEach { list.add(StringTag.valueOf(it.toString())) } })
        putString("Order", order.name)
        // The stamp is saved, so it keeps counting up across restarts instead of starting again at
        // zero.
        putInt("OrderStamp", orderStamp)
        putPos("Objective", objective)
        objectiveDimension?.let { putString("ObjectiveDim", it.location().toString()) }
        putPos("TacticalObjective", tacticalObjective)
        tacticalOperation?.let { putUUID("TacticalOperation", it) }
        focusEntity?.let { putUUID("Focus", it) }
        command?.let { put("Command", IssuedCommandCodec.save(it)) }
        putString("Outcome", commandOutcome.name)
        commandReason?.let { putString("Reason", it) }
        routeId?.let { putUUID("Route", it) }
        putPos("LastSeen", lastSeen)
        lastSeenDim?.let { putString("LastSeenDim", it.location().toString()) }
        barracks?.let {
            putPos("Barracks", it.pos)
            putString("BarracksDim", it.dimension.location().toString())
        }
        attackBase?.let { putInt("AttackBase", it) }
        putBoolean("AttackRemnant", attackRemnant)
        putBoolean("AttackResupplied", attackResupplied)
        resupplyAttack?.let { attack ->
            put("ResupplyAttack", CompoundTag().apply {
                putPos("Objective", attack.objective)
                attack.focus?.let { putUUID("Focus", it) }
            })
        }
    }

    companion object {
        /** Reads a saved squad; null when its identity is damaged. */
        fun load(tag: CompoundTag): Squad? {
            // Identity comes first: without both ids, or with an unknown faction name, the whole
            // squad is left out by SquadManager.load.
            if (!tag.hasUUID("Id") || !tag.hasUUID("Owner")) return null
            val faction = SquadFaction.entries.firstOrNull { it.name == tag.getString("Faction") } ?: return null
            // Class names that no longer match NpcClass are dropped, so the kind derived from the
            // composition can change.
            val composition = tag.getList("Composition", Tag.TAG_STRING.toInt()).mapNotNull { entry ->
                NpcClass.entries.firstOrNull { it.name == entry.asString }
            }
            return Squad(tag.getUUID("Id"), tag.getString("Name"), tag.getUUID("Owner"), faction, composition).apply {
                tag.getList("Members", Tag.TAG_STRING.toInt()).forEach { roster.add(UUID.fromString(it.asString)) }
                // An unknown or missing order name falls back to DEFEND.
                order = SquadOrder.entries.firstOrNull { it.name == tag.getString("Order") } ?: SquadOrder.DEFEND
                orderStamp = tag.getInt("OrderStamp")
                // A missing key reads as an empty array, so getPos yields null.
                objective = tag.getPos("Objective")
                objectiveDimension = tag.getDimension("ObjectiveDim")
                tacticalObjective = tag.getPos("TacticalObjective")
                tacticalOperation = tag.getUuidOrNull("TacticalOperation")
                focusEntity = tag.getUuidOrNull("Focus")
                // The command is decoded only when its key is present.
                command = if (tag.contains("Command")) IssuedCommandCodec.load(tag.getCompound("Command")) else null
                commandOutcome = CommandOutcome.entries.firstOrNull { it.name == tag.getString("Outcome") } ?: CommandOutcome.ACTIVE
                commandReason = if (tag.contains("Reason")) tag.getString("Reason") else null
                routeId = tag.getUuidOrNull("Route")
                lastSeen = tag.getPos("LastSeen")
                lastSeenDim = tag.getDimension("LastSeenDim")
                // Barracks needs both keys: a position without a dimension, or the reverse, reads
                // as null.
                barracks = tag.getPos("Barracks")?.let { pos -> tag.getDimension("BarracksDim")?.let { GlobalPos.of(it, pos) } }
                // contains guards the optional Int, since getInt would read a missing key as 0.
                attackBase = if (tag.contains("AttackBase")) tag.getInt("AttackBase") else null
                attackRemnant = tag.getBoolean("AttackRemnant")
                attackResupplied = tag.getBoolean("AttackResupplied")
                resupplyAttack = if (tag.contains("ResupplyAttack")) tag.getCompound("ResupplyAttack").let {
                    ResupplyAttack(it.getPos("Objective"), it.getUuidOrNull("Focus"))
                } else null
                // Must follow the reads of order and attackBase; it is true only for an ATTACK
                // saved without a baseline, so the baseline is measured once the squad is loaded.
                attackUnmeasuredOnLoad = order == SquadOrder.ATTACK && attackBase == null
            }
        }

        /**
         * A null position writes no key, which getPos then reads back as null.
         */
        private fun CompoundTag.putPos(key: String, pos: BlockPos?) {
            pos?.let { putIntArray(key, intArrayOf(it.x, it.y, it.z)) }
        }

        /**
         * Anything but exactly three ints, including the empty array of a missing key, reads as
         * null.
         */
        private fun CompoundTag.getPos(key: String): BlockPos? =
            getIntArray(key).takeIf { it.size == 3 }?.let { BlockPos(it[0], it[1], it[2]) }

        /**
         * A missing key gives null; a present key is parsed as a resource location.
         */
        private fun CompoundTag.getDimension(key: String): ResourceKey<Level>? =
            if (contains(key)) ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(getString(key))) else null

        private fun CompoundTag.getUuidOrNull(key: String): UUID? = if (hasUUID(key)) getUUID(key) else null
    }
}

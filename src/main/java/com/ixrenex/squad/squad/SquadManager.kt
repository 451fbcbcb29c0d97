/*
 * Owns the squads of one level together with the ids of deleted entities and experience waiting
 * for unloaded members, and saves all three as one record. Order changes go through renewed, which
 * moves the squad's orderStamp and marks the record dirty; other changes mark it dirty directly.
 * The companion caches one manager per level and offers lookups across every level of the server,
 * such as finding a squad or an entity by id. reconcileMembership and deliverExperience handle a
 * joining NPC: the rosters decide his squad, and experience banked by creditExperience is paid out
 * once.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.ai.coordination.ObjectiveKey
import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.ai.tactics.IssuedCommand
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.compat.SavedDataAccess
import com.ixrenex.squad.compat.VersionedSavedData
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.SquadFaction
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import java.util.IdentityHashMap
import java.util.UUID

/**
 * The squads of one level, kept in that level's saved data. Every change goes through here or is
 * followed by [setDirty]; giving, renewing or replacing an order moves the squad's
 * [Squad.orderStamp].
 */
class SquadManager : VersionedSavedData() {
    /**
     * Insertion-ordered, so all and writeData list squads in the order they were added or loaded.
     */
    private val squads = LinkedHashMap<UUID, Squad>()

    /** Entities marked as deleted: they are refused when they load again. */
    private val deletedEntities = HashSet<UUID>()

    /** Experience earned by members while they were not loaded, paid out when they join. */
    private val pendingExperience = HashMap<UUID, Double>()

    /** A copy, so callers may change orders while walking it. */
    fun all(): List<Squad> = squads.values.toList()

    operator fun get(id: UUID): Squad? = squads[id]

    /**
     * Kind checks read originalComposition, not the roster, so losing men never changes a squad's
     * kind.
     */
    fun isTankSquad(squad: Squad) = NpcClass.TANK_CREW in squad.originalComposition

    fun isMortarSquad(squad: Squad) = squad.originalComposition.any { it in MORTAR_CREW }

    /** A helicopter squad with gunners. */
    fun isGunshipSquad(squad: Squad) =
        NpcClass.HELICOPTER_PILOT in squad.originalComposition && NpcClass.HELICOPTER_GUNNER in squad.originalComposition

    /** A helicopter squad without gunners. */
    fun isTransportSquad(squad: Squad) =
        NpcClass.HELICOPTER_PILOT in squad.originalComposition && NpcClass.HELICOPTER_GUNNER !in squad.originalComposition

    /** A squad raised of scouts only. */
    fun isReconSquad(squad: Squad) =
        squad.originalComposition.isNotEmpty() && squad.originalComposition.all { it == NpcClass.SCOUT }

    /** A squad raised of drone operators only. */
    fun isDroneSquad(squad: Squad) =
        squad.originalComposition.isNotEmpty() && squad.originalComposition.all { it == NpcClass.DRONE_OPERATOR }

    /** Gives the order; a new attack is measured afresh (see AttackStrength). */
    fun setOrder(squadId: UUID, order: SquadOrder) {
        val squad = squads[squadId] ?: return
        // Only a switch into ATTACK from another order clears the measurement; giving ATTACK again
        // keeps the baseline, though the stamp still moves.
        if (order == SquadOrder.ATTACK && squad.order != SquadOrder.ATTACK) {
            squad.attackBase = null
            squad.attackRemnant = false
            squad.attackResupplied = false
            squad.attackUnmeasuredOnLoad = false
        }
        squad.order = order
        renewed(squad)
    }

    /** Points the squad at [pos] in [level]; null clears the objective. */
    fun setObjective(level: ServerLevel, squadId: UUID, pos: BlockPos?) {
        val squad = squads[squadId] ?: return
        squad.objective = pos
        // The dimension follows the position: it is set to this level's with a position and
        // cleared with null.
        squad.objectiveDimension = pos?.let { level.dimension() }
        renewed(squad)
    }

    fun setFocus(squadId: UUID, entity: UUID) {
        val squad = squads[squadId] ?: return
        squad.focusEntity = entity
        renewed(squad)
    }

    /**
     * The owner orders [ordered]: they share one new command, each with his own tactical order
     * and, as goal, his focus entity (the owner himself for FOLLOW) or else his objective area.
     */
    fun issueCommand(level: ServerLevel, ordered: List<Squad>) {
        val id = UUID.randomUUID()
        for (squad in ordered) {
            // FOLLOW always targets the owner and ignores any stored focus; a squad with neither
            // focus nor objective gets a null goal.
            val focus = if (squad.order == SquadOrder.FOLLOW) squad.owner else squad.focusEntity
            // An entity goal takes this level's dimension; an area goal takes the objective's own,
            // falling back to this level's.
            val goal = focus?.let { ObjectiveKey.Entity(level.dimension().location().toString(), it) }
                ?: squad.objective?.let { ObjectiveKey.Area((squad.objectiveDimension ?: level.dimension()).location().toString(), it.x, it.y, it.z) }
            // Every squad receives the same id, so one order given to several squads is one
            // command.
            squad.command = IssuedCommand(id, squad.owner, squad.order.tactical(), goal)
            squad.commandOutcome = CommandOutcome.ACTIVE
            squad.commandReason = null
        }
        // Marks dirty once after the loop; the order stamps are left as they were.
        setDirty()
    }

    /** The held command was carried out. */
    fun completeCommand(squadId: UUID, reason: String) {
        val squad = squads[squadId] ?: return
        squad.commandOutcome = CommandOutcome.COMPLETED
        squad.commandReason = reason
        DebugFlags.log(LogGroup.ORDER, "[squad] {} event=command_completed reason={}", squad.name, reason)
        setDirty()
    }

    /** Pulls the squad back: it retreats, drops its focus and gives up an active command. */
    fun withdraw(squadId: UUID, reason: String) {
        val squad = squads[squadId] ?: return
        // Only an active command turns FAILED; a completed one keeps its outcome, but the reason
        // is overwritten either way.
        if (squad.command != null && squad.commandOutcome == CommandOutcome.ACTIVE) squad.commandOutcome = CommandOutcome.FAILED
        squad.commandReason = reason
        squad.order = SquadOrder.RETREAT
        squad.focusEntity = null
        DebugFlags.log(LogGroup.ORDER, "[squad] {} event=withdraw reason={}", squad.name, reason)
        renewed(squad)
    }

    /** Stands a FOLLOW squad down: it defends where it stands in [level], or else the last point followed to. */
    fun stopFollowing(level: ServerLevel, squad: Squad) {
        // The first member found loaded in the given level gives the spot; other levels are not
        // searched.
        squad.members.firstNotNullOfOrNull { level.getEntity(it) }?.let {
            squad.objective = it.blockPosition()
            squad.objectiveDimension = level.dimension()
        }
        squad.order = SquadOrder.DEFEND
        squad.focusEntity = null
        // Follow bookkeeping is cleared so a later FOLLOW starts without a stale position or
        // heading.
        squad.followLast = null
        squad.followHeading = Vec3.ZERO
        renewed(squad)
    }

    /** Squads that went after the dead entity turn to the block it died in. */
    fun clearDeadFocus(entity: UUID, at: BlockPos) {
        // Scans only this manager's squads; objectiveDimension is left unchanged.
        for (squad in squads.values) {
            if (squad.focusEntity != entity) continue
            DebugFlags.log(LogGroup.ORDER, "[squad] {} event=focus_cleared entity={} at={}", squad.name, entity, at.toShortString())
            squad.focusEntity = null
            squad.objective = at
            renewed(squad)
        }
    }

    /**
     * Moves every soldier of [from] into [into] and disbands [from]; members loaded anywhere on
     * [level]'s server take their new squad at once, the rest when they join.
     */
    fun merge(level: ServerLevel, from: UUID, into: UUID) {
        // The target is looked up first, so a missing target leaves the source squad untouched.
        val target = squads[into] ?: return
        val source = squads.remove(from) ?: return
        target.roster.addAll(source.roster)
        // Only entities loaded now are updated; unloaded members are picked up by
        // reconcileMembership, since the target roster now lists them.
        for (member in source.roster) (findEntity(level.server, member) as? NpcEntity)?.squadId = into
        DebugFlags.log(LogGroup.ORDER, "[squad] {} event=merged into={} members={}", source.name, target.name, source.roster.size)
        setDirty()
    }

    /**
     * Raises a new squad of [owner]'s for [faction] from [men]; it is listed before they join their
     * level, where [reconcileMembership] makes it theirs. It is named with the lowest number none of
     * the owner's squads bears.
     */
    fun raise(owner: UUID, faction: SquadFaction, men: List<NpcEntity>): Squad {
        // Takes the lowest free number among this owner's squads in this level: with "Squad 1" and
        // "Squad 3" taken, the new one is "Squad 2".
        val name = generateSequence(1) { it + 1 }.map { "Squad $it" }.first { n -> squads.values.none { it.owner == owner && it.name == n } }
        // The composition is copied from the men's classes now and fixes the squad's kind from
        // then on.
        val squad = Squad(UUID.randomUUID(), name, owner, faction, men.map { it.npcClass })
        for (man in men) squad.roster.add(man.uuid)
        squads[squad.id] = squad
        DebugFlags.log(LogGroup.ORDER, "[squad] {} event=raised owner={} faction={} members={}", name, owner, faction, men.size)
        setDirty()
        return squad
    }

    /**
     * True when the entity's id is on the deleted list kept in this manager.
     */
    fun discardDeletedEntity(entity: Entity): Boolean = entity.uuid in deletedEntities

    /**
     * The rosters are the record: a joining NPC takes the squad that lists him (in any level), or
     * none when no squad does.
     */
    fun reconcileMembership(npc: NpcEntity) {
        val server = (npc.level() as? ServerLevel)?.server ?: return
        // Searches this manager first, then every level's, and the first squad listing the id
        // wins; with none, the NPC's squadId becomes null.
        val listed = (sequenceOf(this) + server.allLevels.asSequence().map(::get))
            .flatMap { it.squads.values }
            .firstOrNull { npc.uuid in it.members }
        // Nothing is logged or changed when the NPC already holds the listed squad.
        if (npc.squadId == listed?.id) return
        DebugFlags.log(LogGroup.ORDER, "[squad] event=membership_reconciled npc={} from={} to={}", npc.uuid, npc.squadId, listed?.id)
        npc.squadId = listed?.id
    }

    /** Pays out the experience [npc] earned while he was not loaded. */
    fun deliverExperience(npc: NpcEntity) {
        // Removing before paying means the payout happens once; no pending entry means nothing to
        // do.
        val xp = pendingExperience.remove(npc.uuid) ?: return
        npc.gainExperience(xp, "pending")
        setDirty()
    }

    /** Gives [member] experience now if he is loaded, or keeps it until he joins. */
    fun creditExperience(server: MinecraftServer, member: UUID, xp: Double, reason: String) {
        val npc = findEntity(server, member) as? NpcEntity
        if (npc != null) {
            npc.gainExperience(xp, reason)
        } else {
            // Amounts add up: 5.0 pending plus a credit of 2.5 keeps 7.5 for the next join.
            pendingExperience.merge(member, xp, Double::plus)
            setDirty()
        }
    }

    /**
     * Every order change passes here, so caches keyed on orderStamp notice it.
     */
    private fun renewed(squad: Squad) {
        squad.orderStamp++
        setDirty()
    }

    /**
     * Writes the squads as a list of their save tags, the deleted ids as strings, and the pending
     * experience keyed by id string.
     */
    override fun writeData(tag: CompoundTag) {
        tag.put("Squads", ListTag().also { list -> squads.values.forEach { list.add(it.save()) } })
        tag.put("Deleted", ListTag().also { list -> deletedEntities.forEach { list.add(StringTag.valueOf(it.toString())) } })
        tag.put("PendingExperience", CompoundTag().also { xp -> pendingExperience.forEach { (id, amount) -> xp.putDouble(id.toString(), amount) } })
    }

    companion object {
        private const val NAME = "ixrenex_squads"

        /**
         * Any of these classes in the composition marks a mortar squad.
         */
        private val MORTAR_CREW = setOf(NpcClass.MORTAR, NpcClass.MORTAR_LOADER, NpcClass.MORTAR_OPERATOR)

        /** Each level's manager, so the saved data is looked up once per level per session. */
        private val cache = IdentityHashMap<ServerLevel, SquadManager>()

        /**
         * Keyed by level identity, so the levels of a later server never hit old entries;
         * clearCache drops them.
         */
        fun get(level: ServerLevel): SquadManager =
            cache.getOrPut(level) { SavedDataAccess.fetch(level.dataStorage, NAME, ::SquadManager, ::load) }

        /** The overworld's manager. */
        fun get(server: MinecraftServer): SquadManager = get(server.overworld())

        /** The squad [id] in whichever level keeps it. */
        fun get(server: MinecraftServer, id: UUID): Squad? = server.allLevels.firstNotNullOfOrNull { get(it)[id] }

        /** The entity [id] in any level of the server, players included. */
        fun findEntity(server: MinecraftServer, id: UUID): Entity? = server.allLevels.firstNotNullOfOrNull { it.getEntity(id) }

        /** Forgets the managers of a stopped server. */
        fun clearCache() {
            DebugFlags.log(LogGroup.ORDER, "[squad] event=managers_cleared levels={}", cache.size)
            cache.clear()
        }

        /**
         * Squads that fail Squad.load are left out; the other two sections are read in the form
         * writeData gives them.
         */
        fun load(tag: CompoundTag): SquadManager = SquadManager().apply {
            tag.getList("Squads", Tag.TAG_COMPOUND.toInt()).forEach { entry ->
                Squad.load(entry as CompoundTag)?.let { squads[it.id] = it }
            }
            tag.getList("Deleted", Tag.TAG_STRING.toInt()).forEach { deletedEntities.add(UUID.fromString(it.asString)) }
            val xp = tag.getCompound("PendingExperience")
            xp.allKeys.forEach { pendingExperience[UUID.fromString(it)] = xp.getDouble(it) }
        }
    }
}

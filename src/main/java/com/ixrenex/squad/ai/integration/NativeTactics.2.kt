package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.ObjectiveKey
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.ExecutionReport
import com.ixrenex.squad.ai.planning.PlanningAgent
import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.ai.tactics.ReconRules
import com.ixrenex.squad.ai.tactics.ReconStage
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.AttackStrength
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.entity.Cap
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.MortarDeployment
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import java.util.HashSet
import java.util.UUID

/**
 * Per-level world state for the native tactical layer: coordination
 * authority, per-agent planning state, consumed command sequences, the
 * seen-recently cache, the previous wave of command goals, and the
 * per-squad recon timers. Derived or recoverable state only — the
 * durable truth is the squad command on [SquadManager].
 */
object NativeTactics {

    /** Per-level world so nothing accumulates across server lifetimes. */
    private class World {
        val operations = OperationRegistry()
        val post = CoordinationPost()
        val agents = LinkedHashMap<AgentId, PlanningAgent>()
        val seen = HashMap<UUID, SeenRecently>()
        val complete = HashMap<UUID, ExecutionOutcome>()
        var accepted = HashMap<UUID, SquadObjectiveKey>()

        /**
         * Bridge-owned commitment ledger for the infantry hold-fire gate:
         * squad → expiry of the provisional contact hold-fire, armed on the
         * unobstructed spot and cleared on live fire. Bridge state because the
         * engine's interruptibility mirror binds to [CombatPlanner.lastPosture],
         * which combat overwrites every squad-bound tick.
         */
        val holdShort = HashMap<UUID, Long>()

        val pendingDeaths = HashMap<UUID, PendingDeath>()
        val shooters = HashMap<UUID, HashSet<UUID>>()

        /** Recon recovery timers are bridge state because the durable model is intentionally passive. */
        val recon = ReconSessions()

        /**
         * The plan whose steps the squad actually followed, and the tick each
         * lived until. Death and a world reload retire the live plan before
         * its outcome lands; the call it died on still teaches.
         */
        val retiring = HashMap<UUID, Pair<String, Long>>()

        /**
         * Cover corners that got an agent killed: every death logs one, because
         * `[death]` is the universal log group. A spot was dangerous — the
         * advance path must route and hold elsewhere, not as close as last time.
         */
        val avoided = HashMap<UUID, HashMap<IntArray, Long>>()

        fun clear() {
            operations.clear()
            post.clear()
            agents.clear()
            seen.clear()
            complete.clear()
            holdShort.clear()
            pendingDeaths.clear()
            shooters.clear()
            retiring.clear()
            avoided.clear()
            recon.clear()
            // Replaced with a fresh map rather than cleared, so anything still holding the old map
            // keeps its entries while this world starts empty.
            accepted = HashMap()
        }

        /** Diagnostics sections for the trace debug command. */
        fun traceSections(): List<DecisionTrace.Section> =
            agents.values.mapNotNull(PlanningAgent::traceSection)

        /**
         * Only the id half of each agent key is kept, so agents of different levels under one id
         * collapse into one entry.
         */
        fun traceIds(): Set<UUID> = agents.keys.mapTo(HashSet()) { it.id }
    }

    /** Worlds keyed by level. */
    private val worlds = HashMap<ServerLevel, World>()

    private fun world(npc: NpcEntity): World {
        val level = npc.level() as ServerLevel
        // Tactical state is created lazily on first use. The cast throws for a level that is not a
        // ServerLevel.
        return worlds.getOrPut(level) { World() }
    }

    /**
     * Besides the per-level worlds, this also empties the global trace and attack-strength stores.
     */
    fun clearAll() {
        worlds.values.forEach(World::clear)
        worlds.clear()
        DecisionTrace.clearAll()
        AttackStrength.clearAll()
    }

    /** Diagnostics sections for the trace debug command. */
    fun traceSections(): List<DecisionTrace.Section> {
        val sections = worlds.values.flatMap(World::traceSections)
        // Sections are collected before pruning, and only traces of agents still present in some
        // level survive. A level dropped by clearAll takes its agents' traces with it.
        DecisionTrace.retain(worlds.values.flatMapTo(HashSet(), World::traceIds))
        return sections
    }

    /** Whether any level's tactical state holds an area for [squad]. */
    fun holdsArea(squad: UUID): Boolean = worlds.values.any { it.holdsArea(squad) }

    /**
     * Records the death of [entity] for later handling, but only when an
     * active squad command targets it.
     */
    fun targetDeath(
        entity: LivingEntity,
        cancelled: () -> Boolean,
    ) {
        val level = entity.level() as? ServerLevel ?: return
        // A level with no tactical state records nothing and does not get one created here.
        val world = worlds[level] ?: return
        val targeted =
            SquadManager.get(level).all().any {
                // Only an active command whose goal is this exact entity counts. Area goals and
                // finished commands are ignored.
                it.commandOutcome == CommandOutcome.ACTIVE &&
                    (it.command?.goal as? ObjectiveKey.Entity)?.id == entity.uuid
            }
        if (targeted) {
            // A second death report for the same entity replaces the first.
            world.pendingDeaths[entity.uuid] = PendingDeath(entity, cancelled)
        }
    }

    /** A recon scout under fire reveals where the fire came from. */
    fun scoutHit(npc: NpcEntity) {
        // The fire's source point is taken at the current game time.
        if (npc.npcClass == NpcClass.SCOUT) {
            reconSquadOf(npc)?.let {
                world(npc).recon.discover(it, "hit", npc.incomingFire.point(npc.level().gameTime))
            }
        }
    }

    /** Remembers hostile shooters of an attacking squad. */
    fun shotBy(
        npc: NpcEntity,
        shooter: Entity?,
    ) {
        // Shooters are remembered only while the squad's order is ATTACK.
        val squad = npc.currentSquad()?.takeIf { it.order == SquadOrder.ATTACK } ?: return
        if (shooter is LivingEntity && SquadTeams.isHostile(npc, shooter)) {
            // A set, so repeated hits from one shooter count once.
            world(npc).shooters.getOrPut(squad.id) { HashSet() }.add(shooter.uuid)
        }
    }

    /** Recon bookkeeping when [hunter] picks [target]: a targeted scout is discovered, a targeting scout has seen. */
    fun targetTaken(
        hunter: NpcEntity,
        target: LivingEntity,
    ) {
        if (target is NpcEntity && target.npcClass == NpcClass.SCOUT && SquadTeams.isHostile(hunter, target)) {
            reconSquadOf(target)?.let {
                // The distance and line-of-sight arguments are computed only when spotting logs
                // are on.
                if (DebugFlags.on(LogGroup.SPOTTING)) {
                    DebugFlags.log(
                        LogGroup.SPOTTING,
                        "[recon] scout={} taken by {} {} at {} scoutPose={} scoutMoving={} sees={}",
                        target.uuid,
                        hunter.npcClass,
                        hunter.uuid,
                        "%.1f".format(hunter.distanceTo(target)),
                        target.pose,
                        target.walkAnimation.isMoving,
                        hunter.sensing.hasLineOfSight(target),
                    )
                }
                world(target).recon.discover(it, "targeted", hunter.position())
            }
        }
        // Not gated on hostility, unlike the targeted-scout branch above. Both branches can fire
        // for one call.
        if (hunter.npcClass == NpcClass.SCOUT) {
            reconSquadOf(hunter)?.let { world(hunter).recon.saw(it) }
        }
    }

    /** The squad of [npc] if it is a recon squad. */
    private fun reconSquadOf(npc: NpcEntity): Squad? =
        npc.currentSquad()?.takeIf { s ->
            (npc.level() as? ServerLevel)?.let { SquadManager.get(it).isReconSquad(s) } ?: false
        }

    /** Whether [npc] must hold its fire, as a recon scout or under the infantry rule. */
    fun holdsFire(npc: NpcEntity): Boolean {
        if (scoutHoldsFire(npc)) return true
        // Unlike scoutHoldsFire, this never creates tactical state. A level without one gives no
        // hold-short commitment.
        val level = npc.level() as? ServerLevel ?: return false
        val squad = npc.currentSquad() ?: return false
        return ReconRules.infantryHoldsFire(
            worlds[level]?.holdsShort(squad) ?: false,
            npc.incomingFire.pending(level.gameTime),
        )
    }

    fun scoutHoldsFire(npc: NpcEntity): Boolean {
        val level = npc.level() as? ServerLevel ?: return false
        val squad = npc.currentSquad() ?: return false
        // Class and recon checks run first, so world(npc), which creates tactical state for the
        // level, is reached only for recon scouts.
        return npc.npcClass == NpcClass.SCOUT &&
            SquadManager.get(level).isReconSquad(squad) &&
            world(npc).squadHoldsFire(squad)
    }

    /** How the squad of [npc] waits for intel; [IntelWait.NONE] without a squad or tactical state. */
    fun intelWait(npc: NpcEntity): IntelWait = npc.squadId?.let { worlds[npc.level()]?.intelWait(it) } ?: IntelWait.NONE

    /** Whether the operation [squad] is committed to is still waiting. */
    fun holdsReconSightings(
        level: ServerLevel,
        squad: UUID?,
    ): Boolean {
        if (squad == null) return false
        val world = worlds[level] ?: return false
        // No committed operation means nothing is waiting.
        return world.operations.committedTo(squad)?.let { world.operationWaits(it, level.gameTime) } ?: false
    }

    /** The recon stage of [squad] in [level], if the level has tactical state. */
    fun reconStage(
        level: ServerLevel,
        squad: UUID,
    ): ReconStage? = worlds[level]?.reconStageOf(squad)

    fun stalks(npc: NpcEntity): Boolean =
        npc.npcClass == NpcClass.SCOUT && npc.squadId?.let { worlds[npc.level()]?.stalks(it) } == true

    /** Without tactical state for the level, every spot counts as sheltered. */
    internal fun armourSheltered(
        npc: NpcEntity,
        feet: Vec3,
    ): Boolean = worlds[npc.level()]?.armourSafe(npc, feet) ?: true

    /**
     * Creates tactical state for the level if it has none, then asks for the squad's view.
     */
    fun snapshot(npc: NpcEntity): TacticalSnapshot? = npc.squadId?.let { world(npc).combatView(it) }

    fun reports(npc: NpcEntity): Map<String, ExecutionReport> =
        world(npc).agents[AgentId(AgentLevel.NPC, npc.uuid)]?.runtime?.reports ?: emptyMap()

    /**
     * Creates tactical state for the level if it has none.
     */
    fun postFailures(npc: NpcEntity): Int = world(npc).postFailuresOf(npc.uuid)

    /** A living, unmounted NPC whose feet are free or held only by tactical plans or mortar deployment. */
    fun movable(npc: NpcEntity): Boolean =
        npc.isAlive &&
            npc.vehicle == null &&
            npc.mayFor(NpcActivity.TACTIC, Cap.FEET) { it is PlanExecutor || it == MortarDeployment }

    enum class IntelWait {
        NONE,
        WAITING,
        WITH_RECON,
    }

    /**
     * The cancelled check is kept for later evaluation, when the death is handled, not at
     * recording time.
     */
    private class PendingDeath(
        val entity: LivingEntity,
        val cancelled: () -> Boolean,
    )

    /** An action that publishes a value while it runs and drops it on cancel. */
    private class Allotment<T>(
        private var given: T,
        private val read: (Any?) -> T?,
        private val put: (T) -> Unit,
        private val drop: () -> Unit,
    ) : ActionExecution {
        /**
         * Re-puts the value on every call, so a revision overwrites what start published.
         */
        private fun publish(): ActionUpdate {
            put(given)
            return ActionUpdate.Running
        }

        override fun start(now: Long): ActionUpdate = publish()

        /**
         * Never finishes by itself. The value stays published until cancel.
         */
        override fun tick(now: Long): ActionUpdate.Running = ActionUpdate.Running

        override fun revise(
            spec: ActionSpec<*>,
            now: Long,
        ): Boolean {
            // Unreadable parameters refuse the revision: the old value stays published and false
            // is returned.
            given = read(spec.parameters) ?: return false
            publish()
            return true
        }

        /**
         * Suspension keeps the published value in place; only cancel withdraws it.
         */
        override fun suspend(
            now: Long,
            reason: String,
        ) {
        }

        override fun resume(now: Long) {
        }

        override fun cancel(
            now: Long,
            reason: String,
        ) {
            // The only point where the published value is withdrawn.
            drop()
        }
    }
}

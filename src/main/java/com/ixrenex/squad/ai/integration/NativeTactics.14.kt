package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.OperationRegistry
import com.ixrenex.squad.ai.diagnostics.DecisionTrace
import com.ixrenex.squad.ai.tactics.AreaControlTask
import com.ixrenex.squad.ai.tactics.AttackMember
import com.ixrenex.squad.ai.tactics.AttackPhase
import com.ixrenex.squad.ai.tactics.AttackProgress
import com.ixrenex.squad.ai.tactics.AttackRoles
import com.ixrenex.squad.ai.tactics.ClosingPost
import com.ixrenex.squad.ai.tactics.CombatStrategy
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.Squad
import java.util.UUID
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity

/**
 * Native squad tactics for the BT/HTN layer.
 */
object NativeTactics {
    /**
     * World-bound tactical state: the level, cover, fire support, operations, tactical snapshots
     * and the per-operation attack memory.
     */
    private class World(
        private val level: ServerLevel,
        private val cover: HashMap<java.util.UUID, CoverState>,
        private val fireSupport: FireSupportWorld,
        private val operations: OperationRegistry,
        /** Tactical snapshot per squad. */
        private val snapshots: HashMap<java.util.UUID, TacticalSnapshot>,
        private val areaOccupied: HashMap<java.util.UUID, Boolean>,
        private val attacks: HashMap<java.util.UUID, AttackProgress>,
        /** Shooters recorded per squad, drained when read. */
        private val shooters: HashMap<java.util.UUID, Set<java.util.UUID>>,
        private val sectorsHeld: HashMap<java.util.UUID, Boolean>,
        private val arcing: HashSet<java.util.UUID>,
        private val manoeuvres: HashMap<java.util.UUID, Set<java.util.UUID>>,
        private val boundTraces: HashMap<java.util.UUID, Map<java.util.UUID, ClosingPost>>,
        private val strategies: HashMap<java.util.UUID, Pair<CombatStrategy, Long>>,
        private val assaultBegun: HashSet<java.util.UUID>,
    ) {
        /**
         * Assigns the attack roles of an operation's squads around the task objective, advancing
         * the operation's attack phase and bounding manoeuvring members toward closing posts.
         */
        private fun attackRoles(
            operation: java.util.UUID,
            task: AreaControlTask,
            squads: List<Squad>,
            now: Long,
            holding: Boolean,
        ): AttackRoles {
            // Progress is created on the first call for an operation and kept across calls, so
            // `now` here fixes its start time only once.
            val progress = attacks.getOrPut(operation) { AttackProgress(now) }
            val objective = native(task.objective)
            // Contacts not seen within the last 200 ticks are dropped. An enemy seen by several
            // squads counts once.
            val contacts = squads
                .flatMap { combatView(it.id)?.contacts ?: emptyList() }
                .filter { now - it.seenAt <= 200L }
                .distinctBy { it.id }
            val members = squads.flatMap { snapshots[it.id]?.members ?: emptyList() }
            // Threats use a 128-block radius. Shooters use 72 and near contacts use 48, so each
            // set is narrower than the one before.
            val threats = contacts.filter { it.position.distanceTo(objective) <= 128.0 }
            // Drain the squads' recorded shooters; only live ones near the objective count.
            val shooterIds = squads.flatMap { shooters.remove(it.id) ?: emptySet() }
            // Shooters that are dead or not loaded in this level are discarded. They were already
            // removed from the map, so they are gone for good.
            val firedOn = shooterIds.filterTo(HashSet()) { id ->
                val entity = level.getEntity(id) as? LivingEntity
                entity != null && entity.isAlive && entity.position().distanceTo(objective) <= 72.0
            }
            val nearContacts = contacts.filter { it.position.distanceTo(objective) <= 48.0 }
            val contactPoints = nearContacts.associate { it.id to point(it.position) }
            // The lookup only tests that the id still resolves to a living entity in this level.
            val defenders = progress.defenders(now, contactPoints, firedOn) { id ->
                level.getEntity(id) as? LivingEntity != null
            }
            // The phase is captured before `observe` so that a transition it causes can be logged
            // and traced.
            val before = progress.phase
            val contactsPresent = contacts.isNotEmpty()
            val incoming = squads.any { snapshots[it.id]?.incoming?.isNotEmpty() == true }
            val readyCount = members.count { it.ready }
            val areaHeld = areaOccupied[operation] == true
            val threatCount = threats.size
            // An operation with no entry counts as having its sectors open; only an explicit false
            // closes them.
            val sectorsOpen = sectorsHeld[operation] != false
            val supportIds = operations.operation(operation)?.support?.keys ?: emptySet<java.util.UUID>()
            val supportPreparing = supportIds.any(fireSupport.preparing)
            val inputs = progress.observe(now, contactsPresent, incoming, readyCount, defenders.size, areaHeld, threatCount, sectorsOpen, supportPreparing)
            // The operation is marked once it leaves DEPLOY, and this method never clears the
            // mark.
            if (progress.phase != AttackPhase.DEPLOY) assaultBegun.add(operation)
            if (progress.phase != before) {
                DebugFlags.log(LogGroup.ORDER,
                    "[htn] operation={} event=attack_phase from={} to={} inputs={}",
                    operation, before, progress.phase, inputs)
                DecisionTrace.group(operation, level.gameTime, "operation", "attack_phase",
                    "$before -> ${progress.phase}, $inputs")
            }
            // This is read before `roles` so the occupy log below fires only on the call where
            // occupying turns on.
            val occupying = progress.occupying
            // Bounding applies only when exactly one squad takes part.
            val squad = squads.singleOrNull()
            // Manoeuvring squads advance in bounds; holding squads are the setters.
            val boundSquad = squad?.takeIf {
                !holding && strategies[it.id]?.first in setOf(
                    CombatStrategy.ADVANCE, CombatStrategy.GAIN_HEIGHT, CombatStrategy.BOUND_OVERWATCH,
                )
            }
            // Members in `arcing` are left out of bounding.
            val bounders = boundSquad?.let { (manoeuvres[it.id] ?: emptySet()) - arcing } ?: emptySet()
            val squadOf = squads
                .flatMap { squad1 -> (snapshots[squad1.id]?.members ?: emptyList()).map { it.id to squad1.id } }
                .toMap()
            val attackers = members.map {
                AttackMember(it.id, point(it.position), it.ready, it.role == NpcClass.SHOTGUNNER, squadOf[it.id])
            }
            val known = (threats.map { point(it.position) } + defenders).distinct()
            val stalled = squads.filter { coverStalled(it.id, now) }
                .flatMapTo(HashSet()) { squad1 -> (snapshots[squad1.id]?.members ?: emptyList()).map { it.id } }
            // Members of stalled squads lose their cover assignments.
            val roles = progress.roles(now, task.objective, members.filter { it.ready }.map { it.id }, attackers, known).let { set ->
                set.copy(covers = set.covers.filterNot { (id, cover) -> id in stalled && cover.isNotEmpty() })
            }
            if (progress.occupying && !occupying) DebugFlags.log(LogGroup.ORDER,
                "[htn] operation={} event=assault_occupy ready={} defenders={} movers={}",
                operation, inputs.readyShooters, defenders.size, roles.assault.size)
            val bounds = progress.bounds(now, task.objective, bounders, attackers, known)
            // `put` returns the previous map, so the log fires only when the bounds change and are
            // not empty. Empty bounds are still stored.
            if (boundTraces.put(operation, bounds) != bounds && bounds.isNotEmpty()) {
                DebugFlags.log(LogGroup.ORDER,
                    "[htn] operation={} event=bound rangeToPost={}",
                    operation,
                    bounds.mapValues { (id, post) ->
                        val attacker = attackers.first { it.id == id }
                        "%.0f->%.0f".format(nearest(defenders, attacker.position), nearest(defenders, post.post))
                    })
            }
            // Empty bounds leave the roles' own bounds unchanged.
            return if (bounds.isEmpty()) roles
            else roles.copy(bounds = bounds)
        }
    }
}

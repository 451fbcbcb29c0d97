/*
 * Tracks shared operations by command id, maps each member squad to its operation, and holds
 * non-support squads waiting to join as pending reinforcements keyed by squad. command validates a
 * batch, then starts a new operation, adds a support squad straight to a matching active
 * operation, or records any other single squad as a pending reinforcement. arrive later admits
 * that squad only on a fresh, safe report from inside the entry area. detach, finish and forget
 * end membership, close operations and drop closed ones, in that order of severity.
 */
package com.ixrenex.squad.ai.coordination

import java.util.UUID

/** Stable authoritative operation identity plus shared objective and participant set. */
class OperationRegistry(
    private val allied: (String, String) -> Boolean,
    private val allowed: (SquadParticipant, TacticalOrder) -> Boolean,
    private val arrivalFreshness: Long = 10L,
) {
    /**
     * arrivalFreshness is the largest allowed age of an arrival report, in the same units as now
     * and observedAt.
     */
    init { require(arrivalFreshness >= 0L) }
    /**
     * Insertion order makes the join search pick the earliest created matching operation.
     */
    private val operations = linkedMapOf<UUID, OperationView>()
    /**
     * Squad id to operation id; entries go when the squad detaches or its operation finishes.
     */
    private val membership = hashMapOf<UUID, UUID>()
    /**
     * Keyed by squad id, so a squad has at most one pending reinforcement.
     */
    private val reinforcements = hashMapOf<UUID, PendingReinforcement>()

    fun command(batch: CommandBatch): OperationCommandResult {
        val squads = batch.participants
        // For example, ids [A, A] give one distinct id against two squads and are rejected.
        if (squads.isEmpty() || squads.map(SquadParticipant::id).distinct().size != squads.size) {
            return OperationCommandResult.Rejected("invalid_selection")
        }
        // Once an operation is forgotten, its id is accepted again.
        if (operations.containsKey(batch.id) || reinforcements.values.any { it.command == batch.id }) {
            return OperationCommandResult.Rejected("duplicate_command")
        }
        if (batch.objective.dimension.isBlank() || squads.any { it.dimension != batch.objective.dimension }) {
            return OperationCommandResult.Rejected("wrong_dimension")
        }
        if (squads.any { it.principal != batch.principal }) {
            return OperationCommandResult.Rejected("no_command_authority")
        }
        if (squads.any { !allowed(it, batch.order) }) {
            return OperationCommandResult.Rejected("unsupported_order")
        }
        // Every ordered pair is checked, including each squad with itself, so allied must accept a
        // faction paired with itself.
        if (squads.any { a -> squads.any { b -> !allied(a.faction, b.faction) } }) {
            return OperationCommandResult.Rejected("incompatible_factions")
        }
        // A single squad may join an existing active operation with the same principal, order and objective.
        val joining = operations.values.takeIf { squads.size == 1 }?.firstOrNull { operation ->
            operation.status == OperationStatus.ACTIVE && operation.principal == batch.principal &&
                operation.order == batch.order && operation.objective == batch.objective &&
                operation.members.values.all { allied(it.faction, squads.single().faction) }
        }
        // If a squad is the last member of the operation it would rejoin, detaching cancels that
        // operation, so the next line rechecks its status and a new operation starts instead.
        squads.forEach { detach(it.id) }
        if (joining != null && operations.getValue(joining.id).status == OperationStatus.ACTIVE) {
            val squad = squads.single()
            // Support squads join at once; other roles wait for arrive.
            if (squad.role == ParticipantRole.SUPPORT) {
                val current = operations.getValue(joining.id)
                val joined = current.copy(members = current.members + (squad.id to squad))
                operations[joined.id] = joined
                membership[squad.id] = joined.id
                return OperationCommandResult.Joined(joined)
            }
            // The command's issuedAt is kept so arrive can refuse reports observed before the
            // order.
            val pending = PendingReinforcement(squads.single(), batch.id, joining.id, batch.issuedAt)
            reinforcements[pending.participant.id] = pending
            return OperationCommandResult.Reinforcement(pending)
        }
        val operation = OperationView(
            id = batch.id,
            principal = batch.principal,
            order = batch.order,
            objective = batch.objective,
            issuedAt = batch.issuedAt,
            entry = batch.entry,
            members = squads.associateBy(SquadParticipant::id),
            status = OperationStatus.ACTIVE,
        )
        operations[operation.id] = operation
        squads.forEach { membership[it.id] = operation.id }
        return OperationCommandResult.Started(operation)
    }

    /**
     * With issuedAt 100, now 120 and freshness 10, a report observed at 105 fails (age 15), while
     * one observed at 112 passes.
     */
    fun arrive(report: ArrivalReport, now: Long): Boolean {
        val pending = reinforcements[report.squad] ?: return false
        val operation = operations[pending.operation] ?: return false
        if (report.operation != pending.operation || report.orderVersion != pending.participant.orderVersion ||
            operation.status != OperationStatus.ACTIVE ||
            pending.issuedAt > report.observedAt || report.observedAt > now || now - report.observedAt > arrivalFreshness ||
            !report.safe || !report.combatReady || !operation.entry.contains(report.position) ||
            !operation.members.values.all { allied(it.faction, pending.participant.faction) }
        ) return false
        // Alliance with the current members is checked again above because membership may have
        // changed since the command.
        operations[operation.id] = operation.copy(members = operation.members + (report.squad to pending.participant))
        membership[report.squad] = operation.id
        reinforcements.remove(report.squad)
        return true
    }

    fun operation(id: UUID): OperationView? = operations[id]
    fun operationOf(squad: UUID): OperationView? = membership[squad]?.let(operations::get)
    fun pending(squad: UUID): PendingReinforcement? = reinforcements[squad]
    fun reinforcing(operation: UUID): Set<UUID> = reinforcements.values.filter { it.operation == operation }.mapTo(HashSet()) { it.participant.id }
    fun committedTo(squad: UUID): OperationView? = operationOf(squad) ?: reinforcements[squad]?.operation?.let(operations::get)

    /**
     * Does nothing for a squad that is neither a member nor pending.
     */
    fun detach(squad: UUID) {
        reinforcements.remove(squad)
        val id = membership.remove(squad) ?: return
        val old = operations.getValue(id)
        val members = old.members - squad
        // The last member leaving cancels the operation and lets its pending reinforcements go.
        // Otherwise the status is kept.
        operations[id] = old.copy(members = members, status = if (members.isEmpty()) OperationStatus.CANCELLED else old.status)
        // The cancelled operation's pending reinforcements are released.
        if (members.isEmpty()) reinforcements.entries.removeIf { it.value.operation == id }
    }

    fun finish(id: UUID, status: OperationStatus) {
        require(status != OperationStatus.ACTIVE)
        val old = operations[id] ?: return
        // Finishing twice, or finishing an operation that is already cancelled, leaves the first
        // status in place.
        if (old.status != OperationStatus.ACTIVE) return
        operations[id] = old.copy(status = status)
        // The two-argument remove clears a squad's entry only while it still points to this
        // operation.
        old.members.keys.forEach { membership.remove(it, id) }
        reinforcements.entries.removeIf { it.value.operation == id }
    }

    fun forget(id: UUID): Boolean {
        val operation = operations[id] ?: return false
        // Active operations are never dropped; they must be finished first.
        if (operation.status == OperationStatus.ACTIVE) return false
        operations.remove(id)
        return true
    }
}

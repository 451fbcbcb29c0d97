package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID
import kotlin.math.hypot
import kotlin.math.max

/**
 * An attack's live state, carried tick to tick by its leader.
 *
 * The rules choose the phase; the commands are built here. This is the object
 * that holds both: [observe] advances the phase, and [roles] uses the phase to
 * divide the squad.
 */
class AttackProgress(now: Long) {
    var phase: AttackPhase = AttackPhase.DEPLOY
        private set
    var defenceMet: Boolean = false
        private set

    /** The tick the attack went in, or last fell back to deploy. */
    private var deployedAt: Long = now
    /** True once the attack has fallen back from a later phase to deploy. */
    private var aborted = false
    /** Members clearing, carried over from the last division of roles. */
    private var clearing: Set<UUID> = emptySet()
    /** Where each defender was last seen, kept up to [AttackProgress.IDENTIFIED_MEMORY_TICKS]. */
    private val knownDefenders = HashMap<UUID, Pair<Point3, Long>>()
    /** When each defender was last fired on. */
    private val shooters = HashMap<UUID, Long>()
    /** When fire last came in. */
    private var lastIncomingAt: Long? = null
    /** First enemy contact of this objective and the most recent one. */
    private var engagedSince: Long? = null
    private var lastContactAt: Long? = null
    /** Whether the position has fired on the squad this objective. */
    private var defenceFired = false
    /** Where each member started closing, for the assault's column. */
    private val closingOrigins = HashMap<UUID, Point3>()
    /** The same column, split into two bodies that trade off. */
    private val halfOf = HashMap<UUID, Int>()
    private var closingHalf: Int = 0
    private var turnSince: Long? = null
    /** When at least half the closing members first came within reach of the
     *  defenders. */
    private var closedInSince: Long? = null
    private var assaultSince: Long? = null
    /** What the rules said last tick — what [bounds] asks of the same moment. */
    private var lastInputs: AttackPhase.Inputs? = null
    /** Members currently bounding ahead, and where they are sent. A member that
     *  is ready but not here is held back. */
    private val boundPosts = HashMap<UUID, ClosingPost>()
    /** When each bound was issued, and when it was first reached — so a bound
     *  cannot park a member at one point forever. */
    private val boundIssued = HashMap<UUID, Long>()
    private val boundReached = HashMap<UUID, Long>()
    private var bounding = false

    /** Advance the attack for this tick and read the rules' verdict.
     *  Does not touch the combat memory — only the leader's tick reports there. */
    fun observe(
        now: Long,
        contactSeen: Boolean,
        incoming: Boolean,
        readyShooters: Int,
        enemiesAtObjective: Int,
        occupied: Boolean,
        threatsNearby: Int,
        sectorsHeld: Boolean = true,
        preparing: Boolean = false,
    ): AttackPhase.Inputs {
        if (contactSeen) {
            lastContactAt = now
            if (engagedSince == null) engagedSince = now
        }
        if (incoming) {
            lastIncomingAt = now
            defenceFired = true
        }
        // Peaks only ever rise over the life of this object, even across fail-backs.
        peakEnemies = max(peakEnemies, enemiesAtObjective)
        peakThreats = max(peakThreats, threatsNearby)
        // `defenceMet` is never cleared once set.
        if (threatsNearby > 0) defenceMet = true

        // Without incoming fire, count from the first contact, or from now.
        val since = lastIncomingAt ?: engagedSince ?: now
        // Measured from the most recent contact, not from the first.
        val ticksContact = lastContactAt?.let { now - it } ?: 0L
        val inputs = AttackPhase.Inputs(
            readyShooters = readyShooters,
            enemiesAtObjective = enemiesAtObjective,
            peakEnemiesAtObjective = peakEnemies,
            ticksSinceContact = ticksContact,
            ticksEngaged = engagedSince?.let { now - it } ?: 0L,
            ticksSinceIncoming = now - since,
            occupied = occupied,
            threatsNearby = threatsNearby,
            aborted = aborted,
            peakThreatsNearby = peakThreats,
            sectorsHeld = sectorsHeld,
            preparing = preparing,
            estimatedDefenders = identified,
            defenceFired = defenceFired,
        )
        val next = phase.next(inputs)
        // Going back to deploy from inside the attack is a fail-back: mark it and
        // restart the deploy clock.
        if (phase != AttackPhase.DEPLOY && next == AttackPhase.DEPLOY) {
            aborted = true
            deployedAt = now
        }
        phase = next
        // `bounds` and `closedIn` read this as the verdict for the same tick.
        lastInputs = inputs
        return inputs
    }

    /**
     * Divide the squad for the current phase.
     */
    fun roles(
        now: Long,
        objective: Point3,
        movers: List<UUID>,
        members: List<AttackMember>,
        threats: List<Point3>,
    ): AttackRoles {
        // Outside the assault the plain roles apply and the assault state is reset.
        if (phase != AttackPhase.ASSAULT) {
            // Leaving the assault wipes the column, halves, timers and `occupying`, so a later
            // assault starts fresh.
            closingOrigins.clear()
            halfOf.clear()
            turnSince = null
            closedInSince = null
            assaultSince = null
            occupying = false
            val plain = OperationTactics.roles(phase, objective, movers, members, threats, clearing)
            // Clearing members carry into the next division of roles.
            clearing = plain.clearing.keys
            return plain
        }

        // Contacts on the objective are its defenders.
        val onObjective = threats.filter { OperationTactics.atObjective(it, objective) }

        // Once closed in, the contacts on the objective are left out of the
        // threats the roles work around.
        if (!occupying) occupying = closedIn(now, movers, members, onObjective)
        // Only the threats the roles work around drop the defenders; the full `threats` list is
        // still passed on.
        val forward = if (occupying) threats.filterNot { OperationTactics.atObjective(it, objective) } else threats
        val c = covering(now, movers, members, onObjective)
        val roles = OperationTactics.roles(
            phase, objective, movers, members, forward, clearing, closingOrigins, threats,
        )
        clearing = roles.clearing.keys

        if (roles.closing.isEmpty()) return roles
        // The holding body stays with the cover; only the other half closes.
        val closing = roles.closing - c.holding
        return roles.copy(closing = closing, covers = c.covers, holding = c.holding)
    }

    /** The holding body and who covers whom. */
    private data class AssaultCover(
        val holding: Set<UUID>,
        val covers: Map<UUID, Set<UUID>>,
    )

    private fun covering(
        now: Long,
        movers: List<UUID>,
        members: List<AttackMember>,
        defenders: List<Point3>,
    ): AssaultCover {
        val byId = members.associateBy { it.id }
        // Movers within cover range of a defender.
        val near = movers.filter { id ->
            byId[id]?.let { m ->
                defenders.isNotEmpty() && defenders.minOf { distance(it, m.position) } <= COVER_RANGE
            } ?: false
        }
        halve(near, byId)

        // The half of the near members whose turn it is to close.
        fun closing(): List<UUID> = near.filter { halfOf[it] == closingHalf }

        // Members out of cover range keep their first closing origin.
        for (id in movers.filterNot { it in near }) byId[id]?.let { closingOrigins.putIfAbsent(id, it.position) }

        // The halves swap once the closing half has arrived, or after 600 ticks.
        val turned = turnSince
        /**
         * The turn is kept only if it has started, the closing half has not all arrived, and it is
         * under 600 ticks old. On the first call `turnSince` is null, so the clock starts without
         * a swap. An empty closing half counts as all arrived and swaps straight away.
         */
        val keep = turned != null &&
            !closing().all { id -> arrived(byId[id], defenders) } &&
            now - turned < 600L
        if (!keep) {
            if (turned != null) closingHalf = 1 - closingHalf
            turnSince = now
            // The newly closing half measures its post from where it stands now, not from an
            // earlier turn.
            for (id in closing()) byId[id]?.let { closingOrigins[id] = it.position }
        }

        val holding = near.filter { halfOf[it] != closingHalf }.toHashSet()
        val covers = closing().mapNotNull { id ->
            val mine = byId[id]?.squad
            // Only a holder from the same squad can cover a closer. A closer with none is left out
            // of `covers`.
            val witnesses = holding.filter { byId[it]?.squad == mine }.toHashSet()
            if (witnesses.isNotEmpty()) id to witnesses else null
        }.toMap()
        /**
         * Movers out of cover range appear with an empty set of covers.
         */
        return AssaultCover(holding, covers + movers.filterNot { it in near }.associateWith { emptySet() })
    }

    /**
     * Split the near members into the two bodies of the bounding column. Decided
     * once and kept, balancing each squad between the halves.
     */
    private fun halve(near: List<UUID>, byId: Map<UUID, AttackMember>) {
        // Members out of cover range lose their half, so on return they are placed again as
        // newcomers.
        halfOf.keys.retainAll(near.toSet())
        // UUIDs are visited in string order so the split does not depend on list order. Each
        // newcomer joins the half holding fewer of its own squad, with ties going to 0. For
        // example, a squad with one member in each half sends its next member to 0.
        for (id in near.sortedBy { it.toString() }.filterNot { halfOf.containsKey(it) }) {
            val mine = byId[id]?.squad
            val inside = near.filter { byId[it]?.squad == mine && halfOf.containsKey(it) }
            val low = inside.count { halfOf[it] == 0 }
            val high = inside.count { halfOf[it] == 1 }
            halfOf[id] = if (low <= high) 0 else 1
        }
    }

    private fun arrived(member: AttackMember?, defenders: List<Point3>): Boolean {
        // A member with no `AttackMember` entry counts as arrived, so it never holds up a swap.
        member ?: return true
        // Without an origin there is no post to reach, so the member has not arrived.
        val origin = closingOrigins[member.id] ?: return false
        val post = OperationTactics.closingPost(origin, defenders, assaultStandoff(member.closeQuarters)).post
        return distance(member.position, post) <= CLOSED_IN_REACH
    }

    /**
     * Has the position been closed in? Two ways, and only with at least twice as
     * many ready shooters as enemies at the objective: close contact held long
     * enough, or an assault that has run too long.
     */
    private fun closedIn(now: Long, movers: List<UUID>, members: List<AttackMember>, defenders: List<Point3>): Boolean {
        val near = members.filter { it.id in movers }
        val inReach = near.count { m ->
            defenders.isNotEmpty() &&
                defenders.minOf { distance(it, m.position) } <= assaultStandoff(m.closeQuarters) + CLOSED_IN_REACH
        }
        // Set once, on the first tick at least half are in reach, and not cleared until the
        // assault ends. With 3 of 5 in reach, 6 >= 5 qualifies.
        if (near.isNotEmpty() && inReach * 2 >= near.size && closedInSince == null) closedInSince = now
        // The assault clock starts on the first call here, which runs only while `occupying` is
        // false.
        val since = assaultSince ?: now.also { assaultSince = it }

        val heldLongEnough = closedInSince?.let { now - it >= CLOSED_IN_TICKS } ?: false
        val stalemate = now - since >= ASSAULT_LIMIT_TICKS
        // Go in only with at least twice the ready shooters as enemies at the objective.
        val superiority = lastInputs?.let { it.readyShooters >= AttackPhase.ASSAULT_RATIO * it.enemiesAtObjective } ?: false
        return (heldLongEnough || stalemate) && superiority
    }

    /**
     * Decide this tick's bound posts for the ready [bounders] while the squad is
     * still deploying. Outside deploy all bounds are dropped.
     */
    fun bounds(
        now: Long,
        objective: Point3,
        bounders: Set<UUID>,
        members: List<AttackMember>,
        threats: List<Point3>,
    ): Map<UUID, ClosingPost> {
        val inputs = lastInputs
        if (phase != AttackPhase.DEPLOY) {
            bounding = false
            boundPosts.clear()
            boundIssued.clear()
            boundReached.clear()
            return emptyMap()
        }

        // Once bounding starts it stays on for the rest of the deploy.
        if (!bounding) {
            // Both clocks must reach 400 ticks. A fail-back resets `deployedAt`, so bounding waits
            // another 400 ticks after it.
            bounding = inputs != null &&
                inputs.ticksEngaged >= 400L &&
                now - deployedAt >= 400L &&
                inputs.sectorsHeld
        }
        // Members no longer bounding free their post.
        boundPosts.keys.retainAll(bounders)
        boundIssued.keys.retainAll(bounders)
        boundReached.keys.retainAll(bounders)
        if (!bounding) return emptyMap()

        // Only ready members bound.
        val freed = members.filter { it.ready && it.id in bounders }

        val onObjective = threats.filter { OperationTactics.atObjective(it, objective) }
        // With no defenders on the objective, keep the posts already given.
        if (onObjective.isNotEmpty()) {
            for (m in freed) bound(now, m, onObjective)
        }
        // Only members holding a post are returned.
        return freed.mapNotNull { m -> boundPosts[m.id]?.let { m.id to it } }.toMap()
    }

    private fun bound(now: Long, m: AttackMember, defenders: List<Point3>) {
        boundPosts[m.id]?.let { post ->
            if (distance(m.position, post.post) <= OperationTactics.MOVE_ARRIVAL) boundReached.putIfAbsent(m.id, now)
            val reached = boundReached[m.id]
            // Rested long enough at the post, or the post took too long to reach.
            val rested = reached != null && now - reached >= BOUND_PAUSE_TICKS
            // `boundIssued` always has an entry when `boundPosts` does: both are written together
            // below and pruned to the same set.
            val stuck = m.id !in boundReached && now - boundIssued.getValue(m.id) >= BOUND_LIMIT_TICKS
            if (!rested && !stuck) return
        }
        // A new post restarts the issue clock and forgets the earlier arrival.
        boundPosts[m.id] = OperationTactics.boundPost(m.position, defenders, BOUND_DISTANCE)
        boundIssued[m.id] = now
        boundReached.remove(m.id)
    }

    /** Horizontal distance, ignoring height. */
    private fun distance(a: Point3, b: Point3): Double = hypot(a.x - b.x, a.z - b.z)

    /** Whether the assault has closed in on the position. */
    var occupying: Boolean = false
        private set

    private var peakEnemies: Int = 0
    private var peakThreats: Int = 0
    /** Members that currently hold a bound post. */
    val bounders: Set<UUID> get() = boundPosts.keys.toSet()

    /**
     * Record the defenders seen and fired on this tick, forget the dead and the
     * long unseen, and return the positions seen within [DEFENDER_MEMORY_TICKS].
     */
    fun defenders(
        now: Long,
        seen: Map<UUID, Point3>,
        firedOn: Set<UUID> = emptySet(),
        alive: (UUID) -> Boolean,
    ): List<Point3> {
        // Recording comes before pruning, so a defender seen this tick but no longer alive is
        // still dropped.
        for ((uuid, point) in seen) knownDefenders[uuid] = point to now
        // A defender being fired on counts as identified too.
        for (uuid in firedOn) shooters[uuid] = now
        // Entries are kept for `IDENTIFIED_MEMORY_TICKS` (3600) but reported only within
        // `DEFENDER_MEMORY_TICKS` (600). A defender unseen for 1000 ticks still counts toward
        // `identified` but gives no position.
        knownDefenders.entries.removeIf { !alive(it.key) || now - it.value.second > IDENTIFIED_MEMORY_TICKS }
        shooters.entries.removeIf { !alive(it.key) || now - it.value > IDENTIFIED_MEMORY_TICKS }
        return knownDefenders.values.filter { now - it.second <= DEFENDER_MEMORY_TICKS }.map { it.first }
    }

    /** Defenders seen or fired on, still remembered. */
    val identified: Int get() = (knownDefenders.keys + shooters.keys).size

    /**
     * In ticks: defender report 600, identified memory 3600, assault limit 1200, bound pause 200,
     * bound limit 600.
     */
    companion object {
        /** How long a defender can be out of sight and still be reported. */
        const val DEFENDER_MEMORY_TICKS = 30L * 20
        /** How long a seen or fired-on defender is kept at all. */
        const val IDENTIFIED_MEMORY_TICKS = 3L * 60 * 20
        /** How long at least half the closing members must have been within
         *  reach before the position counts as closed in. */
        const val CLOSED_IN_TICKS = 400L
        /** How close counts as having reached a post or the standoff. */
        const val CLOSED_IN_REACH = 6.0
        /** How long the assault may run before it counts as closed in regardless. */
        const val ASSAULT_LIMIT_TICKS = 60L * 20
        /** How near a defender a mover must be to join the trading halves. */
        const val COVER_RANGE = 64.0
        /** How far forward each bound goes. */
        const val BOUND_DISTANCE = 30.0
        /** How long a member rests at a bound's end before moving again. */
        const val BOUND_PAUSE_TICKS = 10L * 20
        /** How long a bound may take before it is abandoned as unreachable. */
        const val BOUND_LIMIT_TICKS = 30L * 20
    }
}

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/** Standoff distance for an assault; shorter in close quarters. */
fun assaultStandoff(closeQuarters: Boolean): Double = if (closeQuarters) OperationTactics.CLOSE_QUARTERS_STANDOFF else OperationTactics.ASSAULT_STANDOFF

/**
 * Decides how an operation's members split between *taking* the objective and
 * *clearing* it, and where each of them stands while doing so.
 *
 * Pure and deterministically ordered, so a plan is reproducible and a test
 * drives the whole of it without a server, a world or a single entity.
 */
object OperationTactics {

    /** The most members a clearing detachment takes. */
    const val MAX_CLEARING_TEAM = 4

    /** Distance at which a move counts as arrived. */
    const val MOVE_ARRIVAL = 8.0

    /** How far the formed assault line keeps from a threat. */
    const val ASSAULT_STANDOFF = 24.0

    /** The same line for a close-quarters member. */
    const val CLOSE_QUARTERS_STANDOFF = 16.0

    /** How many push-out passes [keepStandoff] makes. */
    private const val STANDOFF_PASSES = 4

    /** Below this a slot counts as sitting on top of the threat. */
    private const val SAME_SPOT = 0.01

    /** A follower within [FOLLOW_KEEP] of the leader holds; beyond
     *  [FOLLOW_CATCH_UP] it always moves. */
    const val FOLLOW_KEEP = 18.0
    const val FOLLOW_CATCH_UP = 32.0

    /** Ticks one half of a bounding follow spends on each bound. */
    const val BOUND_TICKS = 100L

    /**
     * Roles for [movers] in [phase]. DEPLOY assigns nothing. An ASSAULT with
     * defenders at the objective closes every mover on them. Otherwise a
     * CLEAR phase picks a detachment for the threats (preferring
     * [previousClearing] for stability), and the remaining movers form rings
     * around the objective.
     */
    fun roles(
        phase: AttackPhase,
        objective: Point3,
        movers: List<UUID>,
        members: List<AttackMember>,
        threats: List<Point3>,
        previousClearing: Set<UUID>,
        origins: Map<UUID, Point3> = emptyMap(),
        /** The points the assault slots keep their standoff from. */
        standoffFrom: List<Point3> = threats,
    ): AttackRoles {
        if (phase == AttackPhase.DEPLOY) return AttackRoles.NONE
        val byId = members.associateBy { it.id }
        // Defenders are threats within 48 blocks of the objective, measured horizontally.
        val defenders = threats.filter { atObjective(it, objective) }

        // An ASSAULT with no defenders falls through to rings, with no clearing.
        if (phase == AttackPhase.ASSAULT && defenders.isNotEmpty()) {
            return AttackRoles(
                closing = movers.mapNotNull { id ->
                    val member = byId[id] ?: return@mapNotNull null
                    // Without an origin the member closes from his current position.
                    val pose = origins[id] ?: member.position
                    // Each closes from where he started, by his own standoff.
                    id to closingPost(pose, defenders, assaultStandoff(member.closeQuarters))
                }.toMap(),
            )
        }

        val clearing: Map<UUID, Point3> = when {
            phase != AttackPhase.CLEAR || threats.isEmpty() -> emptyMap()
            else -> {
                val ready = members.filter { it.ready }
                // The team is a quarter of the ready members, at least 2 and at most
                // MAX_CLEARING_TEAM, but never more than are ready. 10 ready gives 2, 20 gives 4,
                // 1 gives 1 and 0 gives none. It draws on every ready member, not only on movers.
                val teamSize = (ready.size / 4).coerceIn(2, MAX_CLEARING_TEAM).coerceAtMost(ready.size)
                // Prefer members that cleared last pass, then those nearest a threat.
                ready.sortedWith(
                    compareBy<AttackMember> { it.id !in previousClearing }
                        .thenBy { member -> threats.minOf { distance(it, member.position) } },
                ).take(teamSize).associate { it.id to threats.minBy { threat -> distance(threat, it.position) } }
            }
        }

        // Sorting by id string gives each mover the same slot whatever order movers arrives in.
        val assault = movers.filter { it !in clearing }.sortedBy { it.toString() }
            .withIndex().associate { (i, id) ->
                // Eight slots per ring, each ring four blocks further out and
                // turned half a step against the one inside it.
                val ring = i / 8
                val slot = 4.0 + ring * 4.0
                // Using i rather than i % 8 is harmless because cos and sin repeat every 2π. For i
                // = 9 the ring is 1, the radius 8 and the angle 9π/4 + π/8, which lands between
                // the inner slots at π/4 and π/2.
                val angle = i * Math.PI / 4 + ring * Math.PI / 8
                val post = Point3(
                    objective.x + cos(angle) * slot,
                    objective.y,
                    objective.z + sin(angle) * slot,
                )
                // Each slot is pushed back from [standoffFrom] by the member's
                // own standoff.
                val closeQuarters = byId[id]?.closeQuarters ?: false
                // standoffFrom defaults to every threat, not only defenders.
                id to keepStandoff(post, standoffFrom, assaultStandoff(closeQuarters))
            }

        return AttackRoles(assault, clearing)
    }

    /** Pushes [slot] out until no threat is nearer than [standoff], giving up
     *  after a few passes. */
    fun keepStandoff(slot: Point3, threats: List<Point3>, standoff: Double = ASSAULT_STANDOFF): Point3 {
        var point = slot
        repeat(STANDOFF_PASSES) {
            // Each pass handles only the nearest threat inside standoff. After the last pass the
            // slot can still sit inside another threat's standoff.
            val near = threats.filter { distance(it, point) < standoff }.minByOrNull { distance(it, point) }
                ?: return point
            // A slot exactly on the threat has no direction to be pushed
            // along; any way out is out, so push east.
            point = if (distance(near, point) < SAME_SPOT) {
                Point3(near.x + standoff, point.y, near.z)
            } else short(near, point, standoff).copy(y = point.y)
        }
        return point
    }

    /**
     * Rewrites the mission's engaged intents (MOVE, FIRE and REAR_GUARD) by
     * [roles]; every other intent is left as it is.
     */
    fun apply(mission: SquadMission, roles: AttackRoles): SquadMission {
        // An empty roles value returns the same mission object unchanged.
        if (roles == AttackRoles.NONE) return mission
        // Only members already moving or fighting are re-tasked.
        val engaged = setOf(CombatDuty.MOVE, CombatDuty.FIRE, CombatDuty.REAR_GUARD)
        return mission.copy(
            teams = mission.teams.map { team ->
                team.copy(
                    members = team.members.map { intent ->
                        val clear = roles.clearing[intent.actor.id]
                        val slot = roles.assault[intent.actor.id]
                        val post = roles.closing[intent.actor.id]
                        val cover = roles.covers[intent.actor.id]
                        // Order matters: clearing beats an assault slot, which beats a closing
                        // post. A cover is used only alongside a post.
                        when {
                            intent.duty !in engaged -> intent
                            // This closes with the default ASSAULT_STANDOFF whatever the member's
                            // closeQuarters.
                            clear != null -> intent.copy(
                                duty = CombatDuty.FIRE,
                                // Fight from a post closed in from where the
                                // member started.
                                anchor = closingPost(intent.origin, listOf(clear)).post,
                                focus = clear,
                                hold = false,
                            )
                            slot != null -> intent.copy(
                                duty = CombatDuty.MOVE, anchor = slot,
                                hold = false,
                            )
                            post != null && cover != null -> intent.copy(
                                duty = CombatDuty.FIRE, anchor = post.post,
                                focus = post.enemy, coveredBy = cover,
                                hold = false,
                            )
                            // Without a cover the member holds the post.
                            post != null -> intent.copy(
                                duty = CombatDuty.FIRE, anchor = post.post, focus = post.enemy,
                                hold = true,
                            )
                            // Held members fire from where they started.
                            roles.holding.contains(intent.actor.id) -> intent.copy(
                                duty = CombatDuty.FIRE,
                                anchor = intent.origin,
                            )
                            else -> intent
                        }
                    },
                )
            },
        )
    }

    /** The duty [MemberDuties] rules for [inputs] at the given fire reach and
     *  approach offset. */
    fun duty(
        inputs: DutyInputs,
        fireReach: Double,
        approachOffset: Double,
    ): DutyChoice = MemberDuties.choose(inputs, fireReach, approachOffset).ruled.choice

    /**
     * Whether a follower in bounding half [half] moves at tick [now], given
     * its distance [toLeader] to the leader. Derived from the tick alone, so
     * followers agree on which half is moving without talking.
     */
    fun followBound(half: Int, now: Long, toLeader: Double): Boolean {
        // Falling far back catches up whichever half it is.
        if (toLeader > FOLLOW_CATCH_UP) return true
        // Close enough to the leader: hold formation.
        if (toLeader <= FOLLOW_KEEP) return false
        // Ticks 0 to 99 move even halves and ticks 100 to 199 move odd halves, and so on. This
        // only decides followers between FOLLOW_KEEP and FOLLOW_CATCH_UP.
        return (now / BOUND_TICKS) % 2 == (half % 2).toLong()
    }

    /**
     * A post towards the nearest defender: [nearest] or half the range from
     * him, whichever is further, and never left where the body already stands.
     */
    fun boundPost(from: Point3, defenders: List<Point3>, nearest: Double): ClosingPost {
        // minBy throws on an empty list, so defenders must hold at least one point.
        val enemy = defenders.minBy { distance(it, from) }
        // There is no in-range check here, so a body nearer than nearest gets a post further back.
        // With a range of 10 and nearest 24, the post is 24 from the enemy.
        val stand = max(nearest, distance(enemy, from) / 2.0)
        val post = short(enemy, from, stand)
        // short keeps the enemy's height, so the post takes the body's y.
        return ClosingPost(post = post.copy(y = from.y), enemy = enemy)
    }

    /**
     * A spot to shoot the nearest defender from, and that defender: where the
     * body stands if it is already within [nearest], otherwise closed in to
     * [nearest] or half the range, whichever is further.
     */
    fun closingPost(from: Point3, defenders: List<Point3>, nearest: Double = ASSAULT_STANDOFF): ClosingPost {
        // minBy throws on an empty list, so defenders must hold at least one point.
        val enemy = defenders.minBy { distance(it, from) }
        val range = distance(enemy, from)
        // Already inside engagement range: the post is where you stand.
        if (range <= nearest) return ClosingPost(post = from, enemy = enemy)
        // Never closer than the standoff, and close at least half the range.
        val stand = max(nearest, range / 2.0)
        val post = short(enemy, from, stand)
        // short keeps the enemy's height, so the post takes the body's y.
        return ClosingPost(post = post.copy(y = from.y), enemy = enemy)
    }

    /** The point [offset] blocks from [post], along the line towards [from]. */
    private fun short(post: Point3, from: Point3, offset: Double): Point3 {
        val vx = from.x - post.x
        val vz = from.z - post.z
        val len = hypot(vx, vz)
        // When the points coincide there is no direction, so the result is post itself.
        if (len < 0.0001) return post
        return Point3(post.x + vx / len * offset, post.y, post.z + vz / len * offset)
    }

    /** Within this range of the objective, the threat is *at* it. */
    fun atObjective(threat: Point3, objective: Point3): Boolean =
        distance(threat, objective) <= AttackPhase.OBJECTIVE_RADIUS

    /**
     * Only x and z count, and height is ignored.
     */
    internal fun distance(a: Point3, b: Point3): Double =
        hypot(a.x - b.x, a.z - b.z)
}

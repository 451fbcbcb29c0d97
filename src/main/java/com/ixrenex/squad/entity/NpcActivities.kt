package com.ixrenex.squad.entity

import java.util.Collections
import java.util.EnumMap
import java.util.IdentityHashMap

/**
 * Tracks which activities a bot has claimed, by which owners, and until which tick. Each claim runs
 * until its last owner releases it or until the deadline the claimant set. Where several claims hold
 * the same [Cap], the one declared last in [NpcActivity] is the holder. Activities that exclude each
 * other are listed in [EXCLUSIVE]; a claim reports the excluded ones still in effect.
 */
class NpcActivities(private val report: (String) -> Unit = {}) {

    /** One claim window per activity: the owners holding it and the tick it lapses at. */
    private class Hold(val owners: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>()), var until: Int = Int.MAX_VALUE)

    private val holds = EnumMap<NpcActivity, Hold>(NpcActivity::class.java)

    /**
     * Claims [kind] for [owner] until [now] + [lifetime] ticks, or until released when [lifetime]
     * is null. Owners are compared by identity. Re-claiming always resets the deadline, which is
     * shared by all owners of [kind].
     *
     * A new owner is reported along with the resulting feet holder, and the activity it preempted
     * if [kind] took the feet over.
     *
     * Returns the activities that exclude [kind] and are still in effect.
     */
    fun claim(kind: NpcActivity, owner: Any, now: Int, lifetime: Int? = null): Set<NpcActivity> {
        /**
         * Taken before the claim is added, so the report can tell whether this claim took the feet
         * from another activity.
         */
        val heldBefore = holder(Cap.FEET, now)
        val hold = holds.getOrPut(kind) { Hold() }
        val fresh = owner !in hold.owners
        hold.owners += owner
        /**
         * The deadline is one per activity, so a timed claim by one owner also cuts short an
         * open-ended claim held by others; with now 100 and lifetime 40 the claim is live through
         * tick 139.
         */
        hold.until = if (lifetime == null) Int.MAX_VALUE else now + lifetime
        if (fresh) {
            val heldAfter = holder(Cap.FEET, now)
            val preempted = if (heldBefore != null && heldAfter == kind && heldBefore != kind) " preempted=$heldBefore" else ""
            report("claimed $kind holder=$heldAfter$preempted")
        }
        /**
         * The claim stands even when excluded activities are live; the caller decides what to do
         * with them.
         */
        return excluding(kind).filterTo(HashSet()) { has(it, now) }
    }

    /** Claims [kind] only if no owner other than [owner] holds it. */
    fun claimAlone(kind: NpcActivity, owner: Any, now: Int): Boolean {
        // Ignores deadlines, so another owner's lapsed claim still blocks until it is released.
        if (!freeFor(kind, owner)) return false
        claim(kind, owner, now)
        return true
    }

    /** Ends [owner]'s ownership of [kind]; the window itself closes once its last owner lets go. */
    fun release(kind: NpcActivity, owner: Any, now: Int) {
        val hold = holds[kind] ?: return
        // Releasing for an owner that holds nothing is a no-op and reports nothing.
        if (!hold.owners.remove(owner)) return
        if (hold.owners.isEmpty()) holds.remove(kind)
        // Reports the new feet holder, and marks it resumed when it ranks below the released activity
        val heldAfter = holder(Cap.FEET, now)
        // The comparison uses declaration order.
        report("released $kind holder=$heldAfter${if (heldAfter != null && heldAfter < kind) " resumed=$heldAfter" else ""}")
    }

    /** Is [kind] in effect — claimed, not yet lapsed, and owned by someone matching [owner]. */
    fun has(kind: NpcActivity, now: Int, owner: (Any) -> Boolean = { true }): Boolean {
        val hold = holds[kind] ?: return false
        // A claim lapses on its deadline tick itself, not after it.
        return hold.until > now && hold.owners.any(owner)
    }

    /** Is [kind] unclaimed, or claimed by [owner] alone? The deadline is not checked. */
    fun freeFor(kind: NpcActivity, owner: Any): Boolean =
        (holds[kind]?.owners ?: emptySet<Any>()).all { it === owner }

    /** The activity currently holding [cap], if any — the one declared last among the live claims,
     * so a drone bot reads DRONE rather than ANTI_DRONE. */
    fun holder(cap: Cap, now: Int): NpcActivity? =
        holds.entries.filter { (activity, hold) -> hold.until > now && cap in activity.holds }
            .maxByOrNull { (activity, _) -> activity.ordinal }?.key

    /** Is [cap] free now? */
    fun may(cap: Cap, now: Int): Boolean = holder(cap, now) == null

    /** Is [kind] entitled to use [cap]? Without [own], only if the current holder does not rank
     * above [kind]. With [own], a live higher-ranked claim on [cap] blocks only when some of its
     * owners don't match [own]. */
    fun mayFor(kind: NpcActivity, cap: Cap, now: Int, own: ((Any) -> Boolean)? = null): Boolean {
        // No holder gives -1, so any kind passes; an equal rank also passes.
        if (own == null) return (holder(cap, now)?.ordinal ?: -1) <= kind.ordinal
        // Lapsed claims and claims ranked at or below kind never block.
        return holds.none { (activity, hold) ->
            hold.until > now && cap in activity.holds && activity.ordinal > kind.ordinal &&
                !hold.owners.all(own)
        }
    }

    /** Is any of [ROLE_ACTIVITIES] in effect? */
    fun ownsHandsAndFeet(now: Int): Boolean = ROLE_ACTIVITIES.any { has(it, now) }

    /** Is the mortar being moved — carried or on an errand? */
    fun movingMortar(now: Int): Boolean = MORTAR_MOVE_ACTIVITIES.any { has(it, now) }

    companion object {
        val ROLE_ACTIVITIES = setOf(NpcActivity.VEHICLE, NpcActivity.DRONE, NpcActivity.MORTAR_CREW, NpcActivity.ANTI_DRONE)
        val MORTAR_MOVE_ACTIVITIES = setOf(NpcActivity.CARRYING_MORTAR, NpcActivity.MORTAR_ERRAND)

        /** Pairs of activities that exclude each other; [excluding] reads each pair from both ends. */
        private val EXCLUSIVE = listOf(
            NpcActivity.DRONE to NpcActivity.MORTAR_CREW,
            NpcActivity.DRONE to NpcActivity.VEHICLE,
            NpcActivity.MORTAR_CREW to NpcActivity.VEHICLE,
            NpcActivity.DUG_IN to NpcActivity.VEHICLE,
        )

        /** The activities that exclude [kind]. */
        fun excluding(kind: NpcActivity): Set<NpcActivity> =
            EXCLUSIVE.mapNotNullTo(HashSet()) { (arriving, incumbent) ->
                when (kind) {
                    // Each pair counts both ways, so excluding(VEHICLE) gives DRONE, MORTAR_CREW
                    // and DUG_IN.
                    arriving -> incumbent
                    incumbent -> arriving
                    else -> null
                }
            }
    }
}

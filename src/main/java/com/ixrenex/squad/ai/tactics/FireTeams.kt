package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.npc.NpcClass
import java.util.UUID
import kotlin.math.ceil

/**
 * Splits the dismounted element into a few fire teams.
 *
 * Team membership is kept between calls. Men without a team are placed where their weapon kind
 * is least represented, then into the smallest team, then into the team standing closest to them.
 */
class FireTeams {

    data class Man(val id: UUID, val role: NpcClass, val origin: Point3)

    private class Team(val id: AgentId, val members: LinkedHashSet<UUID> = LinkedHashSet())

    private val teams = ArrayList<Team>()
    private var serial = 0L

    /**
     * @param steady when true, the number of teams is adjusted to the current size and team sizes
     *   are rebalanced afterwards; when false, new men are only placed into the existing teams
     *   (teams are created only if there are none yet).
     */
    fun assign(
        squad: UUID,
        men: List<Man>,
        roster: Set<UUID>,
        steady: Boolean,
    ): Map<AgentId, List<UUID>> {
        require(men.map(Man::id).distinct().size == men.size)
        val byId = men.associateBy(Man::id)

        // Members in roster but absent from men keep their seat; they count toward sizes but are
        // left out of the result.
        teams.forEach { it.members.retainAll(roster + byId.keys) }
        teams.removeIf { it.members.isEmpty() }

        val movingSize = (teams.flatMap { it.members }.toSet() + byId.keys).size
        val target = target(movingSize)
        if (teams.isEmpty() || steady) {
            while (teams.size < target) {
                // The serial never repeats within this instance, so a removed team's id is not
                // handed out again.
                teams.add(Team(AgentId(AgentLevel.TEAM, UUID.nameUUIDFromBytes("$squad:team:${serial++}".toByteArray()))))
            }
            while (teams.size > target) {
                // Members of a dropped team lose their seat and, if present, are placed again
                // below.
                teams.remove(teams.minBy { it.members.size })
            }
        }

        val assigned = teams.flatMapTo(HashSet()) { it.members }
        // Machine gunners are placed first, then grenadiers and shotgunners, snipers, and everyone
        // else; id text breaks ties so results repeat.
        men.filter { it.id !in assigned }
            .sortedWith(compareBy({ rank(it.role) }, { it.id.toString() }))
            .forEach { place(it, byId) }

        if (steady) rebalance(byId)

        return teams.associate { team ->
            team.id to team.members.filter(byId::containsKey)
        }.filterValues { it.isNotEmpty() }
    }

    private fun place(man: Man, byId: Map<UUID, Man>) {
        val kind = kind(man.role)
        if (man.role == NpcClass.SNIPER) {
            // Snipers always join the first team.
            teams.first().members.add(man.id)
            return
        }
        val team = teams.minWith(
            compareBy<Team> { team ->
                if (kind == null) 0
                else team.members.count { id -> byId[id]?.let { member -> Companion.kind(member.role) } == kind }
            }
                .thenBy { it.members.size }
                .thenBy { distance(it, man, byId) }
        )
        team.members.add(man.id)
    }

    private fun rebalance(byId: Map<UUID, Man>) {
        // Moves one man at a time from the largest team to the smallest until their sizes differ
        // by less than DRIFT. Riflemen go before support weapons; snipers are never moved.
        while (teams.size > 1) {
            val largest = teams.maxBy { it.members.size }
            val smallest = teams.minBy { it.members.size }
            // Stops once sizes differ by at most one, so sizes 5 and 2 end as 4 and 3.
            if (largest.members.size - smallest.members.size < DRIFT) return

            // Absent men and snipers stay put; if the largest team holds no one else, rebalancing
            // ends.
            val moved = largest.members
                .filter { id -> byId[id]?.let { it.role != NpcClass.SNIPER } == true }
                .maxWithOrNull(
                    compareBy<UUID> { rank(byId.getValue(it).role) }
                        .thenBy { it.toString() }
                ) ?: return
            largest.members.remove(moved)
            smallest.members.add(moved)
        }
    }

    private fun distance(team: Team, man: Man, byId: Map<UUID, Man>): Double {
        val survivors = team.members.mapNotNull(byId::get)
        // A team with no present members scores 0, so it wins the distance tiebreak.
        if (survivors.isEmpty()) return 0.0
        // Mean squared horizontal distance: squares of 4 and 16 give 10.
        return survivors.sumOf { it.origin.horizontalDistanceSquared(man.origin) } / survivors.size
    }

    companion object {
        const val SIZE = 6
        const val MIN_SPLIT = 4
        const val PAIR_UP_TO = 12
        const val DRIFT = 2
        private const val SNIPER_RANK = 2

        /**
         * Picks the next team to bound.
         *
         * Without a previous mover, the team carrying the fewest heavy weapons goes first. After
         * that, teams rotate in order of their id, starting after the previous mover.
         */
        fun nextToBound(movers: Map<AgentId, List<UUID>>, heavy: Set<UUID>, previous: AgentId?): AgentId? {
            val ordered = movers.keys.sortedBy { it.id.toString() }
            if (previous == null) {
                // Ties on heavy count go to the lowest id text, since ordered is sorted.
                return ordered.minByOrNull { teamId ->
                    movers.getValue(teamId).count(heavy::contains)
                }
            }
            val previousKey = previous.id.toString()
            // Wraps around in id text order and skips the previous team itself, so this is null
            // when that team is the only mover.
            return (ordered.filter { it.id.toString() > previousKey } +
                ordered.filter { it.id.toString() < previousKey }).firstOrNull()
        }

        /**
         * Under 4 men gives one team (none for zero), 4 to 12 gives two, and above that ceil(size
         * / 6), so 13 gives 3.
         */
        fun target(size: Int): Int = when {
            size < MIN_SPLIT -> minOf(size, 1)
            size <= PAIR_UP_TO -> 2
            else -> ceil(size / SIZE.toDouble()).toInt()
        }

        private fun kind(role: NpcClass): Int? = when (role) {
            NpcClass.MACHINE_GUNNER -> 0
            NpcClass.GRENADIER, NpcClass.SHOTGUNNER -> 1
            else -> null
        }

        private fun rank(role: NpcClass): Int =
            if (role == NpcClass.SNIPER) SNIPER_RANK else kind(role) ?: 3
    }
}

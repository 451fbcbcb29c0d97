package com.ixrenex.squad.ai.tactics

import java.util.UUID

/** Who does what when a squad splits into teams. */
object TeamRoles {

    /** Whether `team` moves: under a [turn], when any member is in its moving set; otherwise when it is the manoeuvre. */
    private fun assignMoves(turn: BoundTurn?, shaping: SquadShaping, team: TeamMission): Boolean =
        if (turn != null) team.members.any { it.actor.id in turn.moving } else team.agent == shaping.manoeuvre

    /**
     * Gives each team a role. Watching teams that don't move guard, moving teams manoeuvre and the
     * rest support. With no split, only the guard role is set.
     */
    fun assign(teams: List<TeamMission>, shaping: SquadShaping): List<TeamMission> {
        val turn = shaping.turn
        // A split is underway when a turn is set or some team is the manoeuvre.
        val manoeuvres = turn != null || teams.any { it.agent == shaping.manoeuvre }

        // Members of the teams that neither move nor hold; the manoeuvre only covers them under a turn.
        val sector = teams.filter { !assignMoves(turn, shaping, it) && !watching(it) }
            .flatMapTo(HashSet<UUID>()) { it.members.map { intent -> intent.actor.id } }

        // Branch order matters: the guard test comes first, so a watching team that doesn't move
        // guards even when no split is underway.
        return teams.map { team ->
            when {
                // Teams whose members all watch keep guarding unless they move.
                watching(team) && !assignMoves(turn, shaping, team) -> team.copy(role = TeamRole.GUARD)

                !manoeuvres -> team

                // Without a turn, a manoeuvre covers nobody.
                assignMoves(turn, shaping, team) ->
                    team.copy(role = TeamRole.MANOEUVRE, covering = if (turn != null) sector else emptySet())

                // Supporting teams keep the turn's posts that belong to their own members.
                else -> team.copy(
                    role = TeamRole.SUPPORT,
                    posts = turn?.posts?.filterKeys { id -> team.members.any { it.actor.id == id } } ?: emptyMap(),
                )
            }
        }
    }

    /**
     * The emptiness check stops a team with no members from counting as watching, since all() is
     * true on an empty list.
     */
    private fun watching(team: TeamMission): Boolean =
        team.members.isNotEmpty() && team.members.all { it.duty.watching }

    /**
     * The support stance: when the team has posts, every rushing member fires instead of moving,
     * from its post if it has one, otherwise from its origin.
     */
    fun support(mission: TeamMission): TeamMission =
        if (mission.posts.isEmpty()) mission
        else mission.copy(members = mission.members.map { intent ->
            if (rushes(intent)) intent.copy(duty = CombatDuty.FIRE, origin = mission.posts[intent.actor.id] ?: intent.origin)
            else intent
        })

    private fun rushes(intent: PositionIntent): Boolean =
        intent.legs && intent.duty == CombatDuty.MOVE && !intent.assault && !intent.ordered

    /** Every rushing member is covered by the team's covering set. */
    fun covered(mission: TeamMission): TeamMission =
        mission.copy(members = mission.members.map { if (rushes(it)) it.copy(coveredBy = mission.covering) else it })
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.AgentLevel
import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.CrewDuty
import com.ixrenex.squad.ai.tactics.CrewFacts
import com.ixrenex.squad.ai.tactics.FireSource
import com.ixrenex.squad.ai.tactics.FireSupportTargets
import com.ixrenex.squad.ai.tactics.TubeState
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.Noticing
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.MortarClaims
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.core.SectionPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Everything fire support knows about the world: the roster, the per-crew state,
 * and the hands that move the men.
 */
class FireSupportWorld(private val level: ServerLevel) {
    val roster: CrewRoster = CrewRoster(level)
    val preparation: PreparationLedger = PreparationLedger()
    private val spotter: CrewSpotter = CrewSpotter(level, preparation)

    /**
     * Does this squad have a crew with a deployed tube, in reach, holding shells
     * and committed to an attack-preparation target?
     */
    val preparing: (UUID) -> Boolean = { squad ->
        roster.crews(squad).any { crew ->
            val state = states[crew.agent]
            // Reads only state that teamFacts has stored, so a crew it has not seen yet never
            // counts as preparing.
            state != null
                && state.target?.source == FireSource.ATTACK_PREPARATION
                && state.reachPoint == null
                && state.lastTube == TubeState.DEPLOYED
                // A crew with no shells left is not preparing anything.
                && !state.shellsOut
        }
    }

    private val states = HashMap<AgentId, CrewState>()
    private val hands = HashMap<UUID, CrewHand>()

    /** Gather the crew's [CrewFacts]. An unmanned team has no facts to report. */
    fun teamFacts(empty: FactSnapshot): FactSnapshot {
        val unit = roster.unit(empty.owner) ?: return empty
        val now = empty.now
        val members = unit.crew.members.mapNotNull { level.getEntity(it.id) as? NpcEntity }
        // Returning here lets everything below call members.first() without an empty check.
        if (members.isEmpty()) return empty
        val state = states.getOrPut(empty.owner) {
            // Created on first sight of the crew and kept until sweep or clear drops it.
            CrewState(Noticing("mortar", LogGroup.FIRE_SUPPORT)) { x, z ->
                // Only read a column inside a loaded chunk, so this never loads one.
                if (level.chunkSource.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)))
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) else null
            }
        }

        val carrier = members.firstOrNull { it.holds(NpcActivity.CARRYING_MORTAR) }
        val deployed: Entity? = unit.tube?.let {
            val entity = level.getEntity(it) ?: return@let null
            // A tube counts as deployed only while nobody carries it and the first member can use
            // it.
            if (carrier == null && roster.usable(members.first(), entity)) entity else null
        }

        val tube = tubeState(carrier, deployed, state)
        val squad = unit.squad?.let { SquadManager.get(level).get(it) }
        var facts = empty.observe(CrewFacts.TUBE, tube)
            .observe(CrewFacts.FREE_TUBE, tube == TubeState.NONE && members.any { roster.freeTube(it, now) != null })
        facts = placeFacts(facts, (carrier ?: deployed)?.position(), relocationPoint(squad, members.first()), carried = carrier != null)

        // The spotter runs at most once every 20 units of now, and not at all between scans.
        if (now >= state.nextScan) {
            state.nextScan = now + FireSupportTargets.SCAN_INTERVAL_TICKS
            spotter.update(unit, squad, members, state, now)
        }
        // Recomputed on every call, before the facts below and the preparing check read it.
        state.shellsOut = shellsOut(unit, members)

        facts = facts.observe(CrewFacts.OUT_OF_REACH, state.reachPoint != null)
            .observe(CrewFacts.SHELLS_OUT, state.shellsOut)
        state.reachPoint?.let { facts = facts.observe(CrewFacts.REACH_POINT, it) }
        state.target?.let { facts = facts.observe(CrewFacts.FIRE, it) }
        // Who is working the tube, if that man belongs to this crew.
        (carrier?.uuid ?: unit.tube?.let { MortarClaims.operator(it) })?.let { operator ->
            val agent = AgentId(AgentLevel.NPC, operator)
            // A claim held by a man outside this crew is not reported as its operator.
            if (agent in unit.crew.members) facts = facts.observe(CrewFacts.OPERATOR, agent)
        }
        return facts
    }

    /**
     * Where the crew's tube is. Setting the tube down after carrying it clears
     * the remembered reach point.
     */
    private fun tubeState(carrier: NpcEntity?, deployed: Entity?, state: CrewState): TubeState {
        val tube = when {
            carrier != null -> TubeState.CARRIED
            deployed != null -> TubeState.DEPLOYED
            else -> TubeState.NONE
        }
        // lastTube must be compared before it is overwritten, or the put-down would never be seen.
        if (state.lastTube == TubeState.CARRIED && tube != TubeState.CARRIED) state.clearReach()
        state.lastTube = tube
        return tube
    }

    /**
     * Whether the crew should move its tube to the point its squad's order gives,
     * and where. A carried tube uses the tighter distance.
     */
    private fun placeFacts(facts: FactSnapshot, at: Vec3?, point: Vec3?, carried: Boolean): FactSnapshot {
        val reach = if (carried) DEPLOY_RANGE else RELOCATE_RANGE
        // With no known tube position there is nothing to relocate. For example, a carried tube 5
        // away moves (5 > 4), while a deployed tube 5 away stays (5 ≤ 6).
        val relocate = point?.takeIf { at != null && at.distanceTo(it) > reach }
        var result = facts.observe(CrewFacts.RELOCATE, relocate != null)
        relocate?.let { result = result.observe(CrewFacts.RELOCATION, com.ixrenex.squad.ai.integration.point(it)) }
        return result
    }

    /** What the action needs about one man that the crew does not already hold. */
    fun manFacts(facts: FactSnapshot, npc: NpcEntity): FactSnapshot =
        facts.observe(CrewFacts.FREE, MortarClaims.free(npc))
            .observe(CrewFacts.THREATENED, MortarClaims.threatened(npc))

    fun stateOf(man: UUID): CrewState? = roster.unitOf(man)?.crew?.let { states[it.agent] }

    /**
     * Where the squad's order sends the crew: the man's retreat point when
     * retreating, the middle of the objective block when defending.
     */
    private fun relocationPoint(squad: Squad?, man: NpcEntity): Vec3? = when (squad?.order) {
        SquadOrder.RETREAT -> man.retreatPoint()
        // Adding HALF centres on the block, so objective x = 10 becomes 10.5.
        SquadOrder.DEFEND -> squad.objective?.let { Vec3(it.x + HALF, it.y.toDouble(), it.z + HALF) }
        else -> null
    }

    /**
     * Is the crew out of shells: the operator holds none, no other man at the
     * tube holds any, and there is a supply to fetch them from?
     */
    private fun shellsOut(unit: CrewUnit, members: List<NpcEntity>): Boolean {
        val tube = unit.tube?.let { level.getEntity(it) }
        val operator = tube
            ?.let { MortarClaims.operator(it.uuid) }
            ?.let { id -> members.firstOrNull { it.uuid == id } }
            ?: members.first()
        if (operator.mortarShellsLeft > 0) return false
        // Another man at the tube with shells keeps it firing.
        tube?.let { deployed ->
            val someoneHasOne = members.filter { it !== operator && it.mortarShellsLeft > 0 }
                .any { MortarClaims.atPost(it, deployed) }
            if (someoneHasOne) return false
        }
        // With no supply in reach, an empty crew is not reported as out of shells.
        return operator.nearestSupply() != null
    }

    /** Drop the memory and locks of anyone whose crew has gone. */
    fun sweep(desired: Set<AgentId>) {
        states.keys.removeIf { it !in desired }
        hands.entries.removeIf { (man, hand) ->
            val gone = AgentId(AgentLevel.NPC, man) !in desired
            // Hands and claims are released only for men whose crew has left the desired set.
            if (gone) { hand.release(); MortarClaims.release(man) }
            gone
        }
    }

    fun clear() {
        hands.values.forEach { it.release() }
        hands.clear()
        states.clear()
        roster.clear()
    }

    /** The action for one man's duty, reusing his hand if he already has one. */
    internal fun action(duty: CrewDuty, npc: NpcEntity): CrewDutyAction {
        // One hand per man, so the same hand is reused across actions until sweep or clear
        // releases it.
        val hand = hands.getOrPut(npc.uuid) { CrewHand(npc) }
        return CrewDutyAction(duty, npc, hand, this)
    }

    companion object {
        const val SEARCH_RANGE = 30.0
        const val RELOCATE_RANGE = 6.0
        const val DEPLOY_RANGE = 4.0
        const val REDEPLOY_RANGE = 160.0
        private const val HALF = 0.5
    }
}

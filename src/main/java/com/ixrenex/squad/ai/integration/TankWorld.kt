package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.DriveDuty
import com.ixrenex.squad.ai.tactics.DriveMode
import com.ixrenex.squad.ai.tactics.EscortedSquads
import com.ixrenex.squad.ai.tactics.TankFacts
import com.ixrenex.squad.ai.tactics.TankSupport
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.squad.FireSupport
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import java.util.UUID
import kotlin.math.hypot

/**
 * Bridges armour into planning: world facts for the team and the man at the wheel, and drive duties.
 *
 * [teamFacts] reports whether the squad is fighting, and which infantry squads accompany it.
 */
class TankWorld(private val level: ServerLevel) {

    val roster = TankRoster(level)

    /** Commands whose squads have made contact; latched until the command is gone (see [sweep]). */
    private val engaged = HashSet<UUID>()

    /** Each driver's own duty at the wheel, keyed by the driver's UUID — see [holdsPace]. */
    private val duties = HashMap<UUID, DriveDuty>()

    fun teamFacts(empty: FactSnapshot): FactSnapshot {
        // Without a unit or squad the snapshot comes back unchanged.
        val unit = roster.unit(empty.owner) ?: return empty
        val squad = SquadManager.get(level).get(unit.squad) ?: return empty
        val escort = FireSupport.infantry(level, squad)

        var seen = empty.observe(TankFacts.ENGAGED, engaged(squad, escort))
        if (escort.isNotEmpty()) {
            // ESCORTED is left unobserved, not set empty, when no infantry accompanies the squad.
            seen = seen.observe(TankFacts.ESCORTED, EscortedSquads(escort.map { it.id }))
        }
        return seen
    }

    /** Whether the man is at the wheel. */
    fun manFacts(facts: FactSnapshot, npc: NpcEntity): FactSnapshot =
        facts.observe(TankFacts.AT_WHEEL, TankRoster.atWheel(npc))

    /**
     * Engaged, seen from the vehicle's side: true once the squad or any of its escort has contacts.
     *
     * Latched per command, so the fact does not flip back while the same command is live.
     */
    private fun engaged(squad: Squad, escort: List<Squad>): Boolean {
        // A squad without a command is never engaged and latches nothing.
        val commander = squad.command?.id ?: return false
        if (commander in engaged) return true

        // Only a positive result is latched, so a squad without contacts is checked afresh on
        // every call.
        val contact = (escort + squad).any { it.tactics.snapshot?.contacts?.isNotEmpty() == true }
        if (contact) engaged += commander
        return contact
    }

    /**
     * Whether a pacing driver should stop and let the infantry draw level: true when the vehicle is
     * more than 8 blocks closer to the destination than the nearest living member of its escort.
     */
    fun holdsPace(driver: NpcEntity, vehicle: Vec3, destination: Vec3): Boolean {
        val duty = duties[driver.uuid]?.takeIf { it.mode == DriveMode.PACE } ?: return false
        val squad = driver.currentSquad() ?: return false
        // Only escort squads named in this duty count toward pacing.
        val escort = FireSupport.infantry(level, squad).filter { duty.escorted.contains(it.id) }
        // Once engaged, pacing no longer holds the vehicle back.
        if (escort.isEmpty() || engaged(squad, escort)) return false

        // Members that do not resolve to a living NpcEntity are skipped; with none left the
        // vehicle does not hold.
        val lead = escort.flatMap { it.members }
            .mapNotNull { level.getEntity(it) as? NpcEntity }
            .filter { it.isAlive }
            .minOfOrNull { horizontal(it.position(), destination) }
            ?: return false

        // With the smallest escort distance as lead, a lead of 20 makes a vehicle at 11 hold (11 <
        // 12), while one at 12 drives on.
        return horizontal(vehicle, destination) < lead - TankSupport.ESCORT_LEAD
    }

    /** Distance on the ground plane; height is ignored. */
    private fun horizontal(a: Vec3, b: Vec3): Double = hypot(a.x - b.x, a.z - b.z)

    /** Creates the drive action for one duty. */
    fun drive(duty: DriveDuty): DriveAction = DriveAction(duty, duties)

    /** Drop records that outlived their vehicles and commands. */
    fun sweep() {
        // A duty belongs to one driver alone; drop it once that driver no longer has a unit.
        duties.keys.removeIf { roster.unitOf(it) == null }

        // Latches are kept only for commands that some current squad still has.
        val live = SquadManager.get(level).all().mapNotNullTo(HashSet()) { it.command?.id }
        engaged.retainAll(live)
    }

    /** Drop all records outright. */
    fun clear() {
        duties.clear()
        engaged.clear()
        roster.clear()
    }
}

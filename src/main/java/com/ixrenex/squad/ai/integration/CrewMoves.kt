package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.entity.ai.MortarClaims
import com.ixrenex.squad.entity.ai.MortarDeployment
import net.minecraft.server.level.ServerLevel

/**
 * Movement for a mortar crew member: fetching shells, moving the tube, following its
 * carrier, taking a free tube and waiting beside a squad tube.
 */
internal class CrewMoves(
    private val npc: NpcEntity,
    private val hand: CrewHand,
    private val world: FireSupportWorld,
    private val laying: TubeLaying,
) {
    private val level = npc.level() as ServerLevel
    /** Walks to the nearest supply for shells, handing the current tube over first.
     *  Returns false when there is nowhere to fetch them from. */
    fun fetchShells(): Boolean {
        val plot = npc.nearestSupply() ?: return false
        hand.tube()?.let { MortarClaims.handOver(it, npc) }
        hand.hold(crew = true, errand = true)
        // Within 5 blocks of the supply the member stops instead of pathing.
        if (npc.position().closerThan(plot, 5.0)) npc.navigation.stop()
        else npc.navigateTo(plot, DISPLACE_SPEED)
        return true
    }

    /** Moves the tube toward [to]: packs it up when nobody carries it yet, otherwise carries
     *  it there and deploys it facing the current target. */
    fun displace(to: Point3?) {
        // Two stages across calls: first reach and pack the tube, holding only the errand claim
        // while walking; once carrying, later calls move it.
        if (!npc.holds(NpcActivity.CARRYING_MORTAR)) {
            val tube = hand.tube()
            if (tube == null) { hand.release(); return }
            if (npc.distanceTo(tube) > 2.5) {
                hand.hold(crew = false, errand = true)
                npc.navigateTo(tube.x, tube.y, tube.z, DISPLACE_SPEED)
            } else MortarDeployment.pack(tube, npc)
            return
        }
        hand.release()
        val away = to?.native()
        // Within 4 blocks of the destination, or with none given, the tube is deployed where this
        // member stands.
        if (away != null && npc.position().distanceTo(away) > 4.0) {
            npc.navigateTo(away, DISPLACE_SPEED); return
        }
        npc.navigation.stop()
        val facing = world.stateOf(npc.uuid)?.target?.let { laying.resolve(it)?.center }
        if (MortarDeployment.deploy(level, npc, facing) != null) return
        // Deployment failed here: try again from a nearby spot.
        if (away == null) facing?.let { npc.navigateTo(it, DISPLACE_SPEED) }
        else npc.navigateTo(
            away.add(
                npc.random.nextDouble() * SIDE_STEP * 2 - SIDE_STEP, 0.0,
                npc.random.nextDouble() * SIDE_STEP * 2 - SIDE_STEP,
            ),
            DISPLACE_SPEED,
        )
    }

    /** Stays near the crew member who is carrying the tube. */
    fun follow() {
        // The first other crew member carrying a tube is followed; if there is none, both claims
        // are dropped.
        val carrier = world.roster.unitOf(npc.uuid)?.crew?.members
            ?.firstNotNullOfOrNull { (level.getEntity(it.id) as? NpcEntity)?.takeIf { crew ->
                crew !== npc && crew.holds(NpcActivity.CARRYING_MORTAR)
            } }
        if (carrier == null) { hand.release(); return }
        hand.hold(crew = true, errand = true)
        // Squared distances: beyond 5 blocks the member walks to the carrier.
        if (npc.distanceToSqr(carrier) > FOLLOW_DISTANCE_SQR) npc.navigateTo(carrier.position(), DISPLACE_SPEED)
        else npc.navigation.stop()
    }

    /**
     * Takes a free tube from the roster. Returns false when none could be assigned.
     */
    fun takeTube(now: Long): Boolean {
        // An already-assigned tube returns true without reassigning or taking control again.
        val free = world.roster.freeTube(npc, now)?.let { level.getEntity(it) }
        // Already ours.
        if (free != null && npc.assignedMortarId == free.uuid) return true
        if (free != null && MortarClaims.assign(free, npc) != null) {
            Ports.mortars.takeControl(free)
            return true
        }
        hand.release()
        return false
    }

    /**
     * Waits beside the nearest live tube assigned to another member of the squad.
     */
    fun reserve() {
        val squad = npc.squadId ?: return hand.release()
        // Nearest live tube assigned to another live member of the same squad.
        val tube = NpcRegistry.all(level).asSequence()
            .filter { it !== npc && it.squadId == squad && it.isAlive }
            .mapNotNull { it.assignedMortarId?.let(level::getEntity) }
            .filter { it.isAlive }
            .minByOrNull { npc.distanceToSqr(it) } ?: return hand.release()
        // Only the errand claim is held, whether waiting within 6 blocks or walking up.
        if (npc.distanceTo(tube) <= 6.0) {
            hand.hold(crew = false, errand = true)
            npc.navigation.stop()
        } else {
            hand.hold(crew = false, errand = true)
            npc.navigateTo(tube.position(), 1.0)
        }
    }

    companion object {
        const val DISPLACE_SPEED = 1.3

        private const val SUPPLY_MARGIN = 3.0

        /** How far behind a loaded crew stays. */
        private const val FOLLOW_DISTANCE_SQR = 5.0 * 5.0

        /** Random offset around the destination when deployment fails. */
        private const val SIDE_STEP = 3.0
    }
}

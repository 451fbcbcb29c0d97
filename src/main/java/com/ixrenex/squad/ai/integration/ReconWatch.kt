package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.squad.Squad
import java.util.UUID
import net.minecraft.world.phys.Vec3

/**
 * Per-squad `reconnaissance` bookkeeping.
 *
 * Every flag keys on [Squad.orderStamp], so a renewed or replaced order starts
 * with all of them cleared.
 */
class ReconWatch {
    /**
     * Each map stores the order stamp a flag was set under. A flag is set only while that stamp
     * equals the squad's current one.
     */
    private val discovered = HashMap<UUID, Int>()
    private val sawEnemy = HashMap<UUID, Int>()
    private val reported = HashMap<UUID, Int>()
    /** Where the report points at. */
    val pending = HashMap<UUID, Vec3?>()

    /** A conclusion was reached. Recorded and logged once per order. */
    fun discover(squad: Squad, how: String, threat: Vec3?) {
        // put returns the previous stamp. If it already equals the current one, this order was
        // discovered before: pending keeps its first threat and nothing is logged.
        if (discovered.put(squad.id, squad.orderStamp) == squad.orderStamp) return
        pending[squad.id] = threat
        DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=discovered how={}", squad.id, how)
    }

    /** The report for the current order has been made. */
    fun report(squad: Squad) {
        reported[squad.id] = squad.orderStamp
    }

    /**
     * This is false before any report and again once the order stamp changes.
     */
    fun reported(squad: Squad) = reported[squad.id] == squad.orderStamp

    /** A hostile entered view; logged once per order. */
    fun saw(squad: Squad) {
        // Logs only when the stored stamp was absent or from an earlier order.
        if (sawEnemy.put(squad.id, squad.orderStamp) != squad.orderStamp) {
            DebugFlags.log(LogGroup.ORDER, "[recon] squad={} event=enemy_seen", squad.id)
        }
    }

    fun discovered(squad: Squad) = discovered[squad.id] == squad.orderStamp

    fun sawEnemy(squad: Squad) = sawEnemy[squad.id] == squad.orderStamp

    /** Squad gone. */
    fun forget(squad: UUID) {
        discovered.remove(squad)
        sawEnemy.remove(squad)
        reported.remove(squad)
        // pending is not stamped, so it must be removed here or it outlives the squad.
        pending.remove(squad)
    }

    /** Drops the state of every squad. */
    fun clear() {
        discovered.clear()
        sawEnemy.clear()
        reported.clear()
        pending.clear()
    }
}

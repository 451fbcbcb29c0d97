/*
 * Formats squad status lines, queues them, and sends them to each squad's owner on the server
 * tick, skipping repeats. The reporting methods only prefix the squad's name and append to the
 * queue. tick drains that queue, checks when the same squad last sent the same text, and messages
 * the owner if he is online. The queue and the send history both live in this object, and clearAll
 * empties both.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.experience.ExperienceRules
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import java.util.UUID

/**
 * The squads' radio: reports to the owning player. Reports are queued as they are filed and go out
 * on [tick]; the same report from the same squad is not repeated within [REPEAT_TICKS].
 */
object SquadReports {
    /**
     * 200 server ticks, which is ten seconds at the standard twenty ticks per second.
     */
    private const val REPEAT_TICKS = 200

    private class Report(val squad: UUID, val owner: UUID, val text: String)

    private val queued = ArrayList<Report>()

    /** When each squad last sent each text, in server ticks. */
    private val sent = HashMap<Pair<UUID, String>, Int>()

    fun tick(server: MinecraftServer) {
        if (queued.isEmpty()) return
        val now = server.tickCount
        /**
         * The queue is copied and then cleared before sending, so a report filed during the loop
         * waits for the next tick rather than changing the list being walked.
         */
        val due = queued.toList()
        queued.clear()
        for (report in due) {
            val key = report.squad to report.text
            // If a text was sent at tick 1000, the same text is dropped at tick 1199 (199 < 200)
            // and sent again at tick 1200. A dropped report is not queued again.
            if (sent[key]?.let { now - it < REPEAT_TICKS } == true) continue
            // An owner who is not online misses the report.
            val owner = SquadManager.findEntity(server, report.owner) as? ServerPlayer ?: continue
            owner.sendSystemMessage(Component.literal(report.text))
            // The time is recorded only after a delivery, so a report missed by an offline owner
            // does not hold back the same text later.
            sent[key] = now
        }
    }

    fun clearAll() {
        queued.clear()
        sent.clear()
    }

    private fun file(squad: Squad, text: String) {
        // The squad name is part of the text and so part of the repeat key. Reports carrying
        // different numbers, such as enemy counts, are different texts and never suppress one
        // another.
        queued.add(Report(squad.id, squad.owner, "[${squad.name}] $text"))
    }

    fun movingCloser(server: MinecraftServer, squad: Squad, postDistance: Int) =
        file(squad, "Nothing in sight, moving the post closer: ${postDistance} blocks from the objective.")

    fun postUpdate(server: MinecraftServer, squad: Squad, fresh: Int, total: Int) =
        file(squad, "$fresh new enemies seen from the post, $total in sight.")

    fun intel(server: MinecraftServer, squad: Squad, enemies: Int) =
        file(squad, "Eyes on the objective: $enemies enemies.")

    fun awaitingIntel(server: MinecraftServer, squad: Squad) =
        file(squad, "Holding for recon's report before the assault.")

    fun reconDiscovered(server: MinecraftServer, squad: Squad) =
        file(squad, "We've been spotted, pulling back.")

    /** [toSupply] is null when there is no fall-back point. */
    fun attackCalledOff(server: MinecraftServer, squad: Squad, able: Int, base: Int, toSupply: Boolean?) =
        file(squad, "Attack called off, $able of $base still able" + when (toSupply) {
            true -> ", falling back to resupply."
            false -> ", falling back."
            null -> "."
        })

    fun holding(server: MinecraftServer, squad: Squad, previous: SquadOrder) =
        file(squad, if (previous == SquadOrder.RETREAT) "Fell back, holding here." else "Objective taken, holding.")

    fun landing(server: MinecraftServer, squad: Squad) =
        file(squad, "Over the objective, setting down.")

    fun goingToResupply(npc: NpcEntity) {
        // A man with no current squad has no owner to report to, so nothing is filed.
        val squad = npc.currentSquad() ?: return
        file(squad, "${ExperienceRules.name(npc.uuid)} going to resupply.")
    }

    fun remnantAttacking(server: MinecraftServer, squad: Squad, living: Int, full: Int) =
        file(squad, "Only $living of $full left, attacking anyway.")

    fun resupplyingFirst(server: MinecraftServer, squad: Squad, dry: Int, living: Int) =
        file(squad, "$dry of $living out of ammo, resupplying before the attack.")

    fun poorChances(server: MinecraftServer, squad: Squad, dry: Int, living: Int, resupplied: Boolean) =
        file(squad, "$dry of $living out of ammo" + (if (resupplied) " even after resupplying" else "") + ", chances are poor.")

    /** [refilled] is false when the squad gave up waiting for ammo. */
    fun resupplied(server: MinecraftServer, squad: Squad, refilled: Boolean) =
        file(squad, if (refilled) "Resupplied, resuming the attack." else "No more ammo coming, resuming the attack.")
}

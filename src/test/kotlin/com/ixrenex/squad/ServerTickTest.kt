/*
 * Sets up a tank squad under ATTACK whose crewman already stands at the objective, and an empty
 * FOLLOW squad belonging to the same owner. It then ticks the server and checks three things: the
 * follow squad tracks the owner's block, focus and heading; the heading shows follow orders ran
 * only once per tick; and the tank squad, having arrived, switches to DEFEND.
 */
package com.ixrenex.squad

import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.squad.listSquads
import com.ixrenex.squad.squad.npc
import com.ixrenex.squad.squad.squad
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The server tick hub, driven by the host's server ticks. */
class ServerTickTest {
    @Test
    fun `each server tick runs order arrival and follow orders once`() {
        val server = TestWorld.server()
        val level = server.overworld()
        val owner = ServerPlayer(server, level, "owner").apply { setPos(0.5, 64.0, 0.5) }
        val crewman = npc(level, x = 40.5)
        val tank = squad(owner.uuid, crewman.uuid, kind = NpcClass.TANK_CREW).apply {
            order = SquadOrder.ATTACK
            objective = BlockPos(40, 64, 0)
        }
        val follow = squad(owner.uuid).apply { order = SquadOrder.FOLLOW }
        listSquads(level, listOf(tank.save(), follow.save()))
        level.addFreshEntity(owner)
        level.addFreshEntity(crewman)

        repeat(10) { server.tickServer { true } }
        // The follow objective is the block the owner stands in: x 0.5 and z 0.5 give (0, 64, 0).
        assertEquals(BlockPos(0, 64, 0), SquadManager.get(server, follow.id)!!.objective)
        owner.setPos(3.5, 64.0, 4.5)
        repeat(10) { server.tickServer { true } }

        val following = SquadManager.get(server, follow.id)!!
        assertEquals(BlockPos(3, 64, 4), following.objective)
        assertEquals(owner.uuid, following.focusEntity)
        // A second run in the same tick would see the owner standing and clear the heading.
        assertEquals(0.0, following.followHeading.distanceTo(Vec3(0.6, 0.0, 0.8)), 1e-9)
        // The crewman starts at x 40.5, inside the objective block (40, 64, 0), so the attack
        // counts as arrived and the order becomes DEFEND.
        assertEquals(SquadOrder.DEFEND, SquadManager.get(server, tank.id)!!.order)
        TestWorld.stop(server)
    }
}

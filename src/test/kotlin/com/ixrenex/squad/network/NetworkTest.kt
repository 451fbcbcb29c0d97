/*
 * Checks the mod's payloads through their registration and what the server's handlers allow for
 * squad commands, HUD orders, faction choice, diplomacy and routes. Each test sends payloads as a
 * player, then reads the server's state along with the payloads and screens the client received,
 * since both sides run in one process. The handlers act only on what the sender owns; other
 * players' squads and routes, unreadable ids and out-of-range values change nothing.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.client.ClientPayloadHandlers
import com.ixrenex.squad.client.screen.ChoiceScreen
import com.ixrenex.squad.client.screen.SquadDetailsScreen
import com.ixrenex.squad.network.Wire.join
import com.ixrenex.squad.network.Wire.npc
import com.ixrenex.squad.network.Wire.raise
import com.ixrenex.squad.network.Wire.send
import com.ixrenex.squad.npc.SquadFaction.BLUE
import com.ixrenex.squad.npc.SquadFaction.RED
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.RouteManager
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder.ATTACK
import com.ixrenex.squad.squad.SquadOrder.DEFEND
import com.ixrenex.squad.squad.SquadOrder.PATROL
import com.ixrenex.squad.squad.SquadOrder.RETREAT
import com.ixrenex.squad.squad.SquadSelection
import com.ixrenex.squad.team.Diplomacy
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.neoforged.neoforge.network.registration.PayloadRegistrar
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The payloads both ways through their registration, and what the server's handlers allow. */
class NetworkTest {
    private val server: MinecraftServer = TestWorld.server()
    private val level = server.overworld()
    private val alice = join(server, "alice")
    private val bob = join(server, "bob")

    @AfterEach
    fun stop() = TestWorld.stop(server)

    @Test
    fun `a squad command reaches the server through its codec and the squad's details come back to the client`() {
        val squad = raise(level, alice, BLUE, npc(level))
        Wire.connect(alice)
        // Of all registered payloads, those in the mod's namespace number 13 toward the server and
        // 13 toward the client.
        val ours = PayloadRegistrar.registered().values.filter { it.type().id().namespace == ModIdentity.MODID }
        assertEquals(13, ours.count { it.toServer() })
        assertEquals(13, ours.count { !it.toServer() })

        // Command 10 on an own squad selects it for Alice and sends back its details, which open
        // the details screen.
        send(alice, SquadCmdPayload(10, squad.id.toString(), 0, ""))
        assertEquals(setOf(squad.id), SquadSelection.of(alice.uuid))
        val details = Wire.received<SquadDetailsPayload>().single().data
        assertEquals(1, details.getList("Members", 10).size)
        assertEquals(squad.id.toString(), (Minecraft.getInstance().screen as SquadDetailsScreen).squadId)
    }

    @Test
    fun `squad commands act only on the sender's own squads`() {
        val first = raise(level, alice, BLUE, npc(level))
        val second = raise(level, alice, BLUE, npc(level), npc(level))
        val bobs = raise(level, bob)
        val squads = SquadManager.get(level)
        Wire.connect(alice)

        // Each id is refused: one that does not parse, the uuid of an NPC that is no squad, and
        // Bob's squad. The order, select, HUD order and merge commands all leave everything as it
        // was.
        for (id in listOf("no squad", npc(level).uuid.toString(), bobs.id.toString())) {
            send(alice, SquadCmdPayload(2, id, ATTACK.ordinal, ""))
            send(alice, SquadCmdPayload(10, id, 0, ""))
            send(alice, HudOrderPayload(id, ATTACK.ordinal))
            send(alice, SquadCmdPayload(11, second.id.toString(), 0, id))
        }
        // No order changed, no details were sent, nothing was selected and no squad was merged
        // away.
        assertTrue(squads.all().all { it.order == DEFEND })
        assertTrue(Wire.received<SquadDetailsPayload>().isEmpty())
        assertTrue(SquadSelection.of(alice.uuid).isEmpty())
        assertEquals(3, squads.all().size)

        send(alice, SquadCmdPayload(2, first.id.toString(), ATTACK.ordinal, ""))
        assertEquals(ATTACK, first.order)
        // The order for all reaches only Alice's two squads; Bob's stays at DEFEND.
        send(alice, HudOrderAllPayload(RETREAT.ordinal))
        assertEquals(listOf(RETREAT, RETREAT, DEFEND), squads.all().map { it.order })

        alice.setXRot(90f)
        // Command 4 sets the objective from where Alice looks, straight down, which here comes to
        // 0, 64, 0.
        send(alice, SquadCmdPayload(4, first.id.toString(), 0, ""))
        assertEquals(BlockPos(0, 64, 0), first.objective)

        // Merging a squad into itself is refused. Merged into the first, the second squad
        // disappears, and its two men join the first's one, making three.
        send(alice, SquadCmdPayload(11, second.id.toString(), 0, second.id.toString()))
        assertEquals(3, squads.all().size)
        send(alice, SquadCmdPayload(11, second.id.toString(), 0, first.id.toString()))
        assertEquals(listOf(first, bobs), squads.all())
        assertEquals(3, first.members.size)

        send(alice, SquadCmdPayload(10, first.id.toString(), 0, ""))
        // Command 12 with no squad clears Alice's selection.
        send(alice, SquadCmdPayload(12, "", 0, ""))
        assertTrue(SquadSelection.of(alice.uuid).isEmpty())
    }

    @Test
    fun `a chosen faction is kept and sent back, and diplomacy is done in its name`() {
        Wire.connect(alice)
        // 99 is no faction, so nothing is stored; a valid choice is stored and sent back to the
        // client.
        send(alice, ChooseFactionPayload(99))
        assertNull(PlayerFactionRegistry.get(server)[alice.uuid])
        send(alice, ChooseFactionPayload(RED.ordinal))
        assertEquals(RED, PlayerFactionRegistry.get(server)[alice.uuid])
        assertEquals(RED, ClientPayloadHandlers.faction)

        // Bob, with no faction, and Alice, proposing to her own faction, are both refused, so no
        // diplomacy screen is sent. Proposing to BLUE reports the offer as sent but makes no
        // alliance yet.
        send(bob, DiplomacyCmdPayload(0, RED.ordinal))
        send(alice, DiplomacyCmdPayload(0, RED.ordinal))
        assertTrue(Wire.received<OpenDiplomacyPayload>().isEmpty())
        send(alice, DiplomacyCmdPayload(0, BLUE.ordinal))
        assertEquals("offer sent", Wire.received<OpenDiplomacyPayload>().single().data.getString("BLUE"))
        assertFalse(Diplomacy.allied(RED, BLUE))

        send(bob, ChooseFactionPayload(BLUE.ordinal))
        // Once Bob is BLUE, his proposal to RED completes the alliance, and Alice's command 1
        // toward BLUE ends it.
        send(bob, DiplomacyCmdPayload(0, RED.ordinal))
        assertTrue(Diplomacy.allied(RED, BLUE))
        send(alice, DiplomacyCmdPayload(1, BLUE.ordinal))
        assertFalse(Diplomacy.allied(RED, BLUE))
    }

    @Test
    fun `a route is recorded, saved, given to an own squad from the routes screen and deleted by its owner only`() {
        val own = raise(level, alice)
        val bobs = raise(level, bob)
        val routes = RouteManager.get(level)
        Wire.connect(alice)
        alice.setXRot(90f)
        send(alice, RouteCmdPayload(0, "", ""))
        send(alice, RouteCmdPayload(1, "", ""))
        // Commands 0 and 1 record one point, the block at 0, 63, 0 below the player, and open the
        // finish-route screen; command 2 saves the route under the given name.
        assertEquals(1, Wire.received<OpenFinishRoutePayload>().single().pointCount)
        send(alice, RouteCmdPayload(2, "", "Hill"))
        val route = routes.all().single()
        assertEquals("Hill" to listOf(BlockPos(0, 63, 0)), route.name to route.points)

        // Command 5 assigns a route to a squad. Alice may not give Bob's squad a route and Bob may
        // not use Alice's, so Bob's squad stays without one.
        send(alice, RouteCmdPayload(5, route.id.toString(), bobs.id.toString()))
        send(bob, RouteCmdPayload(5, route.id.toString(), bobs.id.toString()))
        assertNull(bobs.routeId)
        // Command 6 opens a choice screen that pairs routes with own squads; choosing a pair
        // assigns the route and sets PATROL.
        send(alice, RouteCmdPayload(6, "", ""))
        val screen = Minecraft.getInstance().screen as ChoiceScreen
        screen.renderables().single { it.message.string == "Hill → ${own.name}" }.onClick(0.0, 0.0)
        assertEquals(route.id to PATROL, own.routeId to own.order)

        // Delete, command 4, is refused for Bob and done for Alice, the route's owner.
        send(bob, RouteCmdPayload(4, route.id.toString(), ""))
        assertEquals(listOf(route), routes.all())
        send(alice, RouteCmdPayload(4, route.id.toString(), ""))
        assertTrue(routes.all().isEmpty())
    }
}

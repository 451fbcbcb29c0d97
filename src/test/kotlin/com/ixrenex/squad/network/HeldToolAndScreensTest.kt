/*
 * Checks the client screens and HUD as the server drives them, both sides running in one process.
 * The squad tool keeps its configuration on the item, the HUD offers each squad only the orders it
 * may take, routes saved from the finish-route screen get names per owner, and a merge confirmed
 * on screen leads the details screen to the squad that took the men. Screens are reached through
 * the Minecraft client instance: its current screen's widgets are read and clicked by label.
 */
package com.ixrenex.squad.network

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.client.screen.SquadDetailsScreen
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.network.Wire.join
import com.ixrenex.squad.network.Wire.npc
import com.ixrenex.squad.network.Wire.raise
import com.ixrenex.squad.network.Wire.send
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import com.ixrenex.squad.npc.SquadFaction.RED
import com.ixrenex.squad.squad.RouteManager
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder.BARRAGE
import com.ixrenex.squad.squad.SquadOrder.DEFEND
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The squad tool's configuration kept on the tool, and what the HUD, route and details screens get from the server. */
class HeldToolAndScreensTest {
    private val server = TestWorld.server()
    private val level = server.overworld()
    private val alice = join(server, "alice")
    private val bob = join(server, "bob")
    private val mc = Minecraft.getInstance()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /**
     * The labels of every widget on the current screen; this fails if no screen is open.
     */
    private fun labels() = mc.screen!!.renderables().map { it.message.string }

    /**
     * Clicks the single widget with that label, failing if no widget or several carry it.
     */
    private fun press(label: String) = mc.screen!!.renderables().single { it.message.string == label }.onClick(0.0, 0.0)

    /**
     * What the tool does depends on the pitch: here looking up (-90) shows the configuration, and
     * looking down (90) raises the squad.
     */
    private fun useTool(player: ServerPlayer, pitch: Float) {
        player.setXRot(pitch)
        ModItems.SQUAD_TOOL.get().use(level, player, InteractionHand.MAIN_HAND)
    }

    @Test
    fun `the configuration is kept on the tool, the recruit screen shows it and whoever holds the tool raises it`() {
        // Alice's login is posted on the event bus before she connects.
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedInEvent(alice))
        Wire.connect(alice)
        // Configures the tool for veteran scouts of RED, and the count field 1 raises two men.
        send(alice, ConfigureToolPayload(NpcClass.SCOUT.ordinal, NpcRank.VETERAN.ordinal, RED.ordinal, 1, false, 0, 0, 0))
        useTool(alice, -90f)
        // Used looking up, the tool leaves its configuration on the rendered screen.
        assertTrue(mc.render().drawn().joinToString().let { "Class: SCOUT" in it && "Rank: VETERAN" in it && "Preset: 1" in it })

        // Alice's tool passes to Bob, who has none of his own: it raises what it keeps.
        bob.setItemInHand(InteractionHand.MAIN_HAND, alice.getItemInHand(InteractionHand.MAIN_HAND))
        // The squad Bob raises is owned by him but keeps the tool's RED faction and two veteran
        // scouts.
        useTool(bob, 90f)
        val squad = SquadManager.get(level).all().single()
        val men = squad.members.map { level.getEntity(it) as NpcEntity }
        assertEquals(listOf(bob.uuid, RED), listOf(squad.owner, squad.faction))
        assertEquals(List(2) { NpcClass.SCOUT to NpcRank.VETERAN }, men.map { it.npcClass to it.rank })
    }

    @Test
    fun `the HUD offers and gives each squad only the orders it may be given`() {
        val scouts = raise(level, alice, RED, npc(level).apply { npcClass = NpcClass.SCOUT })
        val mortar = raise(level, alice, RED, npc(level).apply { npcClass = NpcClass.MORTAR })
        Wire.connect(alice)
        send(alice, RequestHudPayload)
        // The scouts are offered PATROL, and all squads together are offered BARRAGE because the
        // mortar squad may take it.
        assertTrue("${scouts.name} → PATROL" in labels() && "All → BARRAGE" in labels())
        press("All → BARRAGE")
        // The scouts cannot take BARRAGE, so the order for all leaves them at DEFEND and changes
        // only the mortar squad.
        assertEquals(DEFEND to BARRAGE, scouts.order to mortar.order)

        raise(level, bob, RED, npc(level).apply { npcClass = NpcClass.SCOUT })
        send(bob, RequestHudPayload)
        // Bob has scouts only, so no label offers BARRAGE, and the order for all is FOLLOW
        // instead.
        assertTrue(labels().none { "BARRAGE" in it } && "All → FOLLOW" in labels(), labels().toString())
    }

    @Test
    fun `routes saved from the finish-route screen keep their own names, each owner's apart`() {
        Wire.connect(alice)
        alice.setXRot(90f)
        bob.setXRot(90f)
        // Each pass records one point, opens the finish-route screen and saves with a blank name,
        // which gives the default name. Alice's second route gets " (2)", while Bob's, with
        // another owner, does not.
        for (player in listOf(alice, alice, bob)) {
            send(player, RouteCmdPayload(0, "", ""))
            send(player, RouteCmdPayload(1, "", ""))
            press("Save")
        }
        val names = RouteManager.get(level).all().map { it.name }
        assertEquals(listOf("Route of 1 points", "Route of 1 points (2)", "Route of 1 points"), names)
    }

    @Test
    fun `after a confirmed merge the details screen shows the squad that took the men`() {
        val leaving = raise(level, alice, RED, npc(level))
        val taking = raise(level, alice, RED, npc(level))
        Wire.connect(alice)
        // Opens the leaving squad's details, whose Merge button asks for confirmation; the first
        // widget on the confirm screen confirms.
        send(alice, SquadCmdPayload(10, leaving.id.toString(), 0, ""))
        press("Merge")
        (mc.screen as ConfirmScreen).renderables().first().onClick(0.0, 0.0)
        val details = Wire.received<SquadDetailsPayload>().last().data
        // The last details sent are those of the taking squad, which now has both men.
        assertEquals(taking.id.toString() to 2, details.getString("Id") to details.getList("Members", 10).size)
        assertEquals(taking.id.toString(), (mc.screen as SquadDetailsScreen).squadId)
    }
}

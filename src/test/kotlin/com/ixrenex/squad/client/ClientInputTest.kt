/*
 * Runs the client side of the mod against a test server. SquadClient is registered on its own
 * event bus and fed key, tick, interaction and login events the way the client subscriber posts
 * them. Alice starts on BLUE, holding the squad tool and connected. The tests read what the server
 * sends back over the Wire, the tool's stored mode and the map held by ClientPayloadHandlers.
 */
package com.ixrenex.squad.client

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.item.SquadToolItem
import com.ixrenex.squad.network.MapFeedPayload
import com.ixrenex.squad.network.OpenDiplomacyPayload
import com.ixrenex.squad.network.OpenFinishRoutePayload
import com.ixrenex.squad.network.OpenHudPayload
import com.ixrenex.squad.network.OpenRoutesScreenPayload
import com.ixrenex.squad.network.Wire
import com.ixrenex.squad.npc.SquadFaction.BLUE
import com.ixrenex.squad.npc.SquadFaction.YELLOW
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.client.gui.screens.Screen
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.neoforged.bus.api.BusBuilder
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The player's client: its keys, the tool's control-click and the map feed at login, wired as the client subscriber wires them. */
class ClientInputTest {
    private val server = TestWorld.server()
    private val level = server.overworld()
    private val alice = Wire.join(server, "alice")
    /**
     * A private bus, so only SquadClient's handlers see the posted events.
     */
    private val client = BusBuilder.builder().build().apply { register(SquadClient) }

    init {
        PlayerFactionRegistry.get(server).set(alice.uuid, BLUE)
        alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(ModItems.SQUAD_TOOL.get()))
        Wire.connect(alice)
    }

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /**
     * Reads the mode stored in the config of the tool in Alice's main hand.
     */
    private fun mode() = SquadToolItem.config(alice.getItemInHand(InteractionHand.MAIN_HAND)).getInt("Mode")

    @Test
    fun `each registered key sends its request once, and the server answers with its screen`() {
        // Key mappings come from a second bus holding SquadClient.Keys, which is posted a
        // registration event.
        val keys = RegisterKeyMappingsEvent().also { BusBuilder.builder().build().apply { register(SquadClient.Keys) }.post(it) }.mappings()
        // A pitch of 90 makes Alice look straight down.
        alice.setXRot(90f)
        for (name in listOf("hud", "route_start", "route_point", "routes", "diplomacy")) {
            // Each click is followed by one tick, one key per tick. route_start opens no screen,
            // so five keys give four open_ payloads.
            keys.single { it.name == "key.ixrenex.$name" }.click()
            client.post(ClientTickEvent.Post())
        }
        // One extra tick shows that no key sends twice.
        client.post(ClientTickEvent.Post())
        assertEquals(
            listOf(OpenHudPayload::class, OpenFinishRoutePayload::class, OpenRoutesScreenPayload::class, OpenDiplomacyPayload::class),
            Wire.delivered.filter { it.type().id().path.startsWith("open_") }.map { it::class },
        )
        // The route point placed after route_start is the only point counted.
        assertEquals(1, Wire.received<OpenFinishRoutePayload>().single().pointCount)
    }

    @Test
    fun `a control-click with the squad tool switches its mode instead of a use and a swing, and a plain click is left alone`() {
        // Control is a static flag, reset right after posting so that it does not carry over.
        Screen.controlDown = true
        val click = client.post(InputEvent.InteractionKeyMappingTriggered(1, InteractionHand.MAIN_HAND))
        Screen.controlDown = false
        // The click is cancelled without a swing, and the mode steps from 0 to 1.
        assertTrue(click.isCanceled && !click.shouldSwingHand())
        assertEquals(1, mode())

        val plain = client.post(InputEvent.InteractionKeyMappingTriggered(1, InteractionHand.MAIN_HAND))
        assertFalse(plain.isCanceled)
        assertEquals(1, mode())
    }

    @Test
    fun `the login subscribes to the map feed and the logout forgets it`() {
        client.post(ClientPlayerNetworkEvent.LoggingIn())
        // 20 ticks let the server answer the subscription with a map feed.
        repeat(20) { server.tickServer { true } }
        assertEquals(Wire.received<MapFeedPayload>().single().data, ClientPayloadHandlers.map)
        client.post(ClientPlayerNetworkEvent.LoggingOut())
        assertTrue(ClientPayloadHandlers.map.isEmpty)
    }

    @Test
    fun `a squad tool nobody configured raises for the player's side`() {
        // Set after init, so the tool uses the player's current side.
        PlayerFactionRegistry.get(server).set(alice.uuid, YELLOW)
        alice.setXRot(90f)
        ModItems.SQUAD_TOOL.get().use(level, alice, InteractionHand.MAIN_HAND)
        assertEquals(YELLOW, SquadManager.get(level).all().single().faction)
    }
}

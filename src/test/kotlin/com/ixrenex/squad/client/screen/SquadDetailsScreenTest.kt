/*
 * Opens the squad details screen through ClientPayloadHandlers.squadDetails with a hand-built
 * snapshot of Alice's first squad, which holds two loaded soldiers and one unloaded member. The
 * first test reads the drawn text, including sorting, colours and a scrolled page. The second
 * presses buttons and checks the commands that reach the server, the order they set, the merge
 * confirmation and closing.
 */
package com.ixrenex.squad.client.screen

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.client.ClientPayloadHandlers
import com.ixrenex.squad.network.SquadCmdPayload
import com.ixrenex.squad.network.Wire
import com.ixrenex.squad.npc.SquadFaction.BLUE
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The squad details screen as the client opens it from the server's snapshot, drawn and pressed. */
class SquadDetailsScreenTest {
    private val server = TestWorld.server()
    private val alice = Wire.join(server, "alice")
    /**
     * An NPC whose id stands for a member shown as unloaded; it is raised into the first squad.
     */
    private val absent = Wire.npc(server.overworld())
    private val unloaded = absent.uuid
    /**
     * The first squad holds absent on BLUE. The second is the merge target, named Bravo in the
     * snapshot.
     */
    private val squads = listOf(Wire.raise(server.overworld(), alice, BLUE, absent), Wire.raise(server.overworld(), alice))
    private val mc = Minecraft.getInstance()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /**
     * A loaded soldier's tag. Next is left out when null, which the screen shows as max.
     */
    private fun man(name: String, xp: Double, health: Float, next: Double?) = CompoundTag().apply {
        putUUID("Id", UUID.randomUUID())
        putBoolean("Loaded", true)
        putString("Name", name)
        putString("Role", "SNIPER")
        putString("Rank", "VETERAN")
        putDouble("Experience", xp)
        next?.let { putDouble("Next", it) }
        putFloat("Health", health)
        putFloat("MaxHealth", 20f)
        putInt("PrimaryAmmo", 30)
        putInt("PistolAmmo", 7)
    }

    /** Opens the screen from a snapshot of the first squad, as the details payload's handler does. */
    private fun open(): SquadDetailsScreen {
        Wire.connect(alice)
        ClientPayloadHandlers.squadDetails(CompoundTag().apply {
            putString("Id", squads[0].id.toString())
            putString("Name", "Alpha")
            putString("Faction", "BLUE")
            putInt("Order", SquadOrder.RETREAT.ordinal)
            val unloadedMan = CompoundTag().apply { putUUID("Id", unloaded); putBoolean("Loaded", false) }
            // Low has 20 experience toward 50 at full health. High has 130 and no next step, at 5
            // health. The unloaded member sits between them.
            put("Members", ListTag().apply { addAll(listOf(man("Low", 20.0, 20f, 50.0), unloadedMan, man("High", 130.0, 5f, null))) })
            put("MergeCandidates", ListTag().apply { add(CompoundTag().apply { putString("Id", squads[1].id.toString()); putString("Name", "Bravo") }) })
        })
        return mc.screen as SquadDetailsScreen
    }

    private fun drawn() = mc.render().drawn().joinToString("\n")

    private fun press(label: String) = mc.screen!!.renderables().first { it.message.string.startsWith(label) }.onClick(0.0, 0.0)

    @Test
    fun `it prints the squad and its soldiers, loaded ones by experience first`() {
        val screen = open()
        val text = drawn()
        // Three members in all, 150 experience from the two loaded ones, and the first page shows
        // entries 1 to 2.
        for (line in listOf("Alpha — BLUE (3)", "RETREAT: Following order", "Objective: not set", "Experience: 150 / 2 loaded soldiers", "1-2 / 3", "130/max", "5/20", "20/50", "30/7")) {
            assertTrue(line in text, "$line in\n$text")
        }
        // High comes before Low by experience, and each has its own colour.
        assertTrue(text.indexOf(" High") < text.indexOf(" Low"))
        assertTrue(Regex("#FFAA88 High").containsMatchIn(text) && Regex("#FFFFFF Low").containsMatchIn(text))
        assertTrue("unloaded" !in text)

        // One scroll down drops High and shows Low, then the unloaded member, named by the first 8
        // characters of its UUID.
        screen.mouseScrolled(0.0, 0.0, 0.0, -1.0)
        val scrolled = drawn()
        assertTrue(" High" !in scrolled && " Low" in scrolled)
        assertTrue("${unloaded.toString().take(8)} — unloaded; soldier data unavailable" in scrolled)
    }

    @Test
    fun `its buttons send the squad's commands to the server`() {
        val screen = open()
        // Each press steps the squad's order on the server, from RETREAT to FOLLOW, then to
        // ATTACK.
        press("Order")
        assertEquals(SquadOrder.FOLLOW, squads[0].order)
        press("Order")
        assertEquals(SquadOrder.ATTACK, squads[0].order)
        assertTrue(drawn().contains("ATTACK: Following order"))

        // After 40 client ticks, the same screen instance is still open.
        repeat(40) { mc.tick() }
        assertEquals(10 to 1, Wire.received<SquadCmdPayload>().last().let { it.action to it.value })
        assertSame(screen, mc.screen)
        assertTrue("unloaded; soldier data unavailable" in drawn())

        press("Merge")
        assertTrue(mc.screen is ConfirmScreen)
        // No returns to the details screen and merges nothing.
        press("No")
        assertSame(screen, mc.screen)
        assertEquals(2, SquadManager.get(server).all().size)
        press("Merge")
        press("Yes")
        // Yes merges the first squad into Bravo, which now holds the unloaded member.
        assertEquals(listOf(squads[1].id), SquadManager.get(server).all().map { it.id })
        assertEquals(listOf(unloaded), squads[1].members)

        press("Back")
        // Back also closes the screen.
        assertEquals(12, Wire.received<SquadCmdPayload>().last().action)
        assertNull(mc.screen)
    }
}

/*
 * Tests alliances between factions on a started server through Diplomacy's propose, break and
 * query calls. An offer goes one way until the other side proposes back. standing lists each
 * faction's relations as text, and a break clears both an alliance and a pending offer.
 */
package com.ixrenex.squad.team

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.npc.SquadFaction.BLUE
import com.ixrenex.squad.npc.SquadFaction.GREEN
import com.ixrenex.squad.npc.SquadFaction.RED
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Alliances on a started server: offered, accepted, broken. */
class DiplomacyTest {
    @Test
    fun `an offer accepted by the other side forms an alliance, which a break ends`() {
        val server = TestWorld.server()
        // One-sided offers make no alliance; RED's standing shows them as sent and BLUE's as
        // received.
        Diplomacy.propose(server, RED, BLUE)
        Diplomacy.propose(server, RED, GREEN)
        assertFalse(Diplomacy.allied(RED, BLUE))
        assertEquals("offer sent", Diplomacy.standing(RED).getString("BLUE"))
        assertEquals("offer received", Diplomacy.standing(BLUE).getString("RED"))

        Diplomacy.propose(server, BLUE, RED)
        // RED proposing again after the alliance has formed leaves it in place.
        Diplomacy.propose(server, RED, BLUE)
        assertTrue(Diplomacy.allied(BLUE, RED))
        assertEquals(setOf(RED, BLUE), Diplomacy.alliesOf(RED))
        // RED's offer to GREEN is still pending beside the alliance with BLUE.
        assertEquals(setOf("BLUE", "GREEN"), Diplomacy.standing(RED).allKeys)
        assertEquals("allied", Diplomacy.standing(BLUE).getString("RED"))

        Diplomacy.breakAlliance(server, BLUE, RED)
        // A break from GREEN, which was never allied, still clears RED's pending offer, leaving
        // RED's standing empty.
        Diplomacy.breakAlliance(server, GREEN, RED)
        assertFalse(Diplomacy.allied(RED, BLUE))
        assertTrue(Diplomacy.standing(RED).isEmpty)
        // A faction always counts as allied with itself, as alliesOf(RED) including RED also
        // shows.
        assertTrue(Diplomacy.allied(GREEN, GREEN))
        TestWorld.stop(server)
    }
}

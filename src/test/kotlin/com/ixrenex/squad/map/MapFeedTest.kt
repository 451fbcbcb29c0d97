/*
 * Checks the tactical map's feed: a subscribed player with a faction is sent a payload of squads
 * every 20 ticks, and MapFeed.build decides which squads a viewer sees. Subscribing goes over the
 * wire as a client would. The client handler keeps the last feed received, so the very tag sent
 * reaches the client's map. Each squad in the feed is a compound tag under "Squads" with an id,
 * its man count and position, an Own flag, and, for the viewer's own squads, the block positions
 * of their men.
 */
package com.ixrenex.squad.map

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.client.ClientPayloadHandlers
import com.ixrenex.squad.network.MapFeedPayload
import com.ixrenex.squad.network.MapSubscribePayload
import com.ixrenex.squad.network.Wire
import com.ixrenex.squad.npc.SquadFaction.BLUE
import com.ixrenex.squad.npc.SquadFaction.RED
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.team.Diplomacy
import net.minecraft.nbt.CompoundTag
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The tactical map's feed: who is sent it, when, and which squads it shows. */
class MapFeedTest {
    private val server = TestWorld.server()
    private val level = server.overworld()
    /**
     * init gives Alice the BLUE faction; Bob has none, which is why he is never sent the feed.
     */
    private val alice = Wire.join(server, "alice")
    private val bob = Wire.join(server, "bob")

    init {
        PlayerFactionRegistry.get(server).set(alice.uuid, BLUE)
    }

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /**
     * 10 is the NBT type id of a compound tag, so each list entry is read as one squad.
     */
    private fun squads(feed: CompoundTag) = feed.getList("Squads", 10).map { it as CompoundTag }

    @Test
    fun `a subscribed player with a faction is sent the squads each second until he unsubscribes`() {
        val man = Wire.npc(level, 10.5, 4.5)
        val squad = Wire.raise(level, alice, BLUE, man)
        level.addFreshEntity(man)
        Wire.connect(alice)
        Wire.send(alice, MapSubscribePayload)
        Wire.send(bob, MapSubscribePayload)
        // Nineteen ticks send nothing, and the twentieth sends one feed, to Alice alone; Bob
        // subscribed too but has no faction.
        repeat(19) { server.tickServer { true } }
        assertTrue(Wire.received<MapFeedPayload>().isEmpty())
        server.tickServer { true }
        val feed = Wire.received<MapFeedPayload>().single().data
        assertSame(feed, ClientPayloadHandlers.map)
        val shown = squads(feed).single()
        assertEquals(squad.id, shown.getUUID("Id"))
        // N is the man count, and X and Z are the man's position cut to whole blocks: here 1, 10
        // and 4.
        assertEquals(listOf(1, man.x.toInt(), man.z.toInt()), listOf("N", "X", "Z").map(shown::getInt))

        // After Alice unsubscribes, another 20 ticks send nothing new.
        MapFeed.unsubscribe(alice.uuid)
        repeat(20) { server.tickServer { true } }
        assertEquals(1, Wire.received<MapFeedPayload>().size)
    }

    @Test
    fun `the map shows the viewer's and his allies' squads, the men only of his own`() {
        val own = Wire.npc(level, 10.5, 4.5)
        val enemy = Wire.npc(level, -20.5, 0.5)
        val ours = Wire.raise(level, alice, BLUE, own)
        val theirs = Wire.raise(level, bob, RED, enemy)
        // Alice's second squad holds a man never added to the level, and her third has no men;
        // neither appears in her feed.
        Wire.raise(level, alice, BLUE, Wire.npc(level))
        Wire.raise(level, alice)
        level.addFreshEntity(own)
        level.addFreshEntity(enemy)

        // Before any alliance, Alice sees only her own squad with a man in the level. It is
        // flagged Own, and its men are given as x, z block pairs.
        val alone = squads(MapFeed.build(server, level, alice.uuid, BLUE))
        assertEquals(listOf(ours.id), alone.map { it.getUUID("Id") })
        assertTrue(alone.single().getBoolean("Own"))
        assertArrayEquals(intArrayOf(own.blockX, own.blockZ), alone.single().getIntArray("Men"))

        // Both sides proposing makes them allies, and Bob's squad then shows too, without Own or
        // Men, at its man's position.
        Diplomacy.propose(server, RED, BLUE)
        Diplomacy.propose(server, BLUE, RED)
        val allied = squads(MapFeed.build(server, level, alice.uuid, BLUE)).single { it.getUUID("Id") == theirs.id }
        assertFalse(allied.getBoolean("Own") || allied.contains("Men"))
        assertEquals(enemy.x.toInt(), allied.getInt("X"))
    }
}

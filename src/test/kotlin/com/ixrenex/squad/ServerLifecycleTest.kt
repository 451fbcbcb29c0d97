/*
 * Each test starts a server through TestWorld, posts the host's lifecycle events on the NeoForge
 * game bus or causes them through the level, and checks what the mod's listeners did in response.
 * The events covered are entities joining, a target's death, login, logout and server stop. The
 * tests share global state: the game bus, PacketDistributor's connection and the static
 * registries. Each test therefore undoes its listeners and connection, and stop() ends the server
 * after every test.
 */
package com.ixrenex.squad

import com.ixrenex.squad.ai.coordination.ObjectiveKey
import com.ixrenex.squad.ai.coordination.TacticalOrder
import com.ixrenex.squad.ai.integration.IssuedCommandCodec
import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.ai.tactics.IssuedCommand
import com.ixrenex.squad.entity.GrenadeRegistry
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.map.MapFeed
import com.ixrenex.squad.network.MapFeedPayload
import com.ixrenex.squad.network.OpenFactionPickPayload
import com.ixrenex.squad.network.PlayerFactionPayload
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.RouteRecording
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.squad.SquadSelection
import com.ixrenex.squad.squad.listSquads
import com.ixrenex.squad.squad.npc
import com.ixrenex.squad.squad.squad
import com.ixrenex.squad.team.Diplomacy
import com.atsuishio.superbwarfare.entity.projectile.HandGrenadeEntity
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.network.PacketDistributor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import java.util.function.Consumer

/** The host's lifecycle events as ServerLifecycle answers them. */
class ServerLifecycleTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own freshly started
     * server.
     */
    private val server: MinecraftServer = TestWorld.server()
    private val level = server.overworld()

    @AfterEach
    fun stop() {
        TestWorld.stop(server)
        // Swaps in handlers that throw, so a later test that sends before connecting its own sink
        // fails instead of writing into this test's list.
        PacketDistributor.connect({ _, _ -> error("No client connection") }, { error("No server connection") })
    }

    /**
     * Runs n whole server ticks, with the time check always saying time is left.
     */
    private fun tick(n: Int) = repeat(n) { server.tickServer { true } }

    @Test
    fun `a joining NPC takes the squad that lists him and his pending experience, a deleted entity is refused`() {
        val (man, stray, deleted) = List(3) { npc(level) }
        val listed = squad(UUID.randomUUID(), man.uuid)
        // Marking the third NPC deleted is what makes the level refuse him at the addFreshEntity
        // call below.
        val manager = listSquads(level, listOf(listed.save()), deleted = listOf(deleted.uuid))
        // The stray names the squad but is not among its members, so his join clears the id rather
        // than keeping it.
        stray.squadId = listed.id
        // Both credits land before the NPC is in the level, so they are held as pending: 30 + 12
        // gives the 42 he has after joining.
        manager.creditExperience(server, man.uuid, 30.0, "kill")
        manager.creditExperience(server, man.uuid, 12.0, "heal")

        assertTrue(level.addFreshEntity(man))
        assertTrue(level.addFreshEntity(stray))
        assertFalse(level.addFreshEntity(deleted))

        assertNull(level.getEntity(deleted.uuid))
        assertEquals(listed.id, man.squadId)
        assertNull(stray.squadId)
        assertEquals(42.0, man.experience)
        // A second delivery still leaves 42, so joining consumed the pending experience rather
        // than leaving it to be paid twice.
        manager.deliverExperience(man)
        assertEquals(42.0, man.experience)
    }

    @Test
    fun `the death of an attack's target completes it, unless the death is canceled`() {
        val owner = UUID.randomUUID()
        // The targets stand at x 30 and x 90, and the men at x 0 and x 60, so each man is 30
        // blocks from his own target.
        val targets = List(2) { ServerPlayer(server, level, "target$it").apply { setPos(30.0 + 60 * it, 64.0, 0.0) } }
        val men = List(2) { npc(level, x = 60.0 * it) }
        val squads = men.zip(targets) { man, target -> squad(owner, man.uuid).apply { order = SquadOrder.ATTACK } to target }
        listSquads(level, squads.map { (squad, target) ->
            val goal = ObjectiveKey.Entity(level.dimension().location().toString(), target.uuid)
            // The attack command goes into the saved squad under "Command", aimed at the target's
            // uuid in this dimension.
            squad.save().apply { put("Command", IssuedCommandCodec.save(IssuedCommand(UUID.randomUUID(), owner, TacticalOrder.ATTACK, goal))) }
        })
        (targets + men).forEach { level.addFreshEntity(it) }
        tick(20)
        // Only the second target's death is canceled; the listener is added at the lowest
        // priority.
        val keepAlive = Consumer<LivingDeathEvent> { event -> if (event.entity === targets[1]) event.isCanceled = true }
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent::class.java, keepAlive)
        try {
            targets.forEach { it.hurt(level.damageSources().generic(), 1000f) }
            tick(20)
        } finally {
            // The listener is removed in finally, so it cannot stay on the global bus after a
            // failed assertion.
            NeoForge.EVENT_BUS.unregister(keepAlive)
        }

        val (done, held) = squads.map { SquadManager.get(server, it.first.id)!! }
        assertEquals(CommandOutcome.COMPLETED, done.commandOutcome)
        // A completed attack leaves the squad on DEFEND.
        assertEquals(SquadOrder.DEFEND, done.order)
        assertEquals(CommandOutcome.ACTIVE, held.commandOutcome)
        assertEquals(SquadOrder.ATTACK, held.order)
    }

    @Test
    fun `login syncs the faction, logout drops selection, recording and map feed, stop releases the squads' chunks and clears the managers`() {
        val sent = ArrayList<CustomPacketPayload>()
        PacketDistributor.connect({ _, payload -> sent += payload }, {})
        val player = ServerPlayer(server, level, "p").also { level.addFreshEntity(it) }
        // The first login, with no faction set, sends the pick screen; the second, after RED is
        // set, sends RED's ordinal.
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedInEvent(player))
        PlayerFactionRegistry.get(server).set(player.uuid, SquadFaction.RED)
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedInEvent(player))
        assertEquals(OpenFactionPickPayload, sent[0])
        assertEquals(SquadFaction.RED.ordinal, (sent[1] as PlayerFactionPayload).faction)

        // The other id never logs in, so logout must clear only the player's own selection and
        // recording.
        val other = UUID.randomUUID()
        for (id in listOf(player.uuid, other)) {
            SquadSelection.select(id, UUID.randomUUID())
            RouteRecording.start(id)
        }
        MapFeed.subscribe(player)
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedOutEvent(player))
        // Block 40.5 lies in chunk 40 shr 4 = 2 on both axes, which is chunk (2, 2) checked after
        // the stop.
        SquadManager.get(level).raise(player.uuid, SquadFaction.RED, listOf(spawnNpc(level, 40.5, 40.5)))
        sent.clear()
        tick(20)
        assertTrue(sent.none { it is MapFeedPayload })
        assertTrue(SquadSelection.of(player.uuid).isEmpty())
        // add answers 0 once the recording is gone.
        assertEquals(0, RouteRecording.add(player.uuid, BlockPos.ZERO))
        assertEquals(1, SquadSelection.of(other).size)

        level.addFreshEntity(npc(level))
        level.addFreshEntity(HandGrenadeEntity(player, level))
        // The alliance needs a proposal from each side before allied is true.
        Diplomacy.propose(server, SquadFaction.RED, SquadFaction.BLUE)
        Diplomacy.propose(server, SquadFaction.BLUE, SquadFaction.RED)
        assertTrue(Diplomacy.allied(SquadFaction.RED, SquadFaction.BLUE))
        // After this stop, TestWorld.stop runs again from stop(); the assertions below are checked
        // between the two.
        TestWorld.stop(server)
        // The squad's chunk was forced, and released before the levels saved.
        assertFalse(level.setChunkForced(2, 2, false))
        assertFalse(Diplomacy.allied(SquadFaction.RED, SquadFaction.BLUE))
        assertTrue(NpcRegistry.all(level).isEmpty())
        assertTrue(GrenadeRegistry.all(level).isEmpty())
        assertTrue(SquadSelection.of(other).isEmpty())
        assertEquals(0, RouteRecording.add(other, BlockPos.ZERO))
    }
}

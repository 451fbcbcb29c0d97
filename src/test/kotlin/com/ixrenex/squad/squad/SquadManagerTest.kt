/*
 * Tests SquadManager through its saved data and its order rules. Squads come from the fixtures in
 * SquadFixtures through [listSquads]. Each test then calls manager methods and reads the squads
 * back. The first test also proves persistence by closing the data storage, stopping the server
 * and getting a new manager.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.ai.coordination.TacticalOrder
import com.ixrenex.squad.ai.integration.IssuedCommandCodec
import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.ai.tactics.IssuedCommand
import net.minecraft.core.BlockPos
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** The squads of a level: their saved data and the rules that change them. */
class SquadManagerTest {
    private val server = TestWorld.server()
    private val level = server.overworld()
    private val owner = UUID.randomUUID()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    @Test
    fun `squads, deleted entities and pending experience survive a save and load`() {
        val man = npc(level)
        val gone = UUID.randomUUID()
        // attackBase is set before saving so the test can show that setting ATTACK clears it.
        val saved = squad(owner, man.uuid).apply { attackBase = 4 }
        val manager = listSquads(level, listOf(saved.save()), deleted = listOf(gone))
        // setOrder is called twice and setObjective once, and the loaded squad's orderStamp is
        // then expected to be 3.
        manager.setOrder(saved.id, SquadOrder.ATTACK)
        assertNull(manager[saved.id]!!.attackBase)
        manager.setOrder(saved.id, SquadOrder.ATTACK)
        manager.setObjective(level, saved.id, BlockPos(5, 64, 7))
        // The man is not in the level, so this experience stays pending until [deliverExperience]
        // hands it over after the reload.
        manager.creditExperience(server, man.uuid, 9.0, "kill")

        // Closing the storage writes the data out; after the stop, get has to build a new manager,
        // as assertNotSame confirms.
        level.dataStorage.close()
        TestWorld.stop(server)
        val loaded = SquadManager.get(level)

        assertNotSame(manager, loaded)
        val squad = loaded[saved.id]!!
        assertEquals(listOf(man.uuid), squad.members)
        assertEquals(SquadOrder.ATTACK, squad.order)
        assertEquals(3, squad.orderStamp)
        assertEquals(BlockPos(5, 64, 7), squad.objective)
        assertEquals(level.dimension(), squad.objectiveDimension)
        // Only an entity whose UUID is on the saved deleted list is discarded.
        assertTrue(loaded.discardDeletedEntity(npc(level).apply { setUUID(gone) }))
        loaded.deliverExperience(man)
        assertEquals(9.0, man.experience)
    }

    @Test
    fun `merge moves the roster and loaded men, withdraw retreats and fails only an active command`() {
        // Of the three men, only loadedMan is later added to the level; the other two exist only
        // on rosters.
        val (loadedMan, away, kept) = List(3) { npc(level) }
        val from = squad(owner, loadedMan.uuid, away.uuid)
        val into = squad(owner, kept.uuid)
        val command = IssuedCommandCodec.save(IssuedCommand(UUID.randomUUID(), owner, TacticalOrder.ATTACK, null))
        // This squad's tag carries a command already marked COMPLETED, so withdraw must not change
        // that outcome.
        val done = squad(owner).save().apply { put("Command", command); putString("Outcome", CommandOutcome.COMPLETED.name) }
        val manager = listSquads(level, listOf(from.save(), into.save(), done))
        level.addFreshEntity(loadedMan)

        // Merging into an id that names no squad leaves the source squad and its loaded man
        // unchanged.
        manager.merge(level, from.id, UUID.randomUUID())
        assertEquals(from.id, loadedMan.squadId)
        manager.merge(level, from.id, into.id)
        assertNull(manager[from.id])
        // The merged roster keeps the target's members first, then the source's in their order,
        // whether or not they are loaded.
        assertEquals(listOf(kept.uuid, loadedMan.uuid, away.uuid), manager[into.id]!!.members)
        assertEquals(into.id, loadedMan.squadId)

        // A second data set is built from three squads: the merged squad with an active command,
        // an active squad with a focus, and the completed squad.
        val intoTag = manager[into.id]!!.save().apply { put("Command", command) }
        val active = squad(owner).save().apply { put("Command", command); putUUID("Focus", owner) }
        listSquads(level, listOf(intoTag, active, done)).let { squads ->
            squads.all().forEach { squads.withdraw(it.id, "losses") }
            // The destructuring relies on all() returning the squads in the order they were
            // listed.
            val (merged, withdrawn, completed) = squads.all()
            // Only the active command becomes FAILED. The completed one keeps its outcome but
            // still takes the reason, while the withdrawn squad retreats, loses its focus and
            // reaches order stamp 1.
            assertEquals(CommandOutcome.FAILED, withdrawn.commandOutcome)
            assertEquals(CommandOutcome.COMPLETED, completed.commandOutcome)
            assertEquals(SquadOrder.RETREAT, withdrawn.order)
            assertNull(withdrawn.focusEntity)
            assertEquals("losses", completed.commandReason)
            assertEquals(1, withdrawn.orderStamp)
            assertEquals(3, merged.members.size)
        }
    }

    @Test
    fun `orders offered follow the squad's kind, cycle and decode totally`() {
        // Infantry gets every order but BARRAGE and a mortar squad every order but FOLLOW. Tank,
        // gunship and transport squads lose both.
        val infantry = SquadOrder.availableFor(tank = false, mortar = false, gunship = false, transport = false)
        assertEquals(SquadOrder.entries - SquadOrder.BARRAGE, infantry)
        assertEquals(SquadOrder.entries - SquadOrder.FOLLOW, SquadOrder.availableFor(tank = false, mortar = true, gunship = false, transport = false))
        for (kind in listOf(booleanArrayOf(true, false, false, false), booleanArrayOf(false, false, true, false), booleanArrayOf(false, false, false, true))) {
            assertEquals(SquadOrder.entries - SquadOrder.FOLLOW - SquadOrder.BARRAGE, SquadOrder.availableFor(kind[0], kind[1], kind[2], kind[3]))
        }
        assertEquals(SquadOrder.ATTACK, SquadOrder.FOLLOW.next(infantry))
        assertEquals(SquadOrder.DEFEND, SquadOrder.ATTACK.next(infantry))
        // An order missing from the offered list still gets a next order, and an empty list gives
        // back the order itself.
        assertEquals(SquadOrder.ATTACK, SquadOrder.BARRAGE.next(infantry))
        assertEquals(SquadOrder.BARRAGE, SquadOrder.BARRAGE.next(emptyList()))
        assertEquals(SquadOrder.FOLLOW, SquadOrder.byOrdinal(SquadOrder.FOLLOW.ordinal))
        // Ordinals outside the entries' range, on either side, decode to DEFEND instead of
        // throwing.
        assertEquals(SquadOrder.DEFEND, SquadOrder.byOrdinal(-1))
        assertEquals(SquadOrder.DEFEND, SquadOrder.byOrdinal(SquadOrder.entries.size))
    }
}

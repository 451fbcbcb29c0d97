/*
 * Tests what a squad records as it fights, using real NPCs on a test server owned by the joined
 * player alice. Tests drive the records through TacticalSnapshotCollector, order payloads sent
 * over [Wire], damage and removal of NPCs, and MapFeed. They read the results from the squad, the
 * replies received on the wire and the NPCs' own state. Every test gives the server fixed tick
 * counts, or waits up to a bound, before it checks.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.ai.coordination.ObjectiveKey
import com.ixrenex.squad.ai.coordination.TacticalOrder
import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.ai.tactics.CommandOutcome
import com.ixrenex.squad.combat.tactics.TacticalSnapshotCollector
import com.ixrenex.squad.map.MapFeed
import com.ixrenex.squad.network.HudOrderAllPayload
import com.ixrenex.squad.network.HudOrderPayload
import com.ixrenex.squad.network.SquadCmdPayload
import com.ixrenex.squad.network.SquadDetailsPayload
import com.ixrenex.squad.network.Wire
import com.ixrenex.squad.join
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.SquadFaction.BLUE
import com.ixrenex.squad.npc.SquadFaction.RED
import com.ixrenex.squad.spawnNpc
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.monster.Zombie
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What a squad keeps of the fight: its contacts, its issued command, its roster, its last sighting, its side. */
class SquadRecordsTest {
    private val server = TestWorld.server()
    private val level = server.overworld()
    /**
     * alice stands at x -20.5, away from the men, who are placed near the origin.
     */
    private val alice = Wire.join(server, "alice", -20.5, 0.5)
    private val manager = SquadManager.get(level)

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /**
     * The condition passed to tickServer always returns true.
     */
    private fun ticks(n: Int) = repeat(n) { server.tickServer { true } }

    @Test
    fun `what a man sees goes into his squad's contacts, keeping the first sighting and every witness`() {
        // The two blue watchers stand at x -4, at z 0 and z 2, with a red enemy at x 4 facing
        // along yaw 90.
        val (seer, other) = listOf(-4.0, -4.0).mapIndexed { i, x -> spawnNpc(level, x, i * 2.0, team = "blue") }
        val enemy = spawnNpc(level, 4.0, team = "red", yaw = 90f)
        val squad = manager.raise(alice.uuid, BLUE, listOf(seer, other))
        listOf(seer, other).forEach { it.squadId = squad.id; it.target = enemy }
        // The first collection, seen by [seer] alone, fixes the first sighting at this game time.
        TacticalSnapshotCollector.collect(squad, level, listOf(seer), seer)
        val first = level.gameTime
        ticks(5)
        // Five ticks later [other] reports the same enemy, so seenAt moves on while firstSeenAt
        // stays. seenBy then holds both witnesses.
        val view = TacticalSnapshotCollector.collect(squad, level, listOf(other, seer), other)
        val contact = view.contacts.single()
        assertEquals(enemy.uuid to enemy.position(), contact.id to contact.position)
        assertEquals(first to level.gameTime, contact.firstSeenAt to contact.seenAt)
        assertEquals(setOf(seer.uuid, other.uuid), contact.seenBy)
        assertFalse(contact.armoured)
    }

    @Test
    fun `a player's order issues one command for the squads ordered together, aimed at the focus or the objective`() {
        // The zombie is never added to the level; the focus works from its UUID alone.
        val zombie = Zombie.TYPE.create(level).apply { moveTo(0.0, 64.0, 12.0, 0f, 0f) }
        val focused = manager.raise(alice.uuid, BLUE, listOf(Wire.npc(level)))
        val placed = manager.raise(alice.uuid, BLUE, listOf(Wire.npc(level)))
        manager.setFocus(focused.id, zombie.uuid)
        manager.setObjective(level, placed.id, BlockPos(5, 64, 7))
        Wire.connect(alice)
        // The order-all payload gives every squad of alice's the same command. Its goal is the
        // focused entity where a squad has a focus, otherwise the objective area.
        Wire.send(alice, HudOrderAllPayload(SquadOrder.ATTACK.ordinal))
        val shared = focused.command!!
        assertEquals(shared.id, placed.command!!.id)
        assertEquals(alice.uuid to TacticalOrder.ATTACK, shared.principal to shared.order)
        assertEquals(ObjectiveKey.Entity("minecraft:overworld", zombie.uuid), shared.goal)
        assertEquals(ObjectiveKey.Area("minecraft:overworld", 5, 64, 7), placed.command!!.goal)

        // Once the old command is completed, a new order issues a command with a new id that
        // starts ACTIVE.
        manager.completeCommand(placed.id, "done")
        Wire.send(alice, HudOrderPayload(placed.id.toString(), SquadOrder.RETREAT.ordinal))
        assertNotEquals(shared.id, placed.command!!.id)
        assertEquals(TacticalOrder.RETREAT to CommandOutcome.ACTIVE, placed.command!!.order to placed.commandOutcome)
        val retreat = placed.command
        // Sent with code 2 and FOLLOW, the new command's goal becomes alice herself as an entity.
        Wire.send(alice, SquadCmdPayload(2, placed.id.toString(), SquadOrder.FOLLOW.ordinal, ""))
        assertNotEquals(retreat, placed.command)
        assertEquals(ObjectiveKey.Entity("minecraft:overworld", alice.uuid), placed.command!!.goal)
    }

    @Test
    fun `the details screen shows the planner's tactic and phase, and an attack on a focused enemy completes when he dies`() {
        val men = List(3) { Wire.npc(level, it * 2.0 + 0.5, 0.5) }
        val squad = manager.raise(alice.uuid, BLUE, men)
        men.forEach(level::addFreshEntity)
        manager.setObjective(level, squad.id, BlockPos(2, 64, 30))
        Wire.connect(alice)
        Wire.send(alice, HudOrderPayload(squad.id.toString(), SquadOrder.ATTACK.ordinal))
        ticks(60)
        // Sent with code 10, the last SquadDetailsPayload received is then read for the tactic and
        // phase.
        Wire.send(alice, SquadCmdPayload(10, squad.id.toString(), 0, ""))
        val details = Wire.received<SquadDetailsPayload>().last().data
        assertEquals(NativeTactics.strategy(level, squad.id)!!.name, details.getString("Tactic"))
        assertEquals(NativeTactics.attackPhase(men.first())!!.name, details.getString("Phase"))

        // The zombie is 200 blocks off along z and never added, so only its death, not a fight,
        // can complete the attack.
        val zombie = Zombie.TYPE.create(level).apply { moveTo(2.0, 64.0, 200.0, 0f, 0f) }
        manager.setFocus(squad.id, zombie.uuid)
        Wire.send(alice, HudOrderPayload(squad.id.toString(), SquadOrder.ATTACK.ordinal))
        ticks(20)
        zombie.hurt(level.damageSources().generic(), 100f)
        ticks(60)
        // After the target dies, the command is COMPLETED as target_destroyed and the squad falls
        // back to DEFEND.
        assertEquals(CommandOutcome.COMPLETED to "target_destroyed", squad.commandOutcome to squad.commandReason)
        assertEquals(SquadOrder.DEFEND, squad.order)
    }

    @Test
    fun `a soldier who dies leaves the roster, one who is unloaded stays on it`() {
        // The men are made without being added so the squad is raised before any of them is in the
        // level.
        val (dies, unloads, stays) = List(3) { spawnNpc(level, it * 2.0, add = false) }
        val squad = manager.raise(alice.uuid, BLUE, listOf(dies, unloads, stays))
        listOf(dies, unloads, stays).forEach(level::addFreshEntity)
        dies.hurt(level.damageSources().generic(), 100f)
        // Removal with UNLOADED_TO_CHUNK keeps the man listed; only the death drops him.
        unloads.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK)
        assertEquals(listOf(unloads.uuid, stays.uuid), squad.members)
    }

    @Test
    fun `a squad whose men are all dead is drawn where it was last seen`() {
        val man = spawnNpc(level, 10.5, 4.5)
        val squad = manager.raise(alice.uuid, BLUE, listOf(man))
        // Twenty ticks let the squad record a sighting at (10.5, 4.5).
        ticks(20)
        man.moveTo(30.5, 64.0, -8.5, 0f, 0f)
        // The move and the death happen with no tick between them, so the map still places the
        // squad at x 10, z 4 rather than at x 30, z -8.
        man.hurt(level.damageSources().generic(), 100f)
        // Type 10 is the NBT compound tag type, so the list is read as squad tags.
        val drawn = MapFeed.build(server, level, alice.uuid, BLUE).getList("Squads", 10).single() as CompoundTag
        assertEquals(squad.id, drawn.getUUID("Id"))
        assertTrue(drawn.getBoolean("Asleep"))
        assertEquals(listOf(10, 4), listOf(drawn.getInt("X"), drawn.getInt("Z")))
    }

    @Test
    fun `a soldier's side is the one he was raised for unless his scoreboard team names another, and medics treat it`() {
        val medic = spawnNpc(level, 0.0).apply { npcClass = NpcClass.MEDIC; spawnFaction = BLUE }
        // The wounded man has 6 health and no medkits of his own, so any healing in the 200 ticks
        // must come from the medic.
        val wounded = spawnNpc(level, 3.0).apply { spawnFaction = BLUE; health = 6f; medkitsLeft = 0 }
        manager.raise(alice.uuid, BLUE, listOf(medic, wounded)).let { squad -> listOf(medic, wounded).forEach { it.squadId = squad.id } }
        ticks(200)
        assertTrue(wounded.health > 6f)
        assertEquals(BLUE, SquadTeams.factionOf(wounded))
        // Joining the red scoreboard team overrides the faction he was spawned for.
        join(wounded, "red")
        assertEquals(RED, SquadTeams.factionOf(wounded))
    }

    @Test
    fun `a medic who has dressed a patient for a while follows him when he steps away`() {
        val medic = spawnNpc(level, 0.0).apply { npcClass = NpcClass.MEDIC; spawnFaction = BLUE }
        // He starts at 1 health with no medkits, so his health can only rise through the medic.
        val wounded = spawnNpc(level, 3.0).apply { spawnFaction = BLUE; health = 1f; medkitsLeft = 0 }
        manager.raise(alice.uuid, BLUE, listOf(medic, wounded)).let { squad -> listOf(medic, wounded).forEach { it.squadId = squad.id } }
        var waited = 0
        // The loop waits until he reaches 13 health or 400 ticks pass, and [waited] is reported if
        // the test fails.
        while (wounded.health < 13f && waited++ < 400) ticks(1)
        // He steps 5 blocks along x, and the medic has 40 ticks to close within 3 blocks.
        wounded.moveTo(wounded.x + 5.0, wounded.y, wounded.z, 0f, 0f)
        ticks(40)
        assertTrue(medic.distanceTo(wounded) < 3f, "medic ${medic.distanceTo(wounded)} away after $waited ticks")
    }
}

/*
 * Tests experience paid for fighting: a flat award to every soldier once a fight goes quiet, and
 * pay to operators for blast damage their drone or mortar shell does. Each test spawns NPCs on
 * teams blue and red. The server then runs until the enemy is hurt or a set number of ticks has
 * passed. Finally the test checks the experience recorded on the friendly NPCs.
 */
package com.ixrenex.squad.experience

import com.atsuishio.superbwarfare.entity.vehicle.MortarEntity
import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.ai.integration.CrewHand
import com.ixrenex.squad.ai.integration.FireSupportWorld
import com.ixrenex.squad.ai.integration.TubeLaying
import com.ixrenex.squad.ai.tactics.FireSource
import com.ixrenex.squad.ai.tactics.FireTarget
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.join
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.spawnNpc
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.entity.MobSpawnType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Experience from a fight: participation for every soldier, and the blasts of drones and shells paying their operators. */
class StrikeCreditTest {
    private val server = TestWorld.server()
    private val level = server.overworld()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    private fun tick(n: Int) = repeat(n) { server.tickServer { true } }

    @Test
    fun `every soldier who was in a fight is paid for taking part once it is quiet`() {
        val men = List(2) { spawnNpc(level, it * 2.0, team = "blue") }
        // The two men's ids must fall on both parities, so the award is checked for an even id and
        // an odd one.
        assertEquals(setOf(0, 1), men.map { it.id % 2 }.toSet())
        // The enemy never enters the level and only serves as the source of the damage.
        val enemy = spawnNpc(level, 20.0, team = "red", add = false)
        men.forEach { it.hurt(DamageSource("gunfire", enemy, enemy), 1f) }
        // After 620 ticks with no more fighting, each man has been paid exactly 20 for taking
        // part.
        tick(620)
        men.forEach { assertEquals(20.0, it.experience, 1e-9) }
    }

    @Test
    fun `a drone operator flies his drone onto the enemy he spots, and its blast pays him`() {
        // The operator is created like a spawned soldier: class set before finalizeSpawn so he
        // gets his kit, then he joins blue and enters the level.
        val operator = NeoForgeEntities.NPC.get().create(level).apply {
            npcClass = NpcClass.DRONE_OPERATOR
            moveTo(0.5, 64.0, 0.5, 0f, 0f)
            finalizeSpawn(level, level.getCurrentDifficultyAt(blockPosition()), MobSpawnType.COMMAND, null)
            join(this, "blue")
            level.addFreshEntity(this)
        }
        val enemy = spawnNpc(level, 0.5, 80.0, team = "red")
        var ticks = 0
        // No drone is placed by the test, so within 400 ticks the operator must bring one onto the
        // enemy 80 blocks off.
        while (enemy.health == enemy.maxHealth && ticks++ < 400) tick(1)
        assertTrue(enemy.health < enemy.maxHealth, "unhurt after $ticks ticks")
        // The blast must leave the operator himself unhurt.
        assertEquals(operator.maxHealth, operator.health)
        assertTrue(operator.experience > 0.0)
    }

    @Test
    fun `a shell from a tube its operator laid pays him for the enemy it hurts`() {
        val tube = MortarEntity(EntityType.Builder.of(::MortarEntity, MobCategory.MISC).build("mortar"), level)
        tube.setPos(0.5, 64.0, 0.5)
        level.addFreshEntity(tube)
        val operator = spawnNpc(level, 2.0, team = "blue")
        val enemy = spawnNpc(level, 0.5, 40.0, team = "red")
        // The operator lays the tube on the enemy's UUID as his own sighting, and a shell is
        // loaded with no loader assigned.
        TubeLaying(operator, CrewHand(operator), FireSupportWorld(level))
            .fire(tube, FireTarget(FireSource.OWN_SIGHTING, enemy.uuid.toString()), level.gameTime)
        Ports.mortars.loadShell(tube)
        var ticks = 0
        while (enemy.health == enemy.maxHealth && ticks++ < 300) tick(1)
        assertTrue(enemy.health < enemy.maxHealth, "unhurt after $ticks ticks")
        // The shell's damage pays the operator who laid the tube.
        assertTrue(operator.experience > 0.0)
    }
}

/*
 * Checks that a mortar shell fired by a two-man crew pays the loader as much as the operator.
 * MortarClaims makes the first NPC assigned to a tube its operator and the second its loader. The
 * operator lays the tube on an enemy 40 blocks off through TubeLaying, a shell is loaded, and the
 * server runs until the enemy is hurt.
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
import com.ixrenex.squad.entity.ai.MortarClaims
import com.ixrenex.squad.spawnNpc
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A shell fired by a crew, though owned by its tube, pays the loader at his post his half. */
class LoaderShareTest {
    private val server = TestWorld.server()
    private val level = server.overworld()

    @AfterEach
    fun stop() = TestWorld.stop(server).also { MortarClaims.clearAll() }

    @Test
    fun `the loader at his post is paid half of what the tube's shell earns`() {
        // The mortar entity type is built inline from a builder, not taken from a registry.
        val tube = MortarEntity(EntityType.Builder.of(::MortarEntity, MobCategory.MISC).build("mortar"), level)
        tube.setPos(0.5, 64.0, 0.5)
        level.addFreshEntity(tube)
        val operator = spawnNpc(level, -1.0, team = "blue")
        val loader = spawnNpc(level, 2.0, team = "blue")
        assertEquals(MortarClaims.Role.OPERATOR, MortarClaims.assign(tube, operator))
        assertEquals(MortarClaims.Role.LOADER, MortarClaims.assign(tube, loader))
        val enemy = spawnNpc(level, 0.5, 40.0, team = "red")
        // The fire target names the enemy by his UUID string as the operator's own sighting.
        TubeLaying(operator, CrewHand(operator), FireSupportWorld(level))
            .fire(tube, FireTarget(FireSource.OWN_SIGHTING, enemy.uuid.toString()), level.gameTime)
        Ports.mortars.loadShell(tube)
        var ticks = 0
        // Up to 300 ticks are allowed for the shell to land.
        while (enemy.health == enemy.maxHealth && ticks++ < 300) server.tickServer { true }
        assertTrue(enemy.health < enemy.maxHealth, "unhurt after $ticks ticks")
        assertTrue(loader.experience > 0.0)
        // The loader's pay equals the operator's, each half of what the shell earned.
        assertEquals(operator.experience, loader.experience, 1e-9)
    }
}

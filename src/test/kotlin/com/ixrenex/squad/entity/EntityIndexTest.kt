/*
 * Checks that the per-level indexes of grenades, smoke clouds and drones follow entities as they
 * are added and discarded. A second ServerLevel on the same server holds a grenade that must be
 * listed only under that level. A drone is listed only while it has a controller. It must still
 * leave the index when it is discarded after its controller is cleared.
 */
package com.ixrenex.squad.entity

import com.atsuishio.superbwarfare.entity.projectile.HandGrenadeEntity
import com.atsuishio.superbwarfare.entity.projectile.M18SmokeGrenadeEntity
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity
import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.squad.npc
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** The grenade, smoke and drone indexes follow entities into and out of levels. */
class EntityIndexTest {
    @Test
    fun `entities join the index that accepts them in their own level and leave it as they leave`() {
        val server = TestWorld.server()
        val level = server.overworld()
        // A second dimension on the same server lets the indexes be checked for keeping levels
        // apart.
        val other = ServerLevel(server, ResourceKey.create(Registries.DIMENSION, com.ixrenex.squad.ModIdentity.loc("other")))
        val thrower = npc(level)
        val grenade = HandGrenadeEntity(thrower, level)
        val smoke = M18SmokeGrenadeEntity(thrower, level, 100)
        val drone = DroneEntity(DroneEntity.TYPE, level).apply { controller = UUID.randomUUID() }
        // A drone with no controller is added too, but only the controlled drone is expected in
        // the drone index.
        val idle = DroneEntity(DroneEntity.TYPE, level)
        val away = HandGrenadeEntity(thrower, other)
        listOf(grenade, smoke, drone, idle).forEach(level::addFreshEntity)
        other.addFreshEntity(away)

        // Each index lists only its own kind in the overworld, and the grenade in the other level
        // appears only there.
        assertEquals(listOf(grenade), GrenadeRegistry.all(level).toList())
        assertEquals(listOf(smoke), SmokeCloudRegistry.all(level).toList())
        assertEquals(listOf(drone), DroneRegistry.all(level).toList())
        assertEquals(listOf(away), GrenadeRegistry.all(other).toList())

        // Discarding empties the overworld's indexes, while the other level's grenade stays
        // listed.
        listOf(grenade, smoke, drone).forEach { it.discard() }
        assertTrue(GrenadeRegistry.all(level).isEmpty())
        assertTrue(SmokeCloudRegistry.all(level).isEmpty())
        assertTrue(DroneRegistry.all(level).isEmpty())
        assertEquals(listOf(away), GrenadeRegistry.all(other).toList())

        // A drone whose pilot let go of it still leaves as it goes.
        val flown = DroneEntity(DroneEntity.TYPE, level).apply { controller = UUID.randomUUID() }
        level.addFreshEntity(flown)
        flown.controller = null
        flown.discard()
        assertTrue(DroneRegistry.all(level).isEmpty())
        // The server is stopped here because this test builds its own server rather than using a
        // field.
        TestWorld.stop(server)
    }
}

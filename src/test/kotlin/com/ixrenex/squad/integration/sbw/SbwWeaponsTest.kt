/*
 * Drives the weapons mod through the grenade and gun ports against NPCs spawned in a running test
 * server, and ticks the server so projectiles fly and fuses burn. Each test spawns its own NPCs on
 * teams and checks the outcome through the same port calls the squad code uses. The server is
 * stopped after every test, so no entity carries over.
 */
package com.ixrenex.squad.integration.sbw

import com.atsuishio.superbwarfare.entity.projectile.HandGrenadeEntity
import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.domain.port.GrenadeKind
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.join
import com.ixrenex.squad.spawnNpc
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The weapons mod through the ports: grenades thrown and predicted, guns issued and fired. */
class SbwWeaponsTest {
    /**
     * Every test instance starts a server and takes its overworld, and the AfterEach below stops
     * it, so each test sees a fresh world.
     */
    private val server = TestWorld.server()
    private val level = server.overworld()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /**
     * Builds an id in the weapons mod's namespace, such as sbw("rpg") for its launcher.
     */
    private fun sbw(path: String) = ResourceLocation.fromNamespaceAndPath("superbwarfare", path)

    @Test
    fun `a grenade thrown through the port lands by the enemy and its blast hurts him`() {
        val thrower = spawnNpc(level, 0.0, team = "blue")
        val enemy = spawnNpc(level, 10.0, team = "red", yaw = 90f)
        // The thrower stands at x 0 and the enemy 10 blocks off on the other team; the throw must
        // be accepted before any grenade exists.
        assertTrue(Ports.grenades.throwAt(thrower, level, enemy.position(), Vec3.ZERO, GrenadeKind.OFFENSIVE, 2.0))
        // single() also proves that exactly one grenade was spawned within 3 blocks of the
        // thrower.
        val grenade = level.getEntitiesOfClass(HandGrenadeEntity::class.java, thrower.boundingBox.inflate(3.0)) { true }.single()
        assertTrue(Ports.grenades.isTimedGrenade(grenade))
        // After 99 ticks the grenade should lie within 2 blocks of the enemy with its fuse still
        // running, so he is unhurt. One more tick bursts it, removes it and hurts him, while the
        // thrower 10 blocks away stays whole.
        repeat(99) { server.tickServer { true } }
        assertTrue(grenade.position().distanceTo(enemy.position()) < 2.0, "landed at ${grenade.position()}")
        assertEquals(enemy.maxHealth, enemy.health)
        server.tickServer { true }
        assertTrue(grenade.isRemoved)
        assertTrue(enemy.health < enemy.maxHealth)
        assertEquals(thrower.maxHealth, thrower.health)
    }

    @Test
    fun `a throw is refused through a friend, passes an enemy only when offensive`() {
        val thrower = spawnNpc(level, 0.0, team = "blue")
        // The target is 12 blocks along x; with nobody in the line, even a defensive throw has a
        // landing.
        val target = Vec3(12.0, 64.0, 0.0)
        assertNotNull(Ports.grenades.landing(thrower, level, target, Vec3.ZERO, GrenadeKind.DEFENSIVE, 2.0, false))
        // A red man at x 4 now stands in the line, and only the offensive kind may pass him.
        val between = spawnNpc(level, 4.0, team = "red")
        assertNotNull(Ports.grenades.landing(thrower, level, target, Vec3.ZERO, GrenadeKind.OFFENSIVE, 2.0, false))
        assertNull(Ports.grenades.landing(thrower, level, target, Vec3.ZERO, GrenadeKind.DEFENSIVE, 2.0, false))
        // Once he joins the thrower's team he blocks every throw, unless true is passed as the
        // last argument.
        join(between, "blue")
        assertNull(Ports.grenades.landing(thrower, level, target, Vec3.ZERO, GrenadeKind.OFFENSIVE, 2.0, false))
        assertNotNull(Ports.grenades.landing(thrower, level, target, Vec3.ZERO, GrenadeKind.OFFENSIVE, 2.0, true))
        // The blast radius the port reports is 6 blocks.
        assertEquals(6.0, Ports.grenades.blastRadius)
    }

    @Test
    fun `a gun is issued with a full magazine and the rest in reserve, fires and reloads until empty and hits what it aims at`() {
        val shooter = spawnNpc(level, 0.0)
        val mark = spawnNpc(level, 8.0)
        // Asking for 9 rounds of the m_1911 gives a magazine of 7 and 2 in reserve. Asking for 5
        // rounds of the glock_17 fits them all in the magazine and leaves none in reserve.
        val gun = Ports.guns.issue(sbw("m_1911"), shooter, 9)
        assertEquals(7 to 2, Ports.guns.roundsLeft(gun) to Ports.guns.reserve(gun))
        val few = Ports.guns.issue(sbw("glock_17"), shooter, 5)
        assertEquals(5 to 0, Ports.guns.roundsLeft(few) to Ports.guns.reserve(few))
        // An unknown id gives an empty stack, and an empty stack has no rounds.
        assertTrue(Ports.guns.issue(sbw("nothing"), shooter, 5).isEmpty)
        assertTrue(Ports.guns.isLauncher(Ports.guns.issue(sbw("rpg"), shooter, 1)))
        assertEquals(0, Ports.guns.roundsLeft(ItemStack.EMPTY))

        // Firing fails while nothing is in the hand.
        assertFalse(Ports.guns.fire(shooter, mark.eyePosition, 0.0))
        shooter.setItemInHand(InteractionHand.MAIN_HAND, gun)
        assertEquals(7, Ports.guns.inHand(shooter)!!.rounds)
        assertTrue(Ports.guns.fire(shooter, mark.eyePosition, 0.0))
        assertEquals(14f, mark.health)
        // One shot on the mark and eight more at a point 8 blocks off and above use all 9 rounds,
        // reloading from the reserve. The tenth shot fails, and the gun in hand has no ammo left.
        repeat(8) { assertTrue(Ports.guns.fire(shooter, Vec3(0.0, 70.0, 8.0), 0.0)) }
        assertFalse(Ports.guns.fire(shooter, mark.eyePosition, 0.0))
        assertFalse(Ports.guns.inHand(shooter)!!.hasAmmo())
        // Topping the empty gun up with 40 gives 7 in the magazine and 33 in reserve, the 40 split
        // between them.
        Ports.guns.topUpReserve(gun, 40)
        assertEquals(7 to 33, Ports.guns.roundsLeft(gun) to Ports.guns.reserve(gun))
    }
}

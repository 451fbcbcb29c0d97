/*
 * Covers the NPC soldier's fire on a live server, and the NpcActivities claim rules apart from any
 * world. In the first test a COVER claim lets the shooter pick his target but keeps him from
 * firing until it is released. The second test drives NpcActivities with explicit tick numbers. It
 * checks which activity holds each capability, when claims lapse, how several owners share one
 * activity and which activities exclude each other.
 */
package com.ixrenex.squad.entity

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity.*
import com.ixrenex.squad.spawnNpc
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.InteractionHand
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** The NPC soldier: his brain notices an enemy and fires at him; his activity claims. */
class NpcSoldierTest {
    @Test
    fun `an NPC notices an enemy of another faction and shoots him once no claim holds his fire`() {
        val server = TestWorld.server()
        val level = server.overworld()
        val shooter = spawnNpc(level, -6.0, team = "blue")
        val enemy = spawnNpc(level, 6.0, team = "red", yaw = 90f)
        spawnNpc(level, -3.0, 2.0, team = "blue")
        shooter.setItemInHand(InteractionHand.MAIN_HAND,
            Ports.guns.issue(ResourceLocation.fromNamespaceAndPath("superbwarfare", "glock_17"), shooter, 85))
        // The test instance itself serves as the claim's owner token.
        shooter.claim(COVER, this)
        repeat(40) { server.tickServer { true } }
        // Within 40 ticks he has taken the enemy as target but, under the COVER claim, has not
        // hurt him.
        assertSame(enemy, shooter.target)
        assertEquals(enemy.maxHealth, enemy.health)

        shooter.release(COVER, this)
        var ticks = 0
        while (enemy.health == enemy.maxHealth && ticks++ < 100) server.tickServer { true }
        assertTrue(enemy.health < enemy.maxHealth, "unhurt after $ticks ticks")
        // Exactly one shot was fired, so the 85 issued rounds become 16 in the magazine and 68 in
        // reserve.
        assertEquals(1, shooter.fireObservation.shots)
        assertEquals(16 to 68, Ports.guns.roundsLeft(shooter.mainHandItem) to Ports.guns.reserve(shooter.mainHandItem))
        TestWorld.stop(server)
    }

    @Test
    fun `the latest-declared live claim holds a cap, claims lapse and are released, exclusions are reported`() {
        val log = mutableListOf<String>()
        // Each claim change is logged as a line of text through the callback.
        val acts = NpcActivities { log += it }
        val order = Any()
        val cover = Any()
        // Ticks are passed explicitly, and a first claim excludes nothing, so the returned set is
        // empty.
        assertEquals(emptySet<NpcActivity>(), acts.claim(ORDER, order, 0))
        // With a lifetime of 10 the COVER claim holds at tick 9 and has lapsed at tick 10, when
        // ORDER holds the feet again.
        acts.claim(COVER, cover, 0, lifetime = 10)
        assertEquals(COVER, acts.holder(Cap.FEET, 9))
        assertEquals("claimed COVER holder=COVER preempted=ORDER", log.last())
        assertFalse(acts.mayFor(TACTIC, Cap.FIRE, 9))
        // TACTIC may fire only when the predicate accepts the COVER claim's owner, while EVADE may
        // fire regardless.
        assertTrue(acts.mayFor(TACTIC, Cap.FIRE, 9) { it === cover })
        assertTrue(acts.mayFor(EVADE, Cap.FIRE, 9))
        assertEquals(ORDER, acts.holder(Cap.FEET, 10))
        // claimAlone refuses while another activity is held, but succeeds for ORDER, which the
        // same owner already holds.
        assertFalse(acts.claimAlone(COVER, Any(), 10))
        assertTrue(acts.claimAlone(ORDER, order, 10))

        val second = Any()
        acts.claim(ORDER, second, 10)
        // ORDER has two owners, so it stays held until both have released it.
        acts.release(ORDER, order, 10)
        assertTrue(acts.has(ORDER, 10))
        acts.release(ORDER, second, 10)
        assertFalse(acts.has(ORDER, 10))

        acts.claim(DRONE, order, 10)
        // Claiming VEHICLE drops the DRONE claim and reports it, and the next line lists every
        // activity VEHICLE excludes.
        assertEquals(setOf(DRONE), acts.claim(VEHICLE, order, 10))
        assertEquals(setOf(DRONE, MORTAR_CREW, DUG_IN), NpcActivities.excluding(VEHICLE))
        // VEHICLE then owns hands and feet and holds the look.
        assertTrue(acts.ownsHandsAndFeet(10))
        assertEquals(VEHICLE, acts.holder(Cap.LOOK, 10))
    }
}

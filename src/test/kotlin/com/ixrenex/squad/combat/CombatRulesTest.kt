/*
 * Checks the combat rules on a live test server: spotting times and their limits, noticing built
 * up over scans, smoke blocking sight, friendly-fire lanes and shot direction, the per-tick
 * raycast budget, and how hostile mobs pick NPC targets. Pure calculations such as SpottingTime
 * and ShotAim are called directly. Noticing, smoke and mob behaviour are driven by ticking the
 * level or the whole server. Every test spawns its own entities into the overworld, and the server
 * is stopped after each test so nothing carries over.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.join
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import com.ixrenex.squad.spawnNpc
import com.ixrenex.squad.team.SquadTeams
import java.util.UUID
import net.minecraft.world.entity.ai.targeting.TargetingConditions
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import com.ixrenex.squad.combat.SpottingTime.Observer
import com.ixrenex.squad.combat.SpottingTime.Target

/** The combat rules: spotting, noticing, smoke, firing lanes, aim, the ray budget and hostile mobs. */
class CombatRulesTest {
    private val server = TestWorld.server()
    private val level = server.overworld()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    @Test
    fun `spotting time grows with distance and conditions and stops at the reach of light, rank and stealth`() {
        val elite = Observer.of(NpcRank.ELITE, NpcClass.RIFLEMAN)
        val recruit = Observer.of(NpcRank.RECRUIT, NpcClass.RIFLEMAN)
        // An elite rifleman looking at an unhidden target 50 blocks off in full light needs 0.5
        // seconds divided by 1.2, about 0.417.
        assertEquals(0.5 / 1.2, SpottingTime.seconds(elite, Target(50.0, 15))!!, 1e-9)
        // Being off axis, crouching and behind two grass blocks multiply that time together, so
        // 0.417 × 1.5 × 2.25 × 2 comes to about 2.81 seconds.
        assertEquals(0.5 / 1.2 * 1.5 * 2.25 * 2, SpottingTime.seconds(elite, Target(50.0, 15, offAxis = 1.0, crouching = true, grassBlocks = 2))!!, 1e-9)
        // A wary recruit looking 20 blocks into darkness needs 0.248 × 5 × 2 / 1.25, which is
        // 1.984 seconds.
        assertEquals(0.248 * 5 * 2 / 1.25, SpottingTime.seconds(recruit.wary(), Target(20.0, 0))!!, 1e-9)
        // Null means the target is never spotted: 90 blocks is past a recruit rifleman's reach,
        // yet the next line shows a recruit sniper still gets a time there.
        assertNull(SpottingTime.seconds(recruit, Target(90.0, 15)))
        assertNotNull(SpottingTime.seconds(Observer.of(NpcRank.RECRUIT, NpcClass.SNIPER), Target(90.0, 15)))
        // At light level 2 even an elite gets no time at 33 blocks, so darkness cuts reach as well
        // as slowing spotting.
        assertNull(SpottingTime.seconds(elite, Target(33.0, 2)))
        // At 110 blocks, a stealthy target and rain each put the target out of an elite's reach.
        assertNull(SpottingTime.seconds(elite, Target(110.0, 15, stealthy = true)))
        assertNull(SpottingTime.seconds(elite, Target(110.0, 15, weather = SpottingTime.Weather.RAIN)))
    }

    @Test
    fun `noticing carries the look over scans, decays it unseen and gives away a shooter at once`() {
        val observer = spawnNpc(level, 0.0, add = false)
        val far = spawnNpc(level, 40.0, add = false)
        val noticing = Noticing("test")
        // Each look ends the scan at the current game time, so progress toward noticing carries
        // from one look to the next.
        fun look(at: com.ixrenex.squad.entity.NpcEntity = far) = noticing.noticed(observer, level, at, 0.0).also { noticing.endScan(level.gameTime) }
        assertFalse(look())
        repeat(4) { level.tick() }
        // The first look at 40 blocks falls short, and after four ticks the second look completes
        // the notice.
        assertTrue(look())

        val other = spawnNpc(level, 40.0, 3.0, add = false)
        assertFalse(look(other))
        // Four scans end without a look at the new target, so the progress from its first look
        // decays, and four more looks on the following ticks still fail.
        repeat(4) { level.tick(); noticing.endScan(level.gameTime) }
        repeat(4) { level.tick(); assertFalse(look(other)) }

        val beyond = spawnNpc(level, 95.0, add = false)
        assertFalse(look(beyond))
        // Forty ticks of watching never notice a target at 95 blocks.
        repeat(40) { level.tick(); assertFalse(look(beyond)) }
        // Recording a shot gives him away, and the very next look notices him.
        beyond.lastShotTick = 0
        assertTrue(look(beyond))
    }

    @Test
    fun `a smoke cloud that is out screens sight until it burns out`() {
        val a = spawnNpc(level, -4.0)
        val b = spawnNpc(level, 4.0, yaw = 90f)
        // The smoke lands between the two NPCs, who stand 8 blocks apart, and the cloud is not yet
        // out, so sight is still clear.
        Ports.grenades.throwSmoke(a, level, Vec3(0.0, 64.0, 0.0))
        assertTrue(DetectionSightline.canSee(a, b))
        // Thirty server ticks let the cloud form, and 420 more let it burn out so that sight
        // returns.
        repeat(30) { server.tickServer { true } }
        assertFalse(DetectionSightline.canSee(a, b))
        repeat(420) { server.tickServer { true } }
        assertTrue(DetectionSightline.canSee(a, b))
    }

    @Test
    fun `a firing lane is clear of enemies and of friends at the target, not of friends in between`() {
        val shooter = spawnNpc(level, 0.0, team = "blue")
        val aim = Vec3(10.0, 65.6, 0.0)
        // The lane runs from the shooter at the origin to an aim point 10 blocks along x, and only
        // the assessment's lineClear matters here.
        fun clear() = FriendlyFireGuard.assess(shooter, aim, shooter.spread, Vec3(10.0, 64.0, 0.0), 0.0).lineClear
        val other = spawnNpc(level, 5.0, team = "red")
        // A red NPC halfway along the line does not block the lane.
        assertTrue(clear())
        join(other, "blue")
        // Once he joins the shooter's blue team, the same spot blocks it.
        assertFalse(clear())
        // Four blocks to the side, he is off the lane.
        other.setPos(5.0, 64.0, 4.0)
        assertTrue(clear())
        // Half a block from the target point, a friend does not block the lane either.
        other.setPos(9.5, 64.0, 0.5)
        assertTrue(clear())

        assertEquals(Vec3(1.0, 0.0, 0.0), ShotAim.direction(Vec3.ZERO, Vec3(10.0, 0.0, 0.0)))
        // With a pitch of -30 given, the given pitch sets the elevation rather than the target,
        // which sits only about 16.7 degrees up: y = sin 30° = 0.5 and x = cos 30° ≈ 0.866.
        val arc = ShotAim.direction(Vec3.ZERO, Vec3(10.0, 3.0, 0.0), -30f)
        assertEquals(0.5, arc.y, 1e-9)
        assertEquals(Math.sqrt(0.75), arc.x, 1e-9)
    }

    @Test
    fun `the ray budget deals one turn a key, 32 a tick, keeps a turn for a key left waiting and refuses nesting`() {
        val budget = RaycastWorkBudget()
        // Keys are built from a UUID with n as its low bits, so each n is a distinct key.
        fun key(n: Int, work: TickBudget.Work = TickBudget.Work.POSITIONS) = RaycastWorkBudget.Key(UUID(0, n.toLong()), work)
        // In one tick the first 32 keys each get a turn, while a second turn for key 1 and any
        // turn for key 33 are refused.
        assertTrue((1..32).all { budget.acquire(key(it), 1) })
        assertFalse(budget.acquire(key(1), 1))
        assertFalse(budget.acquire(key(33), 1))
        (1..32).forEach { budget.release(key(it), false) }
        // Next tick only 31 of the 40 new keys get turns, because one of the 32 places is kept for
        // key 33, which was refused and left waiting, and the next line shows it gets in.
        assertEquals(31, (101..140).count { budget.acquire(key(it), 2) })
        assertTrue(budget.acquire(key(33), 2))

        // Charging 500 × 3 units of work against tick 3 exhausts it, so neither a new key nor any
        // further work fits in that tick.
        repeat(500) { budget.charge(3) }
        assertFalse(budget.acquire(key(200), 3))
        assertFalse(budget.available(3))

        val npc = spawnNpc(level, 0.0)
        // A search started inside another search throws IllegalStateException, while the outer
        // search still returns its own result.
        assertEquals("done", TickBudget.search(npc, TickBudget.Work.COVER, "deferred") {
            assertThrows<IllegalStateException> { TickBudget.search(npc, TickBudget.Work.POSITIONS, "x") { "y" } }
            "done"
        })
        // The NPC has already had its COVER turn this tick, so a second search returns the
        // fallback value without running the block.
        assertEquals("deferred", TickBudget.search(npc, TickBudget.Work.COVER, "deferred") { "again" })
    }

    @Test
    fun `a hostile mob threatens NPCs it is free to attack and hunts the nearest`() {
        val mob = Zombie.TYPE.create(level).apply { moveTo(0.0, 64.0, 0.0, 0f, 0f) }
        level.addFreshEntity(mob)
        val near = spawnNpc(level, 3.0, team = "blue")
        val far = spawnNpc(level, 8.0)
        // The zombie is hostile to both NPCs, while the two NPCs are not hostile to each other.
        assertTrue(SquadTeams.isHostile(near, mob) && SquadTeams.isHostile(far, mob) && !SquadTeams.isHostile(near, far))
        // With no target, a mob threatens any NPC it may attack, and nearestNpc picks the closer
        // one within 16 blocks.
        assertTrue(HostileMobs.threatens(mob, far))
        assertSame(near, HostileMobs.nearestNpc(mob, TargetingConditions.forCombat(), AABB(mob.position(), mob.position()).inflate(16.0)))
        mob.target = near
        // Once the mob has a target, it threatens only that target.
        assertTrue(HostileMobs.threatens(mob, near))
        assertFalse(HostileMobs.threatens(mob, far))
        near.discard()
        mob.target = null
        // With the near NPC gone and the target cleared, the search falls to the far one.
        assertSame(far, HostileMobs.nearestNpc(mob, TargetingConditions.forCombat(), AABB(mob.position(), mob.position()).inflate(16.0)))
    }
}

/*
 * Exercises squad orders by raising real NPC squads on a test server and ticking it. Each test
 * either waits for a position or order change through [tickUntil], or drives SquadMarch and
 * MemberDuties directly. [raise] fixes the setup order: men are made, raised into a squad, added
 * to the level, then given an objective and finally an order.
 */
package com.ixrenex.squad.squad

import com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity
import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.CombatDuty
import com.ixrenex.squad.ai.tactics.DutyInputs
import com.ixrenex.squad.ai.tactics.FrontProposal
import com.ixrenex.squad.ai.tactics.MemberDuties
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.SquadMarch
import com.ixrenex.squad.network.Wire
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcClass.GRENADIER
import com.ixrenex.squad.npc.NpcClass.RIFLEMAN
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.spawnNpc
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Orders move the men: the march under ORDER, long moves in steps, following, patrol routes, class pace. */
class OrderMarchTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets these fields anew and [stop] shuts
     * the server after it.
     */
    private val server = TestWorld.server()
    private val level = server.overworld()
    private val owner = Wire.join(server, "owner")
    private val squads = SquadManager.get(level)

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /** A squad of [classes] raised by the owner at the origin, given [order] and [objective]. */
    private fun raise(order: SquadOrder, objective: BlockPos?, vararg classes: NpcClass): Pair<Squad, List<NpcEntity>> {
        // The men stand 1.5 blocks apart along x and are not yet in the level when the squad is
        // raised from them.
        val men = classes.mapIndexed { i, kind -> spawnNpc(level, i * 1.5, add = false).apply { npcClass = kind } }
        val squad = squads.raise(owner.uuid, SquadFaction.BLUE, men)
        men.forEach(level::addFreshEntity)
        // The objective is set before the order, so the order starts with its objective already in
        // place.
        squads.setObjective(level, squad.id, objective)
        squads.setOrder(squad.id, order)
        return squad to men
    }

    /** Ticks the server until [done], at most [limit] ticks; true when done. */
    private fun tickUntil(limit: Int, done: () -> Boolean): Boolean {
        // The condition is checked before each tick, so one already true costs no ticks; after
        // [limit] ticks it is checked once more.
        repeat(limit) {
            if (done()) return true
            server.tickServer { true }
        }
        return done()
    }

    /**
     * Horizontal distance only, so a difference in height never fails an arrival check.
     */
    private fun NpcEntity.within(range: Double, at: Vec3) = position().subtract(at).horizontalDistance() <= range

    @Test
    fun `men whose duty is to follow the order walk under ORDER to their places at the objective`() {
        // The objective block (0, 64, -40) is checked below against its centre (0.5, 64, -39.5),
        // within 3 blocks.
        val (_, men) = raise(SquadOrder.MOVE, BlockPos(0, 64, -40), RIFLEMAN, RIFLEMAN, RIFLEMAN)
        // A condition that is never true simply runs exactly 20 ticks, long enough for duties to
        // be handed out.
        tickUntil(20) { false }
        assertTrue(men.all { it.holds(NpcActivity.ORDER) })
        // Arrival means every man is in place and has also dropped the ORDER activity.
        val arrived = tickUntil(600) { men.all { it.within(3.0, Vec3(0.5, 64.0, -39.5)) && !it.holds(NpcActivity.ORDER) } }
        assertTrue(arrived, men.map { it.position() }.toString())
    }

    @Test
    fun `under an attack the walk keeps the approach's pace, shelling lifts it and a target ends the walk`() {
        val (_, men) = raise(SquadOrder.ATTACK, BlockPos(0, 64, -40), RIFLEMAN, RIFLEMAN, RIFLEMAN, RIFLEMAN)
        tickUntil(30) { false }
        val walker = men.first { it.holds(NpcActivity.ORDER) }
        // The approach pace under ATTACK is 0.6 of the 0.3 base speed, which is 0.18.
        assertEquals(0.3 * 0.6, walker.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9)

        // Damage from a mortar shell explosion is the shelling that should lift the slowed pace.
        walker.hurt(level.damageSources().explosion(MortarShellEntity(MortarShellEntity.TYPE, level), null), 1f)
        SquadMarch.tick(walker, false)
        // The speed is back to the full 0.3 base, yet the man is still walking under ORDER.
        assertEquals(0.3, walker.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9)
        assertTrue(walker.holds(NpcActivity.ORDER))

        // Any other squad member serves as a target; having one must end the walk and stop the
        // navigation.
        walker.target = men.first { it !== walker }
        SquadMarch.tick(walker, false)
        assertFalse(walker.holds(NpcActivity.ORDER))
        assertTrue(walker.navigation.isDone)
    }

    @Test
    fun `a retreat to a rally point past the path's reach is made in steps and arrives`() {
        // Two grenadiers retreat to a rally point 80 blocks off. Arrival is detected when the
        // squad's order turns to DEFEND.
        val (squad, men) = raise(SquadOrder.RETREAT, BlockPos(0, 64, -80), GRENADIER, GRENADIER)
        assertTrue(tickUntil(1500) { squad.order == SquadOrder.DEFEND }, men.map { it.position() }.toString())
    }

    @Test
    fun `a following squad keeps to its owner as he moves off`() {
        val (_, men) = raise(SquadOrder.FOLLOW, null, RIFLEMAN, RIFLEMAN)
        tickUntil(20) { false }
        // The owner moves roughly 33 blocks from the origin, and each man must end within 4 blocks
        // of him.
        owner.setPos(25.5, 64.0, 20.5)
        assertTrue(tickUntil(400) { men.all { it.within(4.0, owner.position()) } }, men.map { it.position() }.toString())
    }

    @Test
    fun `in contact a follower is placed by the follow rules, not marched on`() {
        val slot = Point3(3.0, 64.0, 3.0)
        // The follow slot equals the front proposal's slot, and the only input varied below is
        // followBound.
        val inputs = DutyInputs(SquadOrder.FOLLOW.tactical(), Point3(0.0, 64.0, 0.0), FrontProposal(CombatDuty.FIRE, slot, null),
            objective = Point3(5.0, 64.0, 5.0), inspect = null, inContact = true, elsewhere = false, scout = false,
            heightRole = false, primaryAmmo = true, hasPatrolRoute = false, reachedMove = false, wasFiring = false,
            arrival = 4.0, following = true, followBound = true, followSlot = slot)

        // With followBound true the follow rule wins; with it false the same contact falls to the
        // defending-fire rule.
        assertEquals("follow_bound", MemberDuties.choose(inputs, 30.0, 5.0).ruled.rule)
        assertEquals("defending_fire", MemberDuties.choose(inputs.copy(followBound = false), 30.0, 5.0).ruled.rule)
    }

    @Test
    fun `a patrol with a route walks its points in turn, round and round`() {
        // The route points lie at y 63, but the expected objectives below are at y 64, one block
        // higher.
        val route = RouteManager.get(level).add(owner.uuid, "Beat", listOf(BlockPos(0, 63, -12), BlockPos(12, 63, -12)))
        val (squad, _) = raise(SquadOrder.MOVE, null, RIFLEMAN, RIFLEMAN)
        squad.routeId = route.id
        squads.setOrder(squad.id, SquadOrder.PATROL)
        val visited = ArrayList<BlockPos?>()
        tickUntil(1200) {
            // An objective is recorded only when it changes, so three entries ending back on the
            // first point show the route looping.
            if (visited.lastOrNull() != squad.objective) visited += squad.objective
            visited.size == 3
        }
        assertEquals(listOf(BlockPos(0, 64, -12), BlockPos(12, 64, -12), BlockPos(0, 64, -12)), visited)
    }

    @Test
    fun `a soldier's walking speed follows his class's pace`() {
        val scout = spawnNpc(level, 0.0).apply { npcClass = NpcClass.SCOUT }
        val gunner = spawnNpc(level, 3.0).apply { npcClass = NpcClass.MACHINE_GUNNER }
        // Class pace scales the 0.3 base: a scout gets 0.3 × 1.1 = 0.33 and a machine gunner 0.3 ×
        // 0.8 = 0.24.
        assertEquals(0.3 * 1.1, scout.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9)
        assertEquals(0.3 * 0.8, gunner.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9)
    }
}

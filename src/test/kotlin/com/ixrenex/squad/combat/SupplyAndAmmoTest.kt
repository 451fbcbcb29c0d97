/*
 * Exercises ammunition on a live server: what counts as a full load, how a RED supply point tops
 * up a soldier standing on it, how a squad sends a low soldier there once, and how a magazine
 * emptied in a fight is refilled from the reserve. The supply point is opened through
 * SupplyPoints.command by a ServerPlayer subclass whose system messages are collected in said, so
 * a test can count what the squad reports. Rounds carried are counted through Ports.guns as
 * magazine plus reserve.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.block.entity.SupplyPoints
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.spawnNpc
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.npc
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Ammunition: the kit's load, reloading from the reserve, and the supply point's top-up and trips. */
class SupplyAndAmmoTest {
    private val server = TestWorld.server()
    private val level = server.overworld()
    private val said = ArrayList<String>()
    /**
     * Messages to this owner are recorded instead of sent, so tests can read the squad's
     * announcements.
     */
    private val owner = object : ServerPlayer(server, level, "quartermaster") {
        override fun sendSystemMessage(message: Component) {
            said += message.string
        }
    }

    @AfterEach
    fun stop() = TestWorld.stop(server)

    private fun tick(n: Int) = repeat(n) { server.tickServer { true } }

    /** A RED supply point at [pos], opened by its owner as the supply command does. */
    private fun supplyPoint(pos: BlockPos) {
        // The owner is placed 20 blocks south, added to the level and registered to RED before he
        // opens the point.
        owner.setPos(0.0, 64.0, -20.0)
        level.addFreshEntity(owner)
        PlayerFactionRegistry.get(server).set(owner.uuid, SquadFaction.RED)
        SupplyPoints.get(level).command(owner, pos, 0, SquadFaction.RED.ordinal)
    }

    /** [man] holds a Glock with [rounds] in all, its magazine full first. */
    private fun arm(man: NpcEntity, rounds: Int) =
        man.setItemInHand(InteractionHand.MAIN_HAND, Ports.guns.issue(GLOCK, man, rounds))

    /**
     * Total rounds carried: what is in the magazine plus the reserve.
     */
    private fun rounds(man: NpcEntity) = Ports.guns.roundsLeft(man.mainHandItem) + Ports.guns.reserve(man.mainHandItem)

    @Test
    fun `a fresh soldier counts his issued pistol as a full load, a class's primary keeps the class's load`() {
        val man = npc(level).apply { npcClass = NpcClass.MACHINE_GUNNER }
        // A fresh machine gunner holding only his issued pistol counts as fully loaded and does
        // not ask for resupply.
        assertEquals(1.0, man.ammoFraction())
        assertFalse(man.wantsResupply())
        // The class load for the rpk primary is 400 rounds.
        assertEquals(400, NpcClass.MACHINE_GUNNER.startingRounds(ResourceLocation.fromNamespaceAndPath("superbwarfare", "rpk")))
    }

    @Test
    fun `a soldier standing at his side's supply point has his reserve topped up to the load he was issued`() {
        supplyPoint(BlockPos(30, 64, 10))
        val man = spawnNpc(level, 31.5, 10.5, team = "red")
        // A Glock issued with 17 rounds holds one full magazine and no reserve, and 200 ticks on
        // the point bring him to 85: a magazine of 17 and a reserve of 68.
        arm(man, 17)
        tick(200)
        assertEquals(85, rounds(man))
    }

    @Test
    fun `a squad sends a low soldier to resupply once, and he is topped up there`() {
        supplyPoint(BlockPos(60, 64, 0))
        // He is spawned outside the level so he can be raised into the RED squad before he is
        // added.
        val man = spawnNpc(level, 0.5, add = false)
        SquadManager.get(level).raise(owner.uuid, SquadFaction.RED, listOf(man))
        level.addFreshEntity(man)
        arm(man, 10)
        // After 600 ticks the squad must have sent him exactly once, and his reserve is 68, the 85
        // he was issued less a full magazine of 17.
        tick(600)
        assertEquals(1, said.count { "going to resupply" in it }, said.toString())
        assertEquals(68, Ports.guns.reserve(man.mainHandItem))
    }

    @Test
    fun `a soldier who empties his magazine in a fight reloads from his reserve and fires on`() {
        val shooter = spawnNpc(level, -6.0, team = "blue")
        val enemy = spawnNpc(level, 6.0, team = "red", yaw = 90f)
        // 85 rounds means a magazine of 17 and a reserve of 68.
        arm(shooter, 85)
        var ticks = 0
        while (rounds(shooter) > 85 - 20 && ticks++ < 1200) {
            // Restoring the enemy's health every tick keeps the fight going until 20 rounds are
            // spent.
            enemy.health = enemy.maxHealth
            tick(1)
        }
        // Twenty shots empty the 17-round magazine, a reload draws 17 from the reserve, and three
        // more shots leave 14 loaded and 51 in reserve, 65 in all.
        assertEquals(85 - 20, rounds(shooter), "after $ticks ticks")
        assertTrue(Ports.guns.roundsLeft(shooter.mainHandItem) > 0)
    }

    private companion object {
        val GLOCK: ResourceLocation = ResourceLocation.fromNamespaceAndPath("superbwarfare", "glock_17")
    }
}

/*
 * Raises helicopter crews and their enemies with the squad tool, as a player would, then gives
 * orders through the squad manager and ticks the server to watch the gunship fight and the
 * transport fly. raise sends the tool's configuration over the wire before using the tool. The
 * squad it returns is the last one the manager lists, the one just raised.
 */
package com.ixrenex.squad.item

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.network.ConfigureToolPayload
import com.ixrenex.squad.network.Wire
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Helicopter crews raised by the squad tool: the door gunner fighting with his turret, the pilot flying home. */
class AircrewTest {
    private val server = TestWorld.server().also { TestWorld.vehicles }
    private val level = server.overworld()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /** [player] raises [men] of [cls] for [faction] with the tool looking down at [x], 63, [z]; [heli] is the helicopter model. */
    private fun raise(player: ServerPlayer, faction: SquadFaction, cls: NpcClass, men: Int, x: Double, z: Double, heli: Int = 0): Squad {
        Wire.connect(player)
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(ModItems.SQUAD_TOOL.get()))
        // The fourth field takes one less than the number of men, so raising 2 sends 1; the
        // boolean asks for the vehicle, and heli picks the helicopter model.
        Wire.send(player, ConfigureToolPayload(cls.ordinal, 0, faction.ordinal, men - 1, true, 0, 0, heli))
        player.setPos(x, 64.0, z)
        // A pitch of 90 looks straight down, so from y 64 the tool aims at the block at y 63 under
        // the player.
        player.setXRot(90f)
        ModItems.SQUAD_TOOL.get().use(level, player, InteractionHand.MAIN_HAND)
        return SquadManager.get(level).all().last()
    }

    private fun order(squad: Squad, order: SquadOrder, objective: BlockPos) {
        SquadManager.get(level).setObjective(level, squad.id, objective)
        SquadManager.get(level).setOrder(squad.id, order)
    }

    /**
     * Every member must be an NPC loaded in this level, or the cast fails.
     */
    private fun men(squad: Squad) = squad.members.map { level.getEntity(it) as NpcEntity }

    @Test
    fun `a gunship's door gunner fires its turret at the enemy and is paid for the hits`() {
        // Hana's green gunship of two is raised at the origin, and Ivan's red riflemen 40 blocks
        // away on both axes.
        val gunship = raise(Wire.join(server, "hana"), SquadFaction.GREEN, NpcClass.HELICOPTER_PILOT, 2, 0.5, 0.5)
        val gunner = men(gunship).single { it.npcClass == NpcClass.HELICOPTER_GUNNER }
        val enemies = men(raise(Wire.join(server, "ivan"), SquadFaction.RED, NpcClass.RIFLEMAN, 2, 40.5, 40.5))
        order(gunship, SquadOrder.ATTACK, BlockPos(40, 63, 40))
        var ticks = 0
        // Ticks until any enemy loses health, giving up after 800 ticks; the failure message
        // reports the count.
        while (enemies.all { it.health == it.maxHealth } && ticks++ < 800) server.tickServer { true }
        assertTrue(enemies.any { it.health < it.maxHealth }, "unhurt after $ticks ticks")
        // The gunner is paid experience for the hits he scored.
        assertTrue(gunner.experience > 0.0)
    }

    @Test
    fun `a transport ordered to MOVE flies to its objective and sets down there`() {
        // heli = 1 raises the transport model instead of the gunship.
        val transport = raise(Wire.join(server, "hana"), SquadFaction.GREEN, NpcClass.HELICOPTER_PILOT, 2, 0.5, 0.5, heli = 1)
        val heli = men(transport).first().vehicle!!
        order(transport, SquadOrder.MOVE, BlockPos(0, 63, -40))
        repeat(400) { server.tickServer { true } }
        // After 400 ticks the helicopter should stand within 2 blocks of the objective block's
        // centre, x 0.5 and z -39.5. It should also have set down at y 64, on the ground at 63.
        assertEquals(0.5, heli.x, 2.0)
        assertEquals(-39.5, heli.z, 2.0)
        assertEquals(64.0, heli.y, 0.5)
    }
}

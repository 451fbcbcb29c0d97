/*
 * Breaks a placed barracks and a placed supply dock and checks what survives. The barracks stops
 * training, but its squad and soldier remain. The broken dock is no longer found as a supply
 * point, and a soldier's rounds stay as they were.
 */
package com.ixrenex.squad.block

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.network.ChooseFactionPayload
import com.ixrenex.squad.network.ConfigureBarracksPayload
import com.ixrenex.squad.network.Wire
import com.ixrenex.squad.npc.SquadFaction.RED
import com.ixrenex.squad.spawnNpc
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** A barracks or a supply dock whose block a player breaks: its entry goes, its squad's men stay. */
class BrokenBlocksTest {
    private val server = TestWorld.server()
    private val level = server.overworld()
    private val alice = Wire.join(server, "alice")

    /**
     * Alice joins RED before each test, so the blocks she places serve that side.
     */
    @BeforeEach
    fun red() {
        Wire.connect(alice)
        Wire.send(alice, ChooseFactionPayload(RED.ordinal))
    }

    @AfterEach
    fun stop() = TestWorld.stop(server)

    private fun tick(n: Int) = repeat(n) { server.tickServer { true } }

    /** Alice places the block of [item] on the ground at (x, 63, 0); it stands at (x, 64, 0). */
    private fun place(item: ItemStack, x: Int): BlockPos {
        alice.setItemInHand(InteractionHand.MAIN_HAND, item)
        item.item.useOn(UseOnContext(alice, InteractionHand.MAIN_HAND, BlockHitResult(Vec3(x + 0.5, 64.0, 0.5), Direction.UP, BlockPos(x, 63, 0), false)))
        return BlockPos(x, 64, 0)
    }

    @Test
    fun `a broken barracks trains no more, and the squad it trained keeps its man`() {
        val pos = place(ItemStack(ModItems.BARRACKS.get()), 4)
        Wire.send(alice, ConfigureBarracksPayload(pos, CompoundTag().apply { putInt("RIFLEMAN", 2) }))
        // Two riflemen are ordered, and after 600 ticks the first one exists in a new squad.
        tick(600)
        val squad = SquadManager.get(level).all().single()

        // Broken without drops, then 1200 more ticks pass with no second rifleman appearing.
        level.destroyBlock(pos, false, alice, 512)
        tick(1200)
        assertEquals(listOf(squad), SquadManager.get(level).all())
        // Still one member, and one NPC in the whole world.
        assertEquals(1, squad.members.size)
        assertEquals(1, level.getAllEntities().count { it is NpcEntity })
    }

    @Test
    fun `a broken dock no longer serves its side, and a man low on rounds is not sent there`() {
        val pos = place(ItemStack(ModItems.SUPPLY_DOCK.get()), 30)
        // Raised into Alice's RED squad before it enters the level.
        val man = spawnNpc(level, 0.5, add = false)
        SquadManager.get(level).raise(alice.uuid, RED, listOf(man))
        level.addFreshEntity(man)
        // Armed with a pistol holding 10 rounds in all.
        man.setItemInHand(InteractionHand.MAIN_HAND, Ports.guns.issue(ResourceLocation.fromNamespaceAndPath("superbwarfare", "glock_17"), man, 10))

        level.destroyBlock(pos, false, alice, 512)
        tick(600)
        // With the dock at x 30 broken, no supply is found, and the man's loaded and reserve
        // rounds still total 10.
        assertNull(man.nearestSupply())
        assertEquals(10, Ports.guns.roundsLeft(man.mainHandItem) + Ports.guns.reserve(man.mainHandItem))
    }
}

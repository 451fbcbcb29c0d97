/*
 * Drives the barracks and the supply dock end to end on a test server. A player joins over the
 * Wire, places each block from its item, opens it by using it and presses buttons on the client
 * screen that comes back. The dock test checks which side SupplyPoints report the dock serving,
 * and that a reloaded block entity registers the dock again. The barracks tests check training
 * timing and the squad it raises, and what happens with no faction or after its squad is merged
 * away.
 */
package com.ixrenex.squad.block

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.block.entity.SupplyBlockEntity
import com.ixrenex.squad.block.entity.SupplyPoints
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.network.ChooseFactionPayload
import com.ixrenex.squad.network.ConfigureBarracksPayload
import com.ixrenex.squad.network.OpenSupplyScreenPayload
import com.ixrenex.squad.network.Wire
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.SquadFaction.BLUE
import com.ixrenex.squad.npc.SquadFaction.RED
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.GlobalPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The barracks and the supply dock, placed from their block items and used as a player uses them. */
class BarracksAndDockTest {
    /**
     * Each test instance gets a fresh server, which is stopped after the test.
     */
    private val server = TestWorld.server()
    private val level = server.overworld()
    private val alice = Wire.join(server, "alice")
    private val mc = Minecraft.getInstance()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /** [player] places the block of [item] on the ground at (x, 63, 0); it stands at (x, 64, 0). */
    private fun place(player: ServerPlayer, item: ItemStack, x: Int): BlockPos {
        player.setItemInHand(InteractionHand.MAIN_HAND, item)
        // Uses the item on the top face of the block below, hitting its top centre as a click on
        // the ground would.
        item.item.useOn(UseOnContext(player, InteractionHand.MAIN_HAND, BlockHitResult(Vec3(x + 0.5, 64.0, 0.5), Direction.UP, BlockPos(x, 63, 0), false)))
        return BlockPos(x, 64, 0)
    }

    private fun use(player: ServerPlayer, pos: BlockPos) =
        level.getBlockState(pos).useWithoutItem(level, player, BlockHitResult(pos.center, Direction.UP, pos, false))

    /**
     * Clicks the one widget whose label matches exactly; if there are none or several, the test
     * fails.
     */
    private fun press(label: String) = mc.screen!!.renderables().single { it.message.string == label }.onClick(0.0, 0.0)

    private fun lines() = mc.render().drawn().joinToString("\n")

    @Test
    fun `a dock serves its placer's side, is set on its screen, and its block entity brings it back when it loads`() {
        Wire.connect(alice)
        Wire.send(alice, ChooseFactionPayload(RED.ordinal))
        val pos = place(alice, ItemStack(ModItems.SUPPLY_DOCK.get()), 5)
        val points = { SupplyPoints.get(level) }
        // Within 10 of the origin, the dock at x 5 serves RED, the side Alice chose before placing
        // it.
        assertEquals(pos, points().nearestServing(level, Vec3(0.0, 64.0, 0.0), RED, 10.0))

        use(alice, pos)
        assertTrue("Serves: RED" in lines())
        press("Serve BLUE")
        assertEquals("Serves: BLUE", Wire.received<OpenSupplyScreenPayload>().last().data.getList("Lines", 8).getString(0))
        assertEquals(BLUE, (level.getBlockEntity(pos) as SupplyBlockEntity).faction)

        // A world loaded again: the saved points are gone, the dock's block entity loads from its tag.
        level.dataStorage.set("ixrenex_supply_points", SupplyPoints())
        val dock = level.getBlockEntity(pos) as SupplyBlockEntity
        // Built from the saved tag of the live dock, then given a level and loaded, which puts the
        // dock back into the emptied points.
        SupplyBlockEntity(pos, dock.blockState).also {
            it.loadWithComponents(dock.saveWithoutMetadata(level.registryAccess()), level.registryAccess())
            it.setLevel(level)
            it.onLoad()
        }
        // After loading, it serves BLUE only.
        assertEquals(pos, points().nearestServing(level, Vec3(0.0, 64.0, 0.0), BLUE, 10.0))
        assertNull(points().nearestServing(level, Vec3(0.0, 64.0, 0.0), RED, 10.0))
    }

    @Test
    fun `a barracks configured on its screen trains its queue in time into one squad of its own`() {
        Wire.connect(alice)
        Wire.send(alice, ChooseFactionPayload(RED.ordinal))
        val pos = place(alice, ItemStack(ModItems.BARRACKS.get()), 4)
        use(alice, pos)
        // Each press raises a count and so changes the label: two riflemen, then one medic.
        press("RIFLEMAN: 0")
        press("RIFLEMAN: 1")
        press("MEDIC: 0")
        press("Save")

        // 599 ticks train nothing, and the 600th raises the squad.
        repeat(599) { server.tickServer { true } }
        assertTrue(SquadManager.get(level).all().isEmpty())
        server.tickServer { true }
        val squad = SquadManager.get(level).all().single()
        // The squad is tied to this barracks and to Alice's side.
        assertEquals(GlobalPos.of(level.dimension(), pos) to RED, squad.barracks to squad.faction)
        use(alice, pos)
        // The rest of the queue shows a rifleman at 600 and a medic at 1200.
        assertTrue(Regex("Queued: RIFLEMAN 600\n.*Queued: MEDIC 1200").containsMatchIn(lines()), lines())

        // 1200 more ticks finish both, and they join the same squad rather than a new one.
        repeat(1200) { server.tickServer { true } }
        assertEquals(listOf(squad), SquadManager.get(level).all())
        val men = squad.members.map { level.getEntity(it) as NpcEntity }
        assertEquals(listOf(NpcClass.RIFLEMAN, NpcClass.RIFLEMAN, NpcClass.MEDIC), men.map { it.npcClass })
        assertTrue(men.all { it.squadId == squad.id })
        use(alice, pos)
        // Once everyone is trained, the queue line is gone.
        assertTrue("Queued" !in lines())
    }

    @Test
    fun `a barracks waits while its owner has no side, and raises a new squad when its own is gone`() {
        Wire.connect(alice)
        val pos = place(alice, ItemStack(ModItems.BARRACKS.get()), 4)
        // Configured directly by payload, with no screen, while Alice has no side yet.
        Wire.send(alice, ConfigureBarracksPayload(pos, CompoundTag().apply { putInt("SCOUT", 2) }))
        repeat(600) { server.tickServer { true } }
        assertTrue(SquadManager.get(level).all().isEmpty())

        Wire.send(alice, ChooseFactionPayload(BLUE.ordinal))
        repeat(600) { server.tickServer { true } }
        val first = SquadManager.get(level).all().single()
        val other = Wire.raise(level, alice, BLUE, Wire.npc(level))
        // Merging the barracks squad into another removes it, so the barracks trains its next
        // scout into a new squad.
        SquadManager.get(level).merge(level, first.id, other.id)
        repeat(600) { server.tickServer { true } }
        val second = SquadManager.get(level).all().single { it.id != other.id }
        // The new squad belongs to this barracks and holds only the scout trained since the merge.
        assertEquals(GlobalPos.of(level.dimension(), pos) to 1, second.barracks to second.members.size)
    }
}

/*
 * Tracks which faction each supply dock on a level serves, in the level's saved data. Block
 * entities register their docks through remember as they load. Players change or close docks
 * through command, which also writes the new faction back to the block entity. nearestServing
 * finds the closest usable dock, and screen builds the tag the client shows, whose action codes
 * are the ones command reads.
 */
package com.ixrenex.squad.block.entity

import com.ixrenex.squad.compat.SavedDataAccess
import com.ixrenex.squad.compat.VersionedSavedData
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.team.Diplomacy
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3

/** The supply docks of one level and the side each serves, kept in the level's saved data. */
class SupplyPoints : VersionedSavedData() {
    /**
     * Maps each dock's position to the faction it serves; this is all the saved data holds.
     */
    private val points = LinkedHashMap<BlockPos, SquadFaction>()

    /**
     * The nearest dock within [maxDistance] of [from] that serves [faction] (its own side or an
     * ally) and passes [accept]; null when there is none.
     */
    fun nearestServing(
        level: ServerLevel,
        from: Vec3,
        faction: SquadFaction,
        maxDistance: Double,
        accept: (BlockPos) -> Boolean = { true },
    ): BlockPos? = points.entries
        .filter { (pos, side) -> Diplomacy.allied(side, faction) && pos.center.distanceTo(from) <= maxDistance && accept(pos) }
        .minByOrNull { it.key.center.distanceToSqr(from) }
        ?.key

    /** Has the dock at [pos] serve [faction], the side its block entity keeps. */
    fun remember(pos: BlockPos, faction: SquadFaction) {
        // put returns the previous faction, so the data is marked dirty only for a new dock or a
        // changed faction.
        if (points.put(pos, faction) != faction) setDirty()
    }

    /** Forgets the dock at [pos], whose block is gone. */
    fun forget(pos: BlockPos) {
        // Marks the data dirty only when a dock was actually removed.
        if (points.remove(pos) != null) setDirty()
    }

    /**
     * [player]'s command on the dock at [pos]: 0 has it serve the side [value] (a SquadFaction
     * ordinal), 1 closes it. A dock that serves another side than the player's is not his to command.
     * The dock's block entity keeps the side it now serves.
     */
    fun command(player: ServerPlayer, pos: BlockPos, action: Int, value: Int) {
        // A player with no faction can command no dock.
        val own = PlayerFactionRegistry.get(player.server)[player.uuid] ?: return
        // A dock serving another faction refuses the command; an unregistered dock or one serving
        // the player's own faction accepts it.
        if (points[pos]?.let { it != own } == true) return
        when (action) {
            // An out-of-range ordinal returns without changing anything; value 1, for example,
            // makes the dock serve the second SquadFaction entry.
            0 -> points[pos] = SquadFaction.entries.getOrNull(value) ?: return
            // Closing a dock that is not registered returns without marking the data dirty.
            1 -> points.remove(pos) ?: return
            else -> return
        }
        setDirty()
        (player.level().getBlockEntity(pos) as? SupplyBlockEntity)?.let {
            // After a close points[pos] is null, so the block entity ends up serving no faction
            // and its onLoad will not register it again.
            it.faction = points[pos]
            it.setChanged()
        }
    }

    /** The supply screen of the dock at [pos]: the side it serves, and the commands [command] takes for it. */
    fun screen(pos: BlockPos): CompoundTag = CompoundTag().apply {
        // One text line naming the faction served, or none.
        put("Lines", ListTag().apply { add(StringTag.valueOf("Serves: ${points[pos]?.name ?: "none"}")) })
        put("Actions", ListTag().apply {
            // Each Serve button carries action 0 with the faction's ordinal as its value, and
            // Close carries action 1. The client sends these back unchanged to command.
            SquadFaction.entries.forEach { add(action("Serve ${it.name}", 0, it.ordinal)) }
            add(action("Close", 1, 0))
        })
    }

    /**
     * One button compound: its Label, and the Action and Value that command reads.
     */
    private fun action(label: String, action: Int, value: Int) = CompoundTag().apply {
        putString("Label", label)
        putInt("Action", action)
        putInt("Value", value)
    }

    override fun writeData(tag: CompoundTag) {
        tag.put("Points", ListTag().also { list ->
            points.forEach { (pos, side) ->
                list.add(CompoundTag().apply {
                    putIntArray("Pos", intArrayOf(pos.x, pos.y, pos.z))
                    putString("Faction", side.name)
                })
            }
        })
    }

    companion object {
        private const val NAME = "ixrenex_supply_points"

        fun get(level: ServerLevel): SupplyPoints = SavedDataAccess.fetch(level.dataStorage, NAME, ::SupplyPoints, ::load)

        fun load(tag: CompoundTag): SupplyPoints = SupplyPoints().apply {
            tag.getList("Points", Tag.TAG_COMPOUND.toInt()).forEach { entry ->
                val point = entry as CompoundTag
                // Entries without a three-int Pos, or with a faction name that matches no entry,
                // are dropped.
                val pos = point.getIntArray("Pos").takeIf { it.size == 3 } ?: return@forEach
                val side = SquadFaction.entries.firstOrNull { it.name == point.getString("Faction") } ?: return@forEach
                points[BlockPos(pos[0], pos[1], pos[2])] = side
            }
        }
    }
}

package com.ixrenex.squad.block.entity

import com.ixrenex.squad.compat.SavedDataAccess
import com.ixrenex.squad.compat.VersionedSavedData
import com.ixrenex.squad.npc.NpcClass
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.level.ServerLevel
import java.util.UUID

/**
 * The barracks of one level, each with its owner and the configuration he set, kept in the level's
 * saved data. The configuration counts the soldiers to train by class name (`"RIFLEMAN": 4`); the
 * training queue follows from it.
 */
class Barracks : VersionedSavedData() {
    private class Entry(val owner: UUID, val config: CompoundTag)

    private val barracks = LinkedHashMap<BlockPos, Entry>()

    /** Keeps [config] for the barracks at [pos]; the first to configure it owns it, and only he may change it. */
    fun configure(pos: BlockPos, owner: UUID, config: CompoundTag) {
        if (barracks[pos]?.let { it.owner != owner } == true) return
        barracks[pos] = Entry(owner, config.copy())
        setDirty()
    }

    /**
     * The barracks' "Config" and its "Queue": one {Class, Ticks} per soldier the configuration asks
     * for, in class order, with the ticks until he is trained when one is trained after another.
     * Null when no barracks is configured at [pos].
     */
    fun queue(pos: BlockPos): CompoundTag? {
        val entry = barracks[pos] ?: return null
        var ticks = 0
        val queue = ListTag()
        for (cls in NpcClass.entries) {
            repeat(entry.config.getInt(cls.name)) {
                ticks += TRAINING_TICKS
                queue.add(CompoundTag().apply {
                    putString("Class", cls.name)
                    putInt("Ticks", ticks)
                })
            }
        }
        return CompoundTag().apply {
            put("Config", entry.config.copy())
            put("Queue", queue)
        }
    }

    override fun writeData(tag: CompoundTag) {
        tag.put("Barracks", ListTag().also { list ->
            barracks.forEach { (pos, entry) ->
                list.add(CompoundTag().apply {
                    putIntArray("Pos", intArrayOf(pos.x, pos.y, pos.z))
                    putUUID("Owner", entry.owner)
                    put("Config", entry.config)
                })
            }
        })
    }

    companion object {
        private const val NAME = "ixrenex_barracks"

        /** How long one soldier trains. */
        private const val TRAINING_TICKS = 600

        fun get(level: ServerLevel): Barracks = SavedDataAccess.fetch(level.dataStorage, NAME, ::Barracks, ::load)

        fun load(tag: CompoundTag): Barracks = Barracks().apply {
            tag.getList("Barracks", Tag.TAG_COMPOUND.toInt()).forEach { entry ->
                val saved = entry as CompoundTag
                val pos = saved.getIntArray("Pos").takeIf { it.size == 3 } ?: return@forEach
                if (!saved.hasUUID("Owner")) return@forEach
                barracks[BlockPos(pos[0], pos[1], pos[2])] = Entry(saved.getUUID("Owner"), saved.getCompound("Config"))
            }
        }
    }
}

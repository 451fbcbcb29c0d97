/*
 * Trains soldiers at players' barracks on one level and keeps their state in the level's saved
 * data. configure stores an owner's count of soldiers per class. queue turns those counts into a
 * timed list for the screen. train runs once per server tick through tick, advances the first
 * queued soldier and hands a finished one to enlist, which spawns him and adds him to the
 * barracks' squad. Every method reads and changes the per-class counts and each entry's progress.
 */
package com.ixrenex.squad.block.entity

import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.compat.SavedDataAccess
import com.ixrenex.squad.compat.VersionedSavedData
import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.SquadManager
import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import java.util.UUID

/**
 * The barracks of one level, each with its owner and the configuration he set, kept in the level's
 * saved data. The configuration counts the soldiers to train by class name (`"RIFLEMAN": 4`); the
 * training queue follows from it. Each soldier trained leaves the count, spawns at the barracks and
 * joins its squad, raised with the first of them.
 */
class Barracks : VersionedSavedData() {
    /** [progress]: the ticks the first soldier of the queue has trained. */
    private class Entry(val owner: UUID, val config: CompoundTag, var squad: UUID? = null, var progress: Int = 0)

    /**
     * Keyed by the barracks block; insertion order is the order train visits them each tick.
     */
    private val barracks = LinkedHashMap<BlockPos, Entry>()

    /** Keeps [config] for the barracks at [pos]; the first to configure it owns it, and only he may change it. */
    fun configure(pos: BlockPos, owner: UUID, config: CompoundTag) {
        val old = barracks[pos]
        /**
         * A barracks already owned by another player ignores the call; an unconfigured one is
         * claimed by this caller.
         */
        if (old?.let { it.owner != owner } == true) return
        /**
         * The config is copied so later changes to the caller's tag do not reach the stored one.
         * The squad and the training progress carry over, so reconfiguring does not restart the
         * soldier in training.
         */
        barracks[pos] = Entry(owner, config.copy(), old?.squad, old?.progress ?: 0)
        setDirty()
    }

    /** Forgets the barracks at [pos], whose block is gone; its squad keeps its men. */
    fun forget(pos: BlockPos) {
        // Marks the data dirty only when something was removed, so forgetting an unknown position
        // writes nothing.
        if (barracks.remove(pos) != null) setDirty()
    }

    /**
     * The barracks' "Config" and its "Queue": one {Class, Ticks} per soldier the configuration asks
     * for, in class order, with the ticks until he is trained when one is trained after another.
     * Null when no barracks is configured at [pos].
     */
    fun queue(pos: BlockPos): CompoundTag? {
        val entry = barracks[pos] ?: return null
        // Starting at minus the progress makes the first entry show the ticks still left: with
        // progress 150 and RIFLEMAN 2, the queue shows 450 and then 1050.
        var ticks = -entry.progress
        val queue = ListTag()
        for (cls in NpcClass.entries) {
            // Classes are visited in NpcClass order, the order train picks from, so the head of
            // the queue is the soldier in training; a zero or negative count adds nothing.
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

    /**
     * A tick of training at each barracks of [level] whose owner has a side: the first soldier queued
     * trains, and is done after [TRAINING_TICKS].
     */
    fun train(level: ServerLevel) {
        barracks.forEach { (pos, entry) ->
            val cls = NpcClass.entries.firstOrNull { entry.config.getInt(it.name) > 0 } ?: return@forEach
            // An owner with no registered faction gets no progress, so training waits until he has
            // one.
            val faction = PlayerFactionRegistry.get(level.server)[entry.owner] ?: return@forEach
            // Progress changes on every counted tick, so the data is marked dirty each time to be
            // saved.
            setDirty()
            // Once progress reaches TRAINING_TICKS (600), it resets to zero and the soldier is
            // done.
            if (++entry.progress < TRAINING_TICKS) return@forEach
            entry.progress = 0
            // Taking one off the class count moves the queue on to the next soldier.
            entry.config.putInt(cls.name, entry.config.getInt(cls.name) - 1)
            enlist(level, pos, entry, cls, faction)
        }
    }

    /** Spawns a trained soldier of [cls] on top of the barracks at [pos], in its squad. */
    private fun enlist(level: ServerLevel, pos: BlockPos, entry: Entry, cls: NpcClass, faction: SquadFaction) {
        // Class and faction are set before spawnNpc, and the soldier is placed at the centre of
        // the block above the barracks.
        val man = NeoForgeEntities.NPC.get().create(level)!!.apply {
            npcClass = cls
            spawnFaction = faction
            moveTo(pos.x + 0.5, pos.y + 1.0, pos.z + 0.5, 0f, 0f)
            spawnNpc(level, level.getCurrentDifficultyAt(pos))
        }
        val squads = SquadManager.get(level)
        // If SquadManager no longer knows the stored squad id, it counts as no squad and a new
        // squad is raised.
        val squad = entry.squad?.let { squads[it] }
        if (squad != null) {
            squad.roster.add(man.uuid)
            squads.setDirty()
        } else {
            // The first soldier raises the squad, which is tied to this barracks by dimension and
            // position. Its id is kept so later soldiers join its roster.
            squads.raise(entry.owner, faction, listOf(man)).let {
                it.barracks = GlobalPos.of(level.dimension(), pos)
                entry.squad = it.id
            }
        }
        DebugFlags.log(LogGroup.ORDER, "[barracks] event=trained at={} class={} squad={}", pos.toShortString(), cls, entry.squad)
        // The entity enters the level only after it belongs to a squad.
        level.addFreshEntity(man)
    }

    /**
     * Writes one compound per barracks; Squad is left out until a squad has been raised.
     */
    override fun writeData(tag: CompoundTag) {
        tag.put("Barracks", ListTag().also { list ->
            barracks.forEach { (pos, entry) ->
                list.add(CompoundTag().apply {
                    putIntArray("Pos", intArrayOf(pos.x, pos.y, pos.z))
                    putUUID("Owner", entry.owner)
                    put("Config", entry.config)
                    entry.squad?.let { putUUID("Squad", it) }
                    putInt("Progress", entry.progress)
                })
            }
        })
    }

    companion object {
        private const val NAME = "ixrenex_barracks"

        /** How long one soldier trains. */
        private const val TRAINING_TICKS = 600

        /**
         * Fetches this level's instance by NAME through SavedDataAccess, passing the constructor
         * for a new instance and load for saved data.
         */
        fun get(level: ServerLevel): Barracks = SavedDataAccess.fetch(level.dataStorage, NAME, ::Barracks, ::load)

        /** A tick of training at every barracks of the server. */
        fun tick(server: MinecraftServer) = server.allLevels.forEach { get(it).train(it) }

        /**
         * Entries without a three-int Pos or without an Owner are dropped. A missing Squad becomes
         * null and a missing Progress reads as zero.
         */
        fun load(tag: CompoundTag): Barracks = Barracks().apply {
            tag.getList("Barracks", Tag.TAG_COMPOUND.toInt()).forEach { entry ->
                val saved = entry as CompoundTag
                val pos = saved.getIntArray("Pos").takeIf { it.size == 3 } ?: return@forEach
                if (!saved.hasUUID("Owner")) return@forEach
                barracks[BlockPos(pos[0], pos[1], pos[2])] = Entry(
                    saved.getUUID("Owner"),
                    saved.getCompound("Config"),
                    if (saved.hasUUID("Squad")) saved.getUUID("Squad") else null,
                    saved.getInt("Progress"),
                )
            }
        }
    }
}

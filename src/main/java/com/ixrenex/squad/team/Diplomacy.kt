/*
 * Tracks which factions are allied and which alliance offers are open, saves both in the
 * overworld's saved data, and makes NPCs drop targets on allied sides. attach caches the saved
 * data for the read-only checks (allied, alliesOf, standing); after detach these answer as if no
 * alliance existed. propose and breakAlliance fetch the saved data from the server themselves and
 * mark it dirty. tick clears, every INTERVAL_TICKS, any target that now belongs to an allied side.
 */
package com.ixrenex.squad.team

import com.ixrenex.squad.compat.SavedDataAccess
import com.ixrenex.squad.compat.VersionedSavedData
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.npc.SquadFaction
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.tslat.smartbrainlib.util.BrainUtils

/**
 * The alliances between the sides, kept in the overworld's saved data while a server is attached.
 * A side is always allied with itself. An alliance forms when a side accepts the other's offer.
 */
object Diplomacy {
    private const val NAME = "ixrenex_diplomacy"
    private const val INTERVAL_TICKS = 20

    /** The alliances as unordered pairs and the open offers as (from, to), saved with the server's overworld. */
    class Alliances : VersionedSavedData() {
        /**
         * Each alliance is a set of two, so RED with BLUE and BLUE with RED are the same entry.
         */
        internal val pairs = HashSet<Set<SquadFaction>>()
        /**
         * An offer has a direction: (RED, BLUE) means RED offered and BLUE has not answered yet.
         */
        internal val offers = HashSet<Pair<SquadFaction, SquadFaction>>()

        override fun writeData(tag: CompoundTag) {
            // Saved as faction names: an alliance as "RED+BLUE" and an offer as "RED>BLUE".
            tag.put("Pairs", ListTag().also { list ->
                pairs.forEach { pair -> list.add(StringTag.valueOf(pair.joinToString("+") { it.name })) }
            })
            tag.put("Offers", ListTag().also { list ->
                offers.forEach { (from, to) -> list.add(StringTag.valueOf("${from.name}>${to.name}")) }
            })
        }

        companion object {
            fun load(tag: CompoundTag): Alliances = Alliances().apply {
                // Names that match no faction are skipped, and a line is kept only when exactly
                // two names matched.
                tag.getList("Pairs", Tag.TAG_STRING.toInt()).forEach { entry ->
                    val sides = entry.asString.split('+').mapNotNull { name -> SquadFaction.entries.firstOrNull { it.name == name } }
                    if (sides.size == 2) pairs.add(sides.toSet())
                }
                tag.getList("Offers", Tag.TAG_STRING.toInt()).forEach { entry ->
                    val sides = entry.asString.split('>').mapNotNull { name -> SquadFaction.entries.firstOrNull { it.name == name } }
                    if (sides.size == 2) offers.add(sides[0] to sides[1])
                }
            }
        }
    }

    /**
     * The data cached by attach; null while no server is attached.
     */
    private var alliances: Alliances? = null

    fun attach(server: MinecraftServer) {
        alliances = alliances(server)
    }

    private fun alliances(server: MinecraftServer): Alliances =
        SavedDataAccess.fetch(server.overworld().dataStorage, NAME, ::Alliances, Alliances::load)

    fun detach() {
        alliances = null
    }

    /**
     * setOf(a, b) equals the stored pair in either order. With no data attached, only a side and
     * itself count as allied.
     */
    fun allied(a: SquadFaction, b: SquadFaction): Boolean = a == b || alliances?.pairs?.contains(setOf(a, b)) == true

    /** [f] and every side allied with it. */
    fun alliesOf(f: SquadFaction): Set<SquadFaction> = SquadFaction.entries.filterTo(LinkedHashSet()) { allied(f, it) }

    /** [own] offers [other] an alliance, or accepts the one [other] offered. */
    fun propose(server: MinecraftServer, own: SquadFaction, other: SquadFaction) {
        val data = alliances(server)
        // If the two sides are already allied, nothing changes, so no offer is stored alongside an
        // existing alliance.
        if (setOf(own, other) in data.pairs) return
        // If other has an open offer to own, that offer is consumed and the alliance forms;
        // otherwise own's offer is recorded, and a repeat is held only once. For example, RED
        // proposing to BLUE stores RED>BLUE; BLUE then proposing to RED removes that offer and
        // adds {RED, BLUE}.
        if (data.offers.remove(other to own)) data.pairs.add(setOf(own, other)) else data.offers.add(own to other)
        data.setDirty()
    }

    /** Ends the alliance between [own] and [other], and any offer between them. */
    fun breakAlliance(server: MinecraftServer, own: SquadFaction, other: SquadFaction) {
        val data = alliances(server)
        data.pairs.remove(setOf(own, other))
        // Offers in both directions are removed, so an offer made before the break cannot complete
        // a new alliance.
        data.offers.remove(own to other)
        data.offers.remove(other to own)
        data.setDirty()
    }

    /**
     * Every other side's standing towards [own], by its name: "allied", "offer sent" or
     * "offer received"; a neutral side is left out.
     */
    fun standing(own: SquadFaction): CompoundTag = CompoundTag().apply {
        // Without attached data the tag comes back empty.
        val data = alliances ?: return@apply
        for (other in SquadFaction.entries) {
            when {
                other == own -> {}
                setOf(own, other) in data.pairs -> putString(other.name, "allied")
                (own to other) in data.offers -> putString(other.name, "offer sent")
                (other to own) in data.offers -> putString(other.name, "offer received")
            }
        }
    }

    /** Men drop targets on a side their own is now allied with. */
    fun tick(server: MinecraftServer) {
        // Runs only on every twentieth server tick.
        if (server.tickCount % INTERVAL_TICKS != 0) return
        for (level in server.allLevels) {
            for (npc in NpcRegistry.all(level)) {
                val target = npc.target ?: continue
                val own = SquadTeams.sideOf(npc) ?: continue
                val theirs = SquadTeams.sideOf(target) ?: continue
                // Only a target of a different side that is allied is cleared; a target of no
                // side, or of the same side, is kept.
                if (own != theirs && allied(own, theirs)) BrainUtils.setTargetOfEntity(npc, null)
            }
        }
    }
}

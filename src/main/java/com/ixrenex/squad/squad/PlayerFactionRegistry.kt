/*
 * Maps player ids to chosen factions in one overworld saved-data record: set marks it dirty,
 * writeData stores each entry as the id string keyed to the faction name, and load reads that
 * back. sync pushes the current choice to the player's client, or a pick prompt when there is
 * none.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.compat.SavedDataAccess
import com.ixrenex.squad.compat.VersionedSavedData
import com.ixrenex.squad.network.OpenFactionPickPayload
import com.ixrenex.squad.network.PlayerFactionPayload
import com.ixrenex.squad.network.sendToClient
import com.ixrenex.squad.npc.SquadFaction
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import java.util.UUID

/** The faction each player chose, kept in the overworld's saved data. */
class PlayerFactionRegistry : VersionedSavedData() {
    private val factions = HashMap<UUID, SquadFaction>()

    operator fun get(player: UUID): SquadFaction? = factions[player]

    /** Records the faction [player] chose. */
    fun set(player: UUID, faction: SquadFaction) {
        factions[player] = faction
        setDirty()
    }

    /** Tells the player's client his faction, or asks him to pick one when he has none. */
    fun sync(player: ServerPlayer) {
        val faction = factions[player.uuid]
        // The faction travels as its ordinal, so reordering the SquadFaction entries changes what
        // a sent number means.
        sendToClient(player, if (faction != null) PlayerFactionPayload(faction.ordinal) else OpenFactionPickPayload)
    }

    override fun writeData(tag: CompoundTag) {
        factions.forEach { (player, faction) -> tag.putString(player.toString(), faction.name) }
    }

    companion object {
        private const val NAME = "ixrenex_player_factions"

        fun get(server: MinecraftServer): PlayerFactionRegistry =
            SavedDataAccess.fetch(server.overworld().dataStorage, NAME, ::PlayerFactionRegistry, ::load)

        fun load(tag: CompoundTag): PlayerFactionRegistry = PlayerFactionRegistry().apply {
            // Entries whose faction name no longer matches any SquadFaction are dropped rather
            // than failing the load.
            tag.allKeys.forEach { key ->
                SquadFaction.entries.firstOrNull { it.name == tag.getString(key) }?.let { factions[UUID.fromString(key)] = it }
            }
        }
    }
}

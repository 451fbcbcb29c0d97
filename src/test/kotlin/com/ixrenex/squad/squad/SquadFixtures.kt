/*
 * Fixtures for squad tests. [squad] builds a squad object with one class entry per member and the
 * members on its roster, but does not place it in any level. [listSquads] serialises such squads
 * (plus deleted entity ids) into the level's squad saved data and returns the manager loaded from
 * it. [npc] makes an unadded NPC at y 64.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.SquadFaction
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.MobSpawnType
import java.util.UUID

/** A squad of [owner]'s listing [members]; it exists once [listSquads] puts it in a level's saved data. */
fun squad(owner: UUID, vararg members: UUID, kind: NpcClass = NpcClass.RIFLEMAN, faction: SquadFaction = SquadFaction.BLUE) =
    Squad(UUID.randomUUID(), "Squad", owner, faction, members.map { kind }).apply { roster += members }

/**
 * Makes [squads] (and the [deleted] entities) the level's saved squad data, as a world saved with
 * them loads it: SquadManager has no public way to raise a squad in this tree.
 */
fun listSquads(level: ServerLevel, squads: List<CompoundTag>, deleted: List<UUID> = emptyList()): SquadManager {
    // The layout mirrors the saved form: a Squads list of squad tags and a Deleted list of UUID
    // strings.
    val tag = CompoundTag()
    tag.put("Squads", ListTag().apply { addAll(squads) })
    tag.put("Deleted", ListTag().apply { deleted.forEach { add(StringTag.valueOf(it.toString())) } })
    // The loaded manager replaces whatever squad data the level held under this key.
    level.dataStorage.set("ixrenex_squads", SquadManager.load(tag))
    // Without clearing the cache, get could return a manager cached before this data was set.
    SquadManager.clearCache()
    return SquadManager.get(level)
}

/** An NPC of the mod's type at (x, 64, z), made but not yet added to [level]. */
fun npc(level: ServerLevel, x: Double = 0.0, z: Double = 0.0): NpcEntity =
    NeoForgeEntities.NPC.get().create(level).apply {
        moveTo(x, 64.0, z, 0f, 0f)
        finalizeSpawn(level, level.getCurrentDifficultyAt(blockPosition()), MobSpawnType.COMMAND, null)
    }

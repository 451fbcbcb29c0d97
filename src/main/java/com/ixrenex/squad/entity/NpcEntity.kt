package com.ixrenex.squad.entity

import com.ixrenex.squad.compat.NpcEntityBase
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import com.ixrenex.squad.npc.SquadFaction
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.AttributeSupplier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.level.Level

/**
 * The NPC soldier: his class and rank (synced, so clients draw them), the squad he serves in and
 * the side he was raised for; all saved with the entity.
 */
open class NpcEntity(type: EntityType<out NpcEntity>, level: Level) : NpcEntityBase(type, level) {

    var npcClass: NpcClass
        get() = NpcClass.entries[entityData.get(CLASS)]
        set(value) = entityData.set(CLASS, value.ordinal)

    var rank: NpcRank
        get() = NpcRank.entries[entityData.get(RANK)]
        set(value) = entityData.set(RANK, value.ordinal)

    /** The squad he serves in, or null while unassigned. */
    var squadId: UUID? = null

    /** The side he was raised for; a team membership outranks it. */
    var spawnFaction: SquadFaction? = null

    override fun defineNpcData() {
        defineData(CLASS, NpcClass.RIFLEMAN.ordinal)
        defineData(RANK, NpcRank.RECRUIT.ordinal)
    }

    /** A soldier is kept however far the players go. */
    override fun prepareSpawn() {
        setPersistenceRequired()
    }

    /** What he carried falls where he died. */
    override fun dropNpcLoot(damageSource: DamageSource, recentlyHit: Boolean) {
        if (!mainHandItem.isEmpty) spawnAtLocation(mainHandItem.copy())
        if (!offhandItem.isEmpty) spawnAtLocation(offhandItem.copy())
    }

    override fun addAdditionalSaveData(compound: CompoundTag) {
        super.addAdditionalSaveData(compound)
        compound.putString(TAG_CLASS, npcClass.name)
        compound.putString(TAG_RANK, rank.name)
        squadId?.let { compound.putUUID(TAG_SQUAD, it) }
        spawnFaction?.let { compound.putString(TAG_FACTION, it.name) }
    }

    override fun readAdditionalSaveData(compound: CompoundTag) {
        super.readAdditionalSaveData(compound)
        NpcClass.entries.firstOrNull { it.name == compound.getString(TAG_CLASS) }?.let { npcClass = it }
        NpcRank.entries.firstOrNull { it.name == compound.getString(TAG_RANK) }?.let { rank = it }
        squadId = if (compound.hasUUID(TAG_SQUAD)) compound.getUUID(TAG_SQUAD) else null
        spawnFaction = SquadFaction.entries.firstOrNull { it.name == compound.getString(TAG_FACTION) }
    }

    companion object {
        private val CLASS: EntityDataAccessor<Int> =
            SynchedEntityData.defineId(NpcEntity::class.java, EntityDataSerializers.INT)
        private val RANK: EntityDataAccessor<Int> =
            SynchedEntityData.defineId(NpcEntity::class.java, EntityDataSerializers.INT)

        private const val TAG_CLASS = "NpcClass"
        private const val TAG_RANK = "NpcRank"
        private const val TAG_SQUAD = "Squad"
        private const val TAG_FACTION = "SpawnFaction"

        /** A soldier's base attributes: a man's health, a brisk walk and a long view. */
        fun createAttributes(): AttributeSupplier.Builder = Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.3)
            .add(Attributes.FOLLOW_RANGE, 64.0)
            .add(Attributes.STEP_HEIGHT, 0.6)
    }
}

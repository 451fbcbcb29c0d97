/*
 * NPC entity that keeps NpcRegistry in step with its presence in a level. It clears its SquadMarch
 * state on server-side removal and reapplies the fixed swim speed after loading saved data.
 */
package com.ixrenex.squad.entity

import com.ixrenex.squad.entity.ai.SquadMarch
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.Level

class NeoForgeNpcEntity(
    type: EntityType<out NpcEntity>,
    level: Level,
) : NpcEntity(type, level) {

    override fun onAddedToLevel() {
        super.onAddedToLevel()
        // Registration is skipped if the entity is already marked removed once the super call
        // returns.
        if (!isRemoved) NpcRegistry.add(this)
    }

    override fun onRemovedFromLevel() {
        if (!level().isClientSide) {
            SquadMarch.forgetIndividual(uuid)
        }
        // Runs on both client and server, and before super, unlike the server-only SquadMarch
        // cleanup.
        NpcRegistry.remove(this)
        super.onRemovedFromLevel()
    }

    override fun readAdditionalSaveData(compound: CompoundTag) {
        super.readAdditionalSaveData(compound)
        // Runs after super so the fixed base value replaces any swim speed read from the saved
        // data.
        NeoForgeNpcAttributes.restoreSavedSwimSpeed(this)
    }
}

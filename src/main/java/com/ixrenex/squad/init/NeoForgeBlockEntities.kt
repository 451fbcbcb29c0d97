/*
 * Declares the supply dock's block entity type in a deferred register, valid only on the supply
 * dock block.
 */
package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.block.entity.SupplyBlockEntity
import net.minecraft.core.registries.Registries
import net.minecraft.world.level.block.entity.BlockEntityType
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

/** The mod's block entity types, registered when the mod bus fires its registration events. */
object NeoForgeBlockEntities {
    val REGISTRY: DeferredRegister<BlockEntityType<*>> = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ModIdentity.MODID)

    /**
     * The supplier reads ModBlocks.SUPPLY_DOCK, so it runs after blocks are registered.
     * build(null) gives the type no data-fixer type.
     */
    val SUPPLY_DOCK: DeferredHolder<BlockEntityType<*>, BlockEntityType<SupplyBlockEntity>> =
        REGISTRY.register("supply_dock") { -> BlockEntityType.Builder.of(::SupplyBlockEntity, ModBlocks.SUPPLY_DOCK.get()).build(null) }
}

/*
 * Declares the barracks and supply dock blocks in a deferred register. Their holders resolve only
 * once REGISTRY is attached to the mod bus and block registration has run, so get() on them fails
 * before then.
 */
package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.block.BarracksBlock
import com.ixrenex.squad.block.SupplyDockBlock
import net.minecraft.core.registries.Registries
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockBehaviour
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

/** The mod's blocks, registered when the mod bus fires its registration events. */
object ModBlocks {
    val REGISTRY: DeferredRegister<Block> = DeferredRegister.create(Registries.BLOCK, ModIdentity.MODID)

    /**
     * Both blocks start from the default Properties.of().
     */
    val BARRACKS: DeferredHolder<Block, BarracksBlock> = REGISTRY.register("barracks") { -> BarracksBlock(BlockBehaviour.Properties.of()) }

    val SUPPLY_DOCK: DeferredHolder<Block, SupplyDockBlock> = REGISTRY.register("supply_dock") { -> SupplyDockBlock(BlockBehaviour.Properties.of()) }
}

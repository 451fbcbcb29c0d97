package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.registries.Registries
import net.minecraft.world.level.block.Block
import net.neoforged.neoforge.registries.DeferredRegister

/** The mod's blocks, registered when the mod bus fires its registration events. */
object ModBlocks {
    val REGISTRY: DeferredRegister<Block> = DeferredRegister.create(Registries.BLOCK, ModIdentity.MODID)
}

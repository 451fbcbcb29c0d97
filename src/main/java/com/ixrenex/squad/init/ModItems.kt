package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import net.minecraft.core.registries.Registries
import net.minecraft.world.item.Item
import net.neoforged.neoforge.registries.DeferredRegister

/** The mod's items, registered when the mod bus fires its registration events. */
object ModItems {
    val ITEMS: DeferredRegister<Item> = DeferredRegister.create(Registries.ITEM, ModIdentity.MODID)
}

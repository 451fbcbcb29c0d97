package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.item.SquadToolItem
import net.minecraft.core.registries.Registries
import net.minecraft.world.item.Item
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

/** The mod's items, registered when the mod bus fires its registration events. */
object ModItems {
    val ITEMS: DeferredRegister<Item> = DeferredRegister.create(Registries.ITEM, ModIdentity.MODID)

    /** The squad tool, with which players raise and command their squads. */
    val SQUAD_TOOL: DeferredHolder<Item, SquadToolItem> = ITEMS.register("squad_tool") { -> SquadToolItem(Item.Properties()) }
}

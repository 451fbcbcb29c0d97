/*
 * Declares the squad tool and the block items for the barracks and supply dock in a deferred
 * register, which must be attached to the mod bus.
 */
package com.ixrenex.squad.init

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.item.SquadToolItem
import net.minecraft.core.registries.Registries
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

/** The mod's items, registered when the mod bus fires its registration events. */
object ModItems {
    val ITEMS: DeferredRegister<Item> = DeferredRegister.create(Registries.ITEM, ModIdentity.MODID)

    /** The squad tool, with which players raise and command their squads. */
    val SQUAD_TOOL: DeferredHolder<Item, SquadToolItem> = ITEMS.register("squad_tool") { -> SquadToolItem(Item.Properties()) }

    /** The block items that place the barracks and the supply dock. */
    val BARRACKS: DeferredHolder<Item, BlockItem> = ITEMS.register("barracks") { -> BlockItem(ModBlocks.BARRACKS.get(), Item.Properties()) }
    /**
     * Each supplier calls ModBlocks' get() only when it runs, during item registration, which
     * comes after blocks are registered.
     */
    val SUPPLY_DOCK: DeferredHolder<Item, BlockItem> = ITEMS.register("supply_dock") { -> BlockItem(ModBlocks.SUPPLY_DOCK.get(), Item.Properties()) }
}

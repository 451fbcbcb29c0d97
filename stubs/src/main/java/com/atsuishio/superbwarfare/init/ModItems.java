// Stand-in for the host (the weapons mod): the weapons mod's items.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(net.minecraft.core.registries.Registries.ITEM, "superbwarfare");
    /**
     * Both grenades are plain items in this stub, so using one throws nothing, unlike the weapons
     * mod's grenade items, which are thrown.
     */
    public static final DeferredHolder<Item, Item> HAND_GRENADE = ITEMS.register("hand_grenade", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> RGO_GRENADE = ITEMS.register("rgo_grenade", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> GLOCK_17 = ITEMS.register("glock_17", () -> new com.atsuishio.superbwarfare.item.gun.GunItem(new Item.Properties(), 17));
    public static final DeferredHolder<Item, Item> M_1911 = ITEMS.register("m_1911", () -> new com.atsuishio.superbwarfare.item.gun.GunItem(new Item.Properties(), 7));
    public static final DeferredHolder<Item, Item> MP_443 = ITEMS.register("mp_443", () -> new com.atsuishio.superbwarfare.item.gun.GunItem(new Item.Properties(), 17));
    public static final DeferredHolder<Item, Item> RPG = ITEMS.register("rpg", () -> new com.atsuishio.superbwarfare.item.gun.GunItem(new Item.Properties(), 1, com.atsuishio.superbwarfare.item.gun.GunItem.Kind.LAUNCHER, 40.0f));
    public static final DeferredHolder<Item, Item> MONITOR = ITEMS.register("monitor", () -> new com.atsuishio.superbwarfare.item.MonitorItem(new Item.Properties()));

    private ModItems() {
    }
}

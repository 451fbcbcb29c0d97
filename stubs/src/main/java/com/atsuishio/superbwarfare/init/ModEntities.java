// Stand-in for the host (the weapons mod): the weapons mod's spawnable vehicles: the mortar, the tank, the
// two helicopters and the mounted gun.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.entity.vehicle.GunshipEntity;
import com.atsuishio.superbwarfare.entity.vehicle.MortarEntity;
import com.atsuishio.superbwarfare.entity.vehicle.MountedGunEntity;
import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.entity.vehicle.TransportHelicopterEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    /**
     * This stub registers only the vehicles; the grenade, shell and drone types are built
     * unregistered in their own classes, whereas the weapons mod registers those entities here
     * too.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "superbwarfare");
    public static final DeferredHolder<EntityType<?>, EntityType<MortarEntity>> MORTAR = ENTITIES.register("mortar",
        () -> EntityType.Builder.<MortarEntity>of(MortarEntity::new, MobCategory.MISC).sized(0.8f, 1.0f).build("mortar"));
    public static final DeferredHolder<EntityType<?>, EntityType<TankEntity>> TANK = ENTITIES.register("tank",
        () -> EntityType.Builder.<TankEntity>of(TankEntity::new, MobCategory.MISC).sized(3.5f, 2.4f).build("tank"));
    public static final DeferredHolder<EntityType<?>, EntityType<GunshipEntity>> GUNSHIP = ENTITIES.register("gunship",
        () -> EntityType.Builder.<GunshipEntity>of(GunshipEntity::new, MobCategory.MISC).sized(3.0f, 3.0f).build("gunship"));
    public static final DeferredHolder<EntityType<?>, EntityType<TransportHelicopterEntity>> TRANSPORT_HELICOPTER = ENTITIES.register(
        "transport_helicopter",
        () -> EntityType.Builder.<TransportHelicopterEntity>of(TransportHelicopterEntity::new, MobCategory.MISC).sized(3.5f, 3.2f)
            .build("transport_helicopter"));
    public static final DeferredHolder<EntityType<?>, EntityType<MountedGunEntity>> MOUNTED_GUN = ENTITIES.register("mounted_gun",
        () -> EntityType.Builder.<MountedGunEntity>of(MountedGunEntity::new, MobCategory.MISC).sized(1.0f, 1.2f).build("mounted_gun"));

    private ModEntities() {
    }
}

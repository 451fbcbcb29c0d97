// Stand-in for the host (Minecraft): the game's registries themselves.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    /**
     * These registries start empty but for the zombie entity type, unlike Minecraft's, which hold
     * every vanilla block, item, entity and the rest.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<SensorType<?>> SENSOR_TYPE = new Registry<>(Registries.SENSOR_TYPE);
    public static final Registry<MemoryModuleType<?>> MEMORY_MODULE_TYPE = new Registry<>(Registries.MEMORY_MODULE_TYPE);

    /** Every registry, in the game's order: blocks before the items that place them. */
    public static final List<Registry<?>> REGISTRIES = List.of(BLOCK, ENTITY_TYPE, ITEM, BLOCK_ENTITY_TYPE, SENSOR_TYPE, MEMORY_MODULE_TYPE);

    static {
        // The game's own entries that the host spawns by id.
        Registry.register(ENTITY_TYPE, net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("minecraft", "zombie"),
            net.minecraft.world.entity.monster.Zombie.TYPE);
    }

    private BuiltInRegistries() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        for (Registry<?> registry : REGISTRIES) {
            if (registry.key().equals(key)) return (Registry<T>) registry;
        }
        throw new IllegalArgumentException("No registry " + key);
    }
}

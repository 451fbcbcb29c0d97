// Stand-in for the host (Minecraft): a kind of brain memory.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<T> {
    public static final MemoryModuleType<net.minecraft.world.entity.ai.behavior.PositionTracker> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<net.minecraft.world.entity.LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<java.util.List<net.minecraft.world.entity.LivingEntity>> NEAREST_LIVING_ENTITIES = new MemoryModuleType<>("nearest_living_entities");
    public static final MemoryModuleType<net.minecraft.world.damagesource.DamageSource> HURT_BY = new MemoryModuleType<>("hurt_by");
    public static final MemoryModuleType<net.minecraft.world.entity.LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("hurt_by_entity");

    private final String name;

    /**
     * Takes only a name; the game's types are registered and may carry a codec for saving.
     */
    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

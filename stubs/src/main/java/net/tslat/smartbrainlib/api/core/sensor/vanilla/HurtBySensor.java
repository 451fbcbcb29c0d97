// Stand-in for the host (SmartBrainLib): remembers the damage last taken and who dealt it.
package net.tslat.smartbrainlib.api.core.sensor.vanilla;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;
import net.tslat.smartbrainlib.registry.SBLSensors;
import net.tslat.smartbrainlib.util.BrainUtils;

public class HurtBySensor<E extends LivingEntity> extends ExtendedSensor<E> {
    @Override
    public List<MemoryModuleType<?>> memoriesUsed() {
        return List.of(MemoryModuleType.HURT_BY, MemoryModuleType.HURT_BY_ENTITY);
    }

    @Override
    public SensorType<? extends ExtendedSensor<?>> type() {
        return SBLSensors.HURT_BY.get();
    }

    @Override
    protected void doTick(ServerLevel level, E entity) {
        DamageSource source = entity.getLastDamageSource();
        if (source == null) {
            BrainUtils.clearMemory(entity, MemoryModuleType.HURT_BY);
            BrainUtils.clearMemory(entity, MemoryModuleType.HURT_BY_ENTITY);
            return;
        }
        BrainUtils.setMemory(entity, MemoryModuleType.HURT_BY, source);
        if (source.getEntity() instanceof LivingEntity attacker && attacker.isAlive() && attacker.level() == level) {
            BrainUtils.setMemory(entity, MemoryModuleType.HURT_BY_ENTITY, attacker);
        } else {
            LivingEntity hurtBy = BrainUtils.getMemory(entity, MemoryModuleType.HURT_BY_ENTITY);
            if (hurtBy != null && (!hurtBy.isAlive() || hurtBy.level() != level)) BrainUtils.clearMemory(entity, MemoryModuleType.HURT_BY_ENTITY);
        }
    }
}

// Stand-in for the host (Minecraft): a kind of brain memory.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<T> {
}

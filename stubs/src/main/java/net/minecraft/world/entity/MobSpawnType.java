// Stand-in for the host (Minecraft): why a mob spawns.
package net.minecraft.world.entity;

/**
 * Holds only six spawn reasons; the game's enum has more, such as BREEDING and CONVERSION.
 */
public enum MobSpawnType { NATURAL, COMMAND, SPAWN_EGG, SPAWNER, EVENT, STRUCTURE }

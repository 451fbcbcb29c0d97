// Stand-in for the host (Minecraft): the spawn category of an entity type.
package net.minecraft.world.entity;

/**
 * The game has more categories, such as the water ones.
 */
public enum MobCategory { MONSTER, CREATURE, AMBIENT, MISC }

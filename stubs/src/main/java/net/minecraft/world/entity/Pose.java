// Stand-in for the host (Minecraft): an entity's pose.
package net.minecraft.world.entity;

/**
 * Lacks several of the game's poses, such as SITTING and SLIDING.
 */
public enum Pose { STANDING, CROUCHING, SWIMMING, SLEEPING, DYING, FALL_FLYING, SPIN_ATTACK }

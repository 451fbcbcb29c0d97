// Stand-in for the host (Minecraft): the mark of a hostile mob.
package net.minecraft.world.entity.monster;

public interface Enemy {
}

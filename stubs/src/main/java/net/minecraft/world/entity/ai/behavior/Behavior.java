// Stand-in for the host (Minecraft): the run states of a brain behaviour.
package net.minecraft.world.entity.ai.behavior;

public abstract class Behavior {
    public enum Status { STOPPED, RUNNING }

    private Behavior() {
    }
}

// Stand-in for the host (Minecraft): how fast a living entity's legs swing, from how far it moved.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;

    /** Eases the swing toward [target], as the game does each tick from the distance moved. */
    public void update(float target, float factor) {
        // Keeps no previous speed and no limb-swing position, which the game's update also
        // advances.
        speed += (target - speed) * factor;
    }

    public float speed() {
        return speed;
    }

    public boolean isMoving() {
        return speed > 1.0E-5F;
    }
}

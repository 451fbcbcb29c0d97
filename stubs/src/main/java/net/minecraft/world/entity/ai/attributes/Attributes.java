// Stand-in for the host (Minecraft): the game's attributes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = attribute("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = attribute("generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> FOLLOW_RANGE = attribute("generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> STEP_HEIGHT = attribute("generic.step_height", 0.6, 0.0, 10.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = attribute("generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ARMOR = attribute("generic.armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = attribute("generic.knockback_resistance", 0.0, 0.0, 1.0);

    private Attributes() {
    }

    /**
     * Wraps each attribute directly instead of registering it, so these holders belong to no
     * registry, unlike the game's.
     */
    public static Holder<Attribute> attribute(String name, double defaultValue, double min, double max) {
        return Holder.direct(new Attribute(name, defaultValue, min, max));
    }
}

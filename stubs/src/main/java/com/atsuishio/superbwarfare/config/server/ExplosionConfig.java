// Stand-in for the host (the weapons mod): the weapons mod's explosion settings.
package com.atsuishio.superbwarfare.config.server;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ExplosionConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.ConfigValue<Integer> M67_GRENADE_EXPLOSION_RADIUS = BUILDER.defineInRange("m67_grenade_explosion_radius", 5, 1, 50);
    public static final ModConfigSpec.ConfigValue<Integer> RGO_GRENADE_EXPLOSION_RADIUS = BUILDER.defineInRange("rgo_grenade_explosion_radius", 6, 1, 50);
    public static final ModConfigSpec.ConfigValue<Integer> M67_GRENADE_EXPLOSION_DAMAGE = BUILDER.defineInRange("m67_grenade_explosion_damage", 30, 1, 1000);
    public static final ModConfigSpec.ConfigValue<Integer> RGO_GRENADE_EXPLOSION_DAMAGE = BUILDER.defineInRange("rgo_grenade_explosion_damage", 24, 1, 1000);
    /**
     * Every value here stays at its default, while the weapons mod reads these from each world's
     * server config file.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    static {
        // The weapons mod's server config, loaded with its defaults.
        SPEC.acceptDefaults();
    }

    private ExplosionConfig() {
    }
}

// Stand-in for the host (Minecraft): a biome; the flat world's plains have rain.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    public static final Biome PLAINS = new Biome(Precipitation.RAIN);
    private final Precipitation precipitation;

    public Biome(Precipitation precipitation) {
        this.precipitation = precipitation;
    }

    /**
     * Ignores pos, whereas Minecraft gives snow instead of rain where the spot is cold enough.
     */
    public Precipitation getPrecipitationAt(BlockPos pos) {
        return precipitation;
    }
}

// Stand-in for the host (Minecraft): the blocks of the flat world.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air", false, false);
    public static final Block STONE = new Block("stone", true, false);
    public static final Block GRASS_BLOCK = new Block("grass_block", true, false);
    public static final Block SHORT_GRASS = new Block("short_grass", false, false);
    public static final Block LADDER = new Block("ladder", false, true);

    private Blocks() {
    }
}

// Stand-in for the host (Minecraft): the blocks of the flat world.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air", false, false);
    public static final Block STONE = new Block("stone", true, false);
    public static final Block GRASS_BLOCK = new Block("grass_block", true, false).tagged(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block DIRT = new Block("dirt", true, false).tagged(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block SHORT_GRASS = new Block("short_grass", false, false);
    public static final Block WATER = new Block("water", false, false);
    /**
     * It is not solid here, so it has no collision shape, whereas Minecraft's ladder has a thin
     * one against its wall.
     */
    public static final Block LADDER = new Block("ladder", false, true).tagged(net.minecraft.tags.BlockTags.CLIMBABLE);
    public static final Block OAK_LEAVES = new Block("oak_leaves", true, false).tagged(net.minecraft.tags.BlockTags.LEAVES);
    public static final Block GLASS = new TransparentBlock("glass");
    public static final Block OAK_DOOR = new DoorBlock("oak_door");
    public static final Block OAK_TRAPDOOR = new TrapDoorBlock("oak_trapdoor");
    public static final Block SCAFFOLDING = new ScaffoldingBlock("scaffolding").tagged(net.minecraft.tags.BlockTags.CLIMBABLE);

    private Blocks() {
    }
}

// Stand-in for the host (Minecraft): a kind of block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean solid;
    private final boolean climbable;
    private final BlockState defaultState;

    public Block(String name, boolean solid, boolean climbable) {
        this.name = name;
        this.solid = solid;
        this.climbable = climbable;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isClimbable() {
        return climbable;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}

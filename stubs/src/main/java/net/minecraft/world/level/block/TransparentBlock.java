// Stand-in for the host (Minecraft): a solid block light and sight pass through, such as glass.
package net.minecraft.world.level.block;

public class TransparentBlock extends Block {
    public TransparentBlock(String name) {
        super(name, true, false);
    }
}

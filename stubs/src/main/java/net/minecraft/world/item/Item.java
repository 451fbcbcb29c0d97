// Stand-in for the host (Minecraft): a kind of item.
package net.minecraft.world.item;

public class Item {
    /**
     * The stub ignores the properties, so items get none of Minecraft's stack size, durability or
     * other settings.
     */
    public Item(Properties properties) {
    }

    public static class Properties {
    }

    /** The player uses the item held in [hand]; a plain item does nothing and passes. */
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /** The player uses the item on the block he looks at; a plain item does nothing there and passes. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    public String toString() {
        Object id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        return id != null ? id.toString() : super.toString();
    }
}

// Stand-in for the host (Minecraft): a kind of item.
package net.minecraft.world.item;

public class Item {
    public Item(Properties properties) {
    }

    public static class Properties {
    }

    @Override
    public String toString() {
        Object id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        return id != null ? id.toString() : super.toString();
    }
}

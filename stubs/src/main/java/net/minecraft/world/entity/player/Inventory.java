// Stand-in for the host (Minecraft): a player's inventory; the selected hotbar slot is his main hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    /** The hotbar slot in the main hand. */
    public int selected;

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** Puts [stack] in the first empty slot; false when every slot is taken. */
    public boolean add(ItemStack stack) {
        // Minecraft first tops up matching stacks; this stub only takes an empty slot and never
        // merges.
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) continue;
            items.set(slot, stack);
            return true;
        }
        return false;
    }

    /** Whether a slot holds the same item with the same components as [stack]. */
    public boolean contains(ItemStack stack) {
        return items.stream().anyMatch(held -> !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack));
    }
}

// Stand-in for the host (Minecraft): the kinds of data item stacks carry.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    /** A tag of a mod's own data on the stack. */
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");

    private DataComponents() {
    }
}

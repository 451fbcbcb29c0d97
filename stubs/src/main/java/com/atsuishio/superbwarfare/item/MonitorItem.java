// Stand-in for the host (the weapons mod): the monitor a drone is flown from.
package com.atsuishio.superbwarfare.item;

import net.minecraft.world.item.Item;

/**
 * Using this stub's monitor does nothing, unlike the weapons mod's, which links to and flies a
 * drone.
 */
public class MonitorItem extends Item {
    public MonitorItem(Properties properties) {
        super(properties);
    }
}

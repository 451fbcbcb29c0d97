// Stand-in for the host (the weapons mod): the mark of a vehicle that flies as a helicopter.
package com.atsuishio.superbwarfare.entity.vehicle.base;

public interface HelicopterEntity {
}

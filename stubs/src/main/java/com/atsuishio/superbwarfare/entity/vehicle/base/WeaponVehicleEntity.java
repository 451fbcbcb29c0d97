// Stand-in for the host (the weapons mod): the mark of a vehicle that carries a mounted weapon.
package com.atsuishio.superbwarfare.entity.vehicle.base;

public interface WeaponVehicleEntity {
}

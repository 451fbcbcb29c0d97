package com.ixrenex.squad.integration.sbw

import com.ixrenex.squad.domain.port.Vehicles

/** The weapons mod's vehicles behind the [Vehicles] port. */
object SbwVehicles : Vehicles

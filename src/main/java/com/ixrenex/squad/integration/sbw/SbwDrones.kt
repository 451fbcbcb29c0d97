package com.ixrenex.squad.integration.sbw

import com.ixrenex.squad.domain.port.Drones

/** The weapons mod's drones behind the [Drones] port. */
object SbwDrones : Drones

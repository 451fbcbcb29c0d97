package com.ixrenex.squad.integration.sbw

import com.ixrenex.squad.domain.port.Mortars

/** The weapons mod's mortars behind the [Mortars] port. */
object SbwMortars : Mortars

package com.ixrenex.squad.integration.sbw

import com.ixrenex.squad.domain.port.Gear

/** The weapons mod's gear behind the [Gear] port. */
object SbwGear : Gear

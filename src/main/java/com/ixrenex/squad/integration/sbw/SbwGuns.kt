package com.ixrenex.squad.integration.sbw

import com.ixrenex.squad.domain.port.Guns

/** The weapons mod's guns behind the [Guns] port. */
object SbwGuns : Guns

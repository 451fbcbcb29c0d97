package com.ixrenex.squad.integration.sbw

import com.ixrenex.squad.domain.port.PlayerSupply

/** The weapons mod's supplies for players behind the [PlayerSupply] port. */
object SbwPlayerSupply : PlayerSupply

package com.ixrenex.squad.entity

import com.ixrenex.squad.domain.port.Ports

/**
 * Every timed grenade in the world, per-level join/leave.
 */
object GrenadeRegistry : EntityIndex({ Ports.grenades.isTimedGrenade(it) })

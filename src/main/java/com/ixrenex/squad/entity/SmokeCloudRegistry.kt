package com.ixrenex.squad.entity

import com.ixrenex.squad.domain.port.Ports

/**
 * Every smoke cloud in the world, per-level join/leave.
 */
object SmokeCloudRegistry : EntityIndex({ Ports.grenades.isSmokeCloud(it) })

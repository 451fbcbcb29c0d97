package com.ixrenex.squad.entity

import com.ixrenex.squad.domain.port.Ports

/**
 * Every piloted drone, per-level join/leave.
 */
object DroneRegistry : EntityIndex({ Ports.drones.isPiloted(it) })

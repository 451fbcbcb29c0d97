/*
 * Bundles a one-man tank with its squad UUID and driven vehicle's UUID.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.tactics.Tank
import java.util.UUID

class TankUnit(val tank: Tank, val squad: UUID, val vehicle: UUID)

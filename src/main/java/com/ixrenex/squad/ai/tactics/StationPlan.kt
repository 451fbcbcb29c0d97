/*
 * Maps UUID keys to UUID values, so each key holds at most one value.
 */
package com.ixrenex.squad.ai.tactics

import java.util.UUID

data class StationPlan(val men: Map<UUID, UUID>)

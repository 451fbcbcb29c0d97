package com.ixrenex.squad.ai.tactics

/** Standoff distance for an assault; shorter in close quarters. */
fun assaultStandoff(closeQuarters: Boolean): Double = if (closeQuarters) 16.0 else 24.0

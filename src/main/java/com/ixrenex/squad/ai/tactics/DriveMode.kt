package com.ixrenex.squad.ai.tactics

/** How a driver takes the ground. */
enum class DriveMode { PACE, FREE }

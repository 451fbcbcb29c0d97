package com.ixrenex.squad.ai.tactics

// Order given to an air unit, held as a planner fact.
enum class AirOrder { NONE, ATTACK, DEFEND, PATROL, MOVE, RETREAT, OTHER }

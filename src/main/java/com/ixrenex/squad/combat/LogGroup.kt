package com.ixrenex.squad.combat

/** The topics of the mod's debug log, each switched on or off on its own in [DebugFlags]. */
enum class LogGroup { AMMO, DIG, DRONE, FIRE_SUPPORT, GRENADE, HEARING, HELI, MAP, MEDIC, ORDER, PATH, PERF, RETREAT, SPOTTING, SUPPLY, VEHICLE }

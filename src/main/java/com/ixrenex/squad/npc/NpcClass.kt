package com.ixrenex.squad.npc

/** The soldier's class: what he carries and which duties the squad gives him. */
enum class NpcClass {
    RIFLEMAN,
    SCOUT,
    SNIPER,
    MEDIC,
    GRENADIER,
    SHOTGUNNER,
    MACHINE_GUNNER,
    MORTAR,
    MORTAR_LOADER,
    MORTAR_OPERATOR,
    DRONE_OPERATOR,
    TANK_CREW,
    HELICOPTER_PILOT,
    HELICOPTER_GUNNER,
}

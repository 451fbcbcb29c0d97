package com.ixrenex.squad.npc

/** The soldier's rank, from a fresh recruit to an elite; it rises with experience. */
enum class NpcRank { RECRUIT, REGULAR, VETERAN, ELITE }

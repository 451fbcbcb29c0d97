package com.ixrenex.squad.ai.tactics

/**
 * Why a grenade is called for.
 */
enum class GrenadeReason { NONE, BUNCH, FLUSH, SUPPRESSION, GRENADIER }

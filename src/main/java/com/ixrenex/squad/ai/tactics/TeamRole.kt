package com.ixrenex.squad.ai.tactics

/**
 * Which role a squad plays within the team; `ALL` is the default.
 */
enum class TeamRole { ALL, SUPPORT, MANOEUVRE, GUARD }

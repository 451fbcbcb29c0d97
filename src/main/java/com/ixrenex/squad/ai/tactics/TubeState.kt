package com.ixrenex.squad.ai.tactics

/**
 * Where the tube is: set up to fire, carried, or not held at all.
 */
enum class TubeState { DEPLOYED, CARRIED, NONE }

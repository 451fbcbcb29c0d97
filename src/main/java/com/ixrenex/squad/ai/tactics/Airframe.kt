package com.ixrenex.squad.ai.tactics

/** The two airframes. */
enum class Airframe { GUNSHIP, TRANSPORT }

/*
 * Stages an armour unit may run, chained in order by the plans.
 */
package com.ixrenex.squad.ai.tactics

enum class ArmourStep { COVER, SORTIE, FIRE, RETURN, ESCAPE, HOLD }

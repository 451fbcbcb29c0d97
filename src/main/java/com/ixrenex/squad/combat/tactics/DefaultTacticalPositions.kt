/*
 * Stateless singleton TacticalPositionPolicy that overrides nothing, so it relies wholly on the
 * interface's own member bodies.
 */
package com.ixrenex.squad.combat.tactics

object DefaultTacticalPositions : TacticalPositionPolicy

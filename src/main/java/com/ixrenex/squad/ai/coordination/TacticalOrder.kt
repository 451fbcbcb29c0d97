/*
 * Lists the six kinds of order an operation can carry.
 */
package com.ixrenex.squad.ai.coordination

enum class TacticalOrder { ATTACK, DEFEND, MOVE, RETREAT, PATROL, BARRAGE }

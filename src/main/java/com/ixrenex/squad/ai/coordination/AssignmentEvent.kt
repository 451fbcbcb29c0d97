/*
 * Immutable record of an assignment snapshot, the reason it changed and when.
 */
package com.ixrenex.squad.ai.coordination

data class AssignmentEvent(val assignment: AssignmentView, val reason: String, val at: Long)

/*
 * Reports an action's progress: still running, deferred or failed with a reason, or completed with
 * evidence.
 */
package com.ixrenex.squad.ai.planning

sealed interface ActionUpdate {
    data object Running : ActionUpdate
    data class Deferred(val reason: String) : ActionUpdate
    data class Completed(val evidence: List<ActionEvidence>) : ActionUpdate
    data class Failed(val reason: String) : ActionUpdate
}

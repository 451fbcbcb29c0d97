/*
 * Outcome of asking the ledger to delegate: the accepted assignment's view, or a rejection reason.
 */
package com.ixrenex.squad.ai.coordination

sealed interface DelegationResult {
    data class Assigned(val assignment: AssignmentView) : DelegationResult
    data class Rejected(val reason: String) : DelegationResult
}

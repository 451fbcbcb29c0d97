/*
 * The four outcomes of an operation command, each carrying its own payload.
 */
package com.ixrenex.squad.ai.coordination

/**
 * Sealed, so a when over these results can be exhaustive without an else branch.
 */
sealed interface OperationCommandResult {
    data class Started(val operation: OperationView) : OperationCommandResult

    data class Reinforcement(val pending: PendingReinforcement) : OperationCommandResult

    data class Joined(val operation: OperationView) : OperationCommandResult

    data class Rejected(val reason: String) : OperationCommandResult
}

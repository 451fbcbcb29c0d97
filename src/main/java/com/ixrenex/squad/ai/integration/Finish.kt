/*
 * Holds one piece of action evidence: now() records it and reports Running, then ready() reports
 * Completed with it, or null if now() never ran.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionUpdate

class Finish {
    private var evidence: ActionEvidence? = null

    fun now(kind: String, now: Long): ActionUpdate {
        // Each call replaces any earlier evidence.
        evidence = ActionEvidence(kind, now)
        return ActionUpdate.Running
    }

    fun ready(): ActionUpdate? = evidence?.let { ActionUpdate.Completed(listOf(it)) }
}

/*
 * Eligibility outcome; only Allowed candidates are scored and the rest are excluded.
 */
package com.ixrenex.squad.ai.planning

sealed interface Verdict {
    data object Allowed : Verdict
    data class Rejected(val reason: String) : Verdict
    data class Unknown(val facts: Set<String>) : Verdict
}

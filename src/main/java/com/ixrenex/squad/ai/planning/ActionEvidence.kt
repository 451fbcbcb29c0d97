/*
 * Records evidence of one kind at a tick, with optional detail; blank kinds are rejected.
 */
package com.ixrenex.squad.ai.planning

data class ActionEvidence(
    val kind: String,
    val observedAt: Long,
    val detail: String = "",
) {
    init {
        require(kind.isNotBlank())
    }
}

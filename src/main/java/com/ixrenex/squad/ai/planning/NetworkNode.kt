/*
 * Pairs a node id with a task call and the set of node ids named in after.
 */
package com.ixrenex.squad.ai.planning

data class NetworkNode(
    val id: String,
    val call: TaskCall<*>,
    val after: Set<String> = emptySet(),
) {
    init {
        // Ids must be non-blank and contain no slash, or construction throws
        // IllegalArgumentException.
        require(id.isNotBlank() && '/' !in id)
    }
}

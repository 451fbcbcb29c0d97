/*
 * Names one channel of an agent; the channel must not be blank.
 */
package com.ixrenex.squad.ai.planning

data class ResourceKey(val agent: AgentId, val channel: String) {
    init { require(channel.isNotBlank()) }
}

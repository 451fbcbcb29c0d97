/*
 * Read access to an owner's facts at time `now`, implemented by `FactSnapshot`.
 */
package com.ixrenex.squad.ai.planning

interface FactView {
    val owner: AgentId
    val now: Long
    fun <T : Any> value(key: FactKey<T>): T?
    fun <T : Any> record(key: FactKey<T>): FactRecord<T>?
}

/*
 * Lays predicted effect values over an observed fact snapshot, so planning reads facts as they
 * would be after those effects. Owner and time come from the snapshot unchanged.
 */
package com.ixrenex.squad.ai.planning

internal class ProjectedFacts(
    private val observed: FactSnapshot,
    private val effects: Effects,
) : FactView {
    override val owner: AgentId get() = observed.owner
    override val now: Long get() = observed.now
    override fun <T : Any> value(key: FactKey<T>): T? = record(key)?.value

    override fun <T : Any> record(key: FactKey<T>): FactRecord<T>? {
        val predicted = effects.values[key]
        // A predicted value wins over the observed record for the same key.
        if (predicted != null) {
            @Suppress("UNCHECKED_CAST")
            val value = key.type.cast(predicted) as T
            return FactRecord(value, now, now, Long.MAX_VALUE, "prediction")
        }
        return observed.record(key)
    }
}

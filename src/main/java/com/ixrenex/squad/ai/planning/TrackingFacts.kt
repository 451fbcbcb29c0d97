/*
 * Answers fact reads from the projected view and, for keys not predicted, logs a dependency that
 * carries the observed snapshot's signature.
 */
package com.ixrenex.squad.ai.planning

/** Records which observed facts were read, skipping predicted keys. */
public class TrackingFacts (
    private val projected: FactView,
    private val observed: FactSnapshot,
    private val predicted: Set<FactKey<*>>
) : FactView {
    /**
     * Keyed by fact key and read kind, so value and record reads of one key are stored separately;
     * a reread replaces the signature.
     */
    val dependencies =
        LinkedHashMap<Pair<FactKey<*>, Boolean>, FactDependency>()

    override val now: Long get() = projected.now
    override val owner: AgentId get() = observed.owner

    private fun read(key: FactKey<*>, full: Boolean) {
        if (key !in predicted) {
            dependencies[key to full] = FactDependency(
                key,
                full,
                observed.signature(key, full)
            )
        }
    }

    override fun <T : Any> value(key: FactKey<T>): T? {
        read(key, false)
        return projected.value(key)
    }

    override fun <T : Any> record(key: FactKey<T>): FactRecord<T>? {
        read(key, true)
        return projected.record(key)
    }
}

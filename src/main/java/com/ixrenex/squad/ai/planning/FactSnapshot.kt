/*
 * Immutable fact store for one owner at one time, `now`. Each call to `at`, `observe` or `forget`
 * returns a new snapshot and leaves this one unchanged. Reads go through `record`, so a fact that
 * is not usable at `now` reads as null. `signature` and `signatureByName` read entries in the same
 * way. `project` wraps the snapshot and some effects as another `FactView`.
 */
package com.ixrenex.squad.ai.planning

class FactSnapshot private constructor(
    override val owner: AgentId,
    override val now: Long,
    private val entries: Map<FactKey<*>, FactRecord<*>>,
) : FactView {
    constructor(owner: AgentId, now: Long) : this(owner, now, emptyMap())

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> value(key: FactKey<T>): T? = record(key)?.value
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> record(key: FactKey<T>): FactRecord<T>? =
        (entries[key] as? FactRecord<T>)?.takeIf { it.usable(now) }

    /**
     * Keeps the same entries under a new time, so records can become usable or unusable without
     * any fact being observed.
     */
    fun at(now: Long): FactSnapshot = FactSnapshot(owner, now, entries)

    fun <T : Any> observe(
        key: FactKey<T>,
        value: T,
        observedAt: Long = now,
        availableAt: Long = observedAt,
        expiresAt: Long = Long.MAX_VALUE,
        source: String = "observation",
    ): FactSnapshot {
        require(key.type.isInstance(value)) { "Wrong value type for ${key.name}" }
        // Rejects a different key type under a name already stored, which keeps names unique.
        // Observing the same key again replaces its record.
        require(entries.keys.none { it.name == key.name && it != key }) {
            "Conflicting fact types: ${key.name}"
        }
        return FactSnapshot(
            owner,
            now,
            entries + (key to FactRecord(value, observedAt, availableAt, expiresAt, source)),
        )
    }

    fun forget(key: FactKey<*>): FactSnapshot = FactSnapshot(owner, now, entries - key)
    /**
     * With `fullRecord` the whole record is returned, so its timestamps and source also take part
     * in comparisons, not just its value.
     */
    internal fun signature(key: FactKey<*>, fullRecord: Boolean): Any? =
        entries[key]?.takeIf { it.usable(now) }?.let { if (fullRecord) it else it.value }
    internal fun signatureByName(name: String): Any? =
        entries.keys.firstOrNull { it.name == name }?.let { signature(it, false) }
    internal fun project(effects: Effects): FactView = ProjectedFacts(this, effects)
}

package com.ixrenex.squad.ai.planning

/** Immutable value wrapper for data whose current usefulness can be evaluated by time. */
data class FactRecord<T : Any>(
  val value: T,
  val observedAt: Long,
  val availableAt: Long,
  val expiresAt: Long,
  val source: String,
) {
  init {
    require(availableAt >= observedAt && expiresAt > observedAt)
    require(source.isNotBlank())
  }

  /**
   * Usable from availableAt up to but not including expiresAt; observed 10, available 12, expires
   * 20 gives 12 through 19.
   */
  fun usable(now: Long): Boolean = observedAt <= now && availableAt <= now && now < expiresAt
}

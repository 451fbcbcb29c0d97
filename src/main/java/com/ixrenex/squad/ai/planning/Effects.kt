/*
 * Immutable map of fact values built by chaining set calls from NONE, where each call returns a
 * new instance.
 */
package com.ixrenex.squad.ai.planning

class Effects private constructor(
  internal val values: Map<FactKey<*>, Any>,
) {
  fun <T : Any> set(
    key: FactKey<T>,
    value: T,
  ): Effects {
    // Fails when the value is not an instance of the key's declared class.
    require(key.type.isInstance(value))
    @Suppress("UNCHECKED_CAST")
    val next = values + (key to value as Any)
    return Effects(next)
  }

  companion object {
    val NONE = Effects(emptyMap())
  }
}

/*
 * Keeps a fact key's signature so that a later snapshot can show whether that fact, or its full
 * record, has changed.
 */
package com.ixrenex.squad.ai.planning

data class FactDependency(
  val key: FactKey<*>,
  val fullRecord: Boolean,
  val signature: Any?,
) {
  fun unchanged(view: FactSnapshot): Boolean = view.signature(key, fullRecord) == signature
}

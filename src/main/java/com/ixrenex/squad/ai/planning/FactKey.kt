/*
 * Names and types a fact, and blank names are rejected; equality compares both the name and the
 * class.
 */
package com.ixrenex.squad.ai.planning

data class FactKey<T : Any>(
  val name: String,
  val type: Class<T>,
) {
  init {
    require(name.isNotBlank())
  }
}

/*
 * Pairs a primitive spec with its node id and the node ids in after.
 */
package com.ixrenex.squad.ai.planning

data class PlannedTask(val node: String, val spec: PrimitiveSpec, val after: Set<String>)

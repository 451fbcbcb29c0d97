/*
 * Remembers rejected directed block-to-block steps for 200 ticks and holds at most 32 of them.
 */
package com.ixrenex.squad.entity.ai

import net.minecraft.core.BlockPos

/**
 * Short-lived memory of rejected directed block steps.
 */
internal class FailedWalkingSteps {
  private val until = LinkedHashMap<Edge, Long>()

  fun reject(from: BlockPos, to: BlockPos, now: Long) {
    until.entries.removeIf { it.value <= now }
    // When the map is full, the edge inserted earliest is evicted.
    if (until.size >= MAX_REMEMBERED) until.remove(until.keys.first())
    until[Edge(from.immutable(), to.immutable())] = now + REMEMBER_TICKS
  }

  fun permits(from: BlockPos, to: BlockPos, now: Long): Boolean =
    now >= until[Edge(from, to)] ?: Long.MIN_VALUE

  private data class Edge(val from: BlockPos, val to: BlockPos)

  private companion object {
    const val REMEMBER_TICKS = 200L
    const val MAX_REMEMBERED = 32
  }
}

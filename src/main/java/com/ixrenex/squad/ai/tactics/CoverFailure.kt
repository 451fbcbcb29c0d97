package com.ixrenex.squad.ai.tactics

/**
 * When cover toward [sector] last failed. [failedAt] is the time stamp of the failure.
 */
data class CoverFailure(val sector: FireSector, val failedAt: Long)

package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3

/**
 * One anchor's rejected ground.
 * [attempts] counts the rounds tried at this anchor.
 */
data class LocalPositionFailure(
    val anchor: Point3,
    val failedAt: Long,
    val attempts: Int,
    /** Rejection counts of this anchor's rounds, by reason. */
    val rejections: Map<String, Int>,
    /** Whether a spread round was already tried at this anchor. */
    val spreadTried: Boolean = false,
)

/*
 * Holds an operation id, an objective point and a UUID-to-UUID commands map.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

data class AreaControlTask(
    val operation: UUID,
    val objective: Point3,
    val commands: Map<UUID, UUID>,
)

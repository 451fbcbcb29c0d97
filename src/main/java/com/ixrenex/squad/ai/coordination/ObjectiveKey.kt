/*
 * Identifies an objective within a dimension by integer coordinates, an entity id or a structure
 * id; data classes give value equality.
 */
package com.ixrenex.squad.ai.coordination

import java.util.UUID

sealed interface ObjectiveKey {
    val dimension: String

    data class Area(override val dimension: String, val x: Int, val y: Int, val z: Int) : ObjectiveKey
    data class Entity(override val dimension: String, val id: UUID) : ObjectiveKey
    data class Structure(override val dimension: String, val id: UUID) : ObjectiveKey
}

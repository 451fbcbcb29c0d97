package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import java.util.UUID

/**
 * A resolved point worth striking, with identity where identity exists. Equality is the entity
 * id when there is one, so the same entity seen at two positions is one point; without an
 * entity, the position decides.
 */
class StrikePoint(val entity: UUID?, val at: Point3) {
    /**
     * Same entity means equal at any position; entity-less points match by position; with and
     * without entity never match.
     */
    override fun equals(other: Any?): Boolean =
        other is StrikePoint && other.entity == entity &&
            (entity != null || other.at == at)

    /**
     * Hash follows equality: entity when present, otherwise position.
     */
    override fun hashCode(): Int = entity?.hashCode() ?: at.hashCode()

    override fun toString(): String = "StrikePoint(${entity ?: at})"
}

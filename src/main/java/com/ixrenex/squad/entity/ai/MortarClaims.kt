/*
 * Keeps one crew per tube id in a session map. assign hands out or keeps a place, while handOver
 * and release take places back. When the operator leaves, the loader is promoted, so a crew on
 * record always has an operator. assign sets the NPC's assignedMortarId, and handOver and release
 * leave it alone. The other tests read the map and the NPC's state without changing either.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.entity.Cap
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import java.util.UUID
import net.minecraft.world.entity.Entity

/**
 * Crew places on mortar tubes, keyed by tube: a tube takes at most two men, the first to claim it
 * operates and the second loads. A man holds a place on one tube at a time.
 */
object MortarClaims {
    enum class Role { OPERATOR, LOADER }

    private class Crew(var operator: UUID? = null, var loader: UUID? = null)

    private val tubes = HashMap<UUID, Crew>()

    /** Gives [npc] a place on [tube], or keeps the one he has; null when the tube is full. */
    fun assign(tube: Entity, npc: NpcEntity): Role? {
        val role = role(tube.uuid, npc.uuid) ?: run {
            // A tube with no crew, or with its loader place open, counts as having a place.
            if (!hasPlace(tube.uuid, npc.uuid)) return null
            // Any place he holds on another tube is given up first, so a man is on one crew at a
            // time.
            release(npc.uuid)
            // getOrPut comes after release, because release may have removed a crew that became
            // empty.
            val crew = tubes.getOrPut(tube.uuid, ::Crew)
            if (crew.operator == null) Role.OPERATOR.also { crew.operator = npc.uuid }
            else Role.LOADER.also { crew.loader = npc.uuid }
        }
        npc.assignedMortarId = tube.uuid
        return role
    }

    /** [npc] leaves his place on [tube] to the rest of the crew, keeping the tube as his. */
    fun handOver(tube: Entity, npc: NpcEntity) {
        tubes[tube.uuid]?.let { leave(it, npc.uuid) }
        // A crew whose operator left with no loader to promote is empty and is dropped.
        tubes.values.removeIf { it.operator == null }
    }

    /** Drops every place [man] holds. */
    fun release(man: UUID) {
        tubes.values.forEach { leave(it, man) }
        tubes.values.removeIf { it.operator == null }
    }

    /** A leaving operator is replaced by the loader. */
    private fun leave(crew: Crew, man: UUID) {
        if (crew.operator == man) {
            crew.operator = crew.loader
            crew.loader = null
        } else if (crew.loader == man) crew.loader = null
    }

    fun role(tube: UUID, man: UUID): Role? = tubes[tube]?.let {
        when (man) {
            // Empty places never match, since man is never null.
            it.operator -> Role.OPERATOR
            it.loader -> Role.LOADER
            else -> null
        }
    }

    /** Whether [man] holds or could take a place on [tube]. */
    fun hasPlace(tube: UUID, man: UUID): Boolean =
        role(tube, man) != null || tubes[tube]?.loader == null

    fun operator(tube: UUID): UUID? = tubes[tube]?.operator

    fun loader(tube: UUID): UUID? = tubes[tube]?.loader

    /** [npc] holds a place on [tube] and stands by it. */
    fun atPost(npc: NpcEntity, tube: Entity): Boolean =
        role(tube.uuid, npc.uuid) != null && npc.distanceToSqr(tube) <= POST_RANGE * POST_RANGE

    /** Nothing but the mortar work (or the plan) holds his feet. */
    fun free(npc: NpcEntity): Boolean =
        npc.isAlive && npc.vehicle == null &&
            npc.activitiesHeld().all { it in CREW_WORK || Cap.FEET !in it.holds }

    /** A live enemy close by, or fire coming in: he must defend himself first. */
    fun threatened(npc: NpcEntity): Boolean =
        npc.isSuppressed || npc.target?.let {
            // Squared distances are compared, so 16 blocks becomes 256.
            it.isAlive && npc.isEnemy(it) && npc.distanceToSqr(it) <= THREAT_RANGE * THREAT_RANGE
        } == true

    fun clearAll() = tubes.clear()

    private const val POST_RANGE = 3.0
    private const val THREAT_RANGE = 16.0
    private val CREW_WORK = setOf(
        NpcActivity.ORDER, NpcActivity.TACTIC, NpcActivity.MORTAR_CREW,
        NpcActivity.MORTAR_ERRAND, NpcActivity.CARRYING_MORTAR,
    )
}

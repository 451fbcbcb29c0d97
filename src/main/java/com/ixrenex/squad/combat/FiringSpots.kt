/*
 * Keeps one claimed firing spot per NPC in a shared map keyed by NPC id, so that spot pickers can
 * avoid each other. A new claim replaces the old one. A release with an owner removes the claim
 * only if that owner made it, while a release without one removes any claim. Callers gather taken
 * points with nearby or nearbyWithBodies, then test candidates with crowded, using the spacing
 * that fits their height.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3
import java.util.UUID
import kotlin.math.abs

/**
 * The standing spots NPCs have claimed to fire from, one per NPC, so two men do not pick the same
 * post. A claim carries an optional owner (an action or armour state), so releasing under one owner
 * never frees a post that another owner of the same NPC claimed.
 */
object FiringSpots {
    /** Spots closer than this to a taken one are crowded. */
    private const val SPACING = 2.0

    /** Spacing on an overwatch post: roofs and ridges are narrow, so men stand closer there. */
    private const val OVERWATCH_SPACING = 1.5

    /** How far from the overwatch anchor height a man still counts as standing on the post. */
    private const val ANCHOR_HEIGHT_TOLERANCE = 1.5

    /**
     * A claim with a null owner is freed only by a release without an owner.
     */
    private class Claim(val point: Vec3, val owner: UUID?)

    /**
     * The map is keyed by NPC id for every level, and entries stay until they are released or
     * cleared.
     */
    private val claims = HashMap<UUID, Claim>()

    /** Claims [point] for NPC [id] under [owner]; a repeated claim moves the NPC's claim. */
    fun claim(id: UUID, point: Vec3, owner: UUID? = null) {
        claims[id] = Claim(point, owner)
    }

    /** Frees [id]'s claim; with an [owner], only a claim made by that owner. */
    fun release(id: UUID, owner: UUID? = null) {
        val claim = claims[id] ?: return
        // A null owner frees whatever is claimed.
        if (owner == null || claim.owner == owner) claims.remove(id)
    }

    /** Whether [point] lies within [spacing] of any of the [taken] spots. */
    fun crowded(point: Vec3, taken: List<Vec3>, spacing: Double = SPACING): Boolean =
        taken.any { it.distanceToSqr(point) < spacing * spacing }

    /** The spots claimed by NPCs other than [except] within [radius] of [point]. */
    fun nearby(point: Vec3, radius: Double, except: UUID): List<Vec3> =
        claims.entries.filter { it.key != except && it.value.point.distanceToSqr(point) <= radius * radius }
            .map { it.value.point }

    /**
     * The spots other NPCs have claimed within [radius] of [npc], plus where the other NPCs of the
     * level stand; [npc]'s own claim and body are left out.
     */
    fun nearbyWithBodies(level: ServerLevel, npc: NpcEntity, radius: Double): List<Vec3> {
        val origin = npc.position()
        // Other NPCs' bodies are added whether or not they hold a claim, while the NPC's own claim
        // is left out by id and his own body by identity.
        val bodies = NpcRegistry.all(level)
            .filter { it !== npc && it.isAlive && it.position().distanceToSqr(origin) <= radius * radius }
            .map { it.position() }
        // A claimed spot and its owner standing on it may both appear; crowded only needs any hit,
        // so the duplicates change nothing.
        return nearby(origin, radius, npc.uuid) + bodies
    }

    /**
     * The spacing for a man standing at height [y]; [overwatchAnchorY] is the height of his
     * overwatch post, when he holds one.
     */
    fun spacing(y: Double, overwatchAnchorY: Double?): Double =
        if (overwatchAnchorY != null && abs(y - overwatchAnchorY) <= ANCHOR_HEIGHT_TOLERANCE) OVERWATCH_SPACING else SPACING

    fun clearAll() {
        claims.clear()
    }
}

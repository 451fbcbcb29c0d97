/*
 * Assigns each squad a center for its circular footprint so that same-faction footprints stay at
 * least their two radii plus GAP apart horizontally, while other factions may overlap. reconcile
 * runs on each update: it drops areas whose squad vanished or whose post or faction changed, then
 * places squads in UUID order. place either scans rings of candidate offsets or, for nudge
 * requests, pushes the post clear of blockers. The ground callback maps each candidate to the
 * point used, or null to skip it, and rejected centers are not chosen again.
 */
package com.ixrenex.squad.combat

import java.util.UUID
import net.minecraft.world.phys.Vec3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Owns the authoritative footprint for every squad defending a location.
 * New visitors pick the first ordered position with enough lateral
 * separation; existing assignments stay stable until the squad's post moves
 * or its location is rejected.
 */
class SquadAreaLayout {
    /**
     * Insertion-ordered, so free and the blocker search in nudge walk areas in assignment order.
     */
    private val areas = linkedMapOf<UUID, SquadArea>()
    /**
     * Centers refused per squad through reject, matched by exact Vec3 equality and cleared once
     * the squad's post or faction changes or it leaves the requests.
     */
    private val rejected = HashMap<UUID, MutableSet<Vec3>>()
    private var previous: Map<UUID, SquadAreaRequest> = emptyMap()

    fun area(squad: UUID): SquadArea? = areas[squad]

    fun reconcile(
        requests: List<SquadAreaRequest>,
        ground: (SquadAreaRequest, Vec3) -> Vec3?,
    ) {
        val present = requests.associateBy { it.squad }
        requests.forEach { request ->
            val old = previous[request.squad]
            if (old == null || old.point != request.point || old.faction != request.faction) {
                rejected.remove(request.squad)
            }
        }
        previous = present

        // Moving or disbanding a post invalidates the old assignment; the
        // squad is then placed again below.
        areas.entries.removeIf { (squad, area) ->
            present[squad]?.let { it.faction != area.request.faction || it.point != area.request.point } ?: true
        }
        rejected.keys.retainAll(present.keys)

        // Sorting by UUID makes placement independent of request order; a squad keeps its area
        // unless its radius grew, and then keeps its center if the larger footprint still fits.
        requests.sortedBy { it.squad }.forEach { requested ->
            val current = areas[requested.squad]
            if (current != null && requested.radius <= current.request.radius) return@forEach

            val request = requested.copy(radius = max(requested.radius, current?.request?.radius ?: 0.0))
            if (current != null && free(request, current.center)) {
                areas[requested.squad] = SquadArea(request, current.center)
            } else {
                place(request, ground)
            }
        }
    }

    /**
     * Drops the squad's current area, remembers its center as rejected and
     * places the squad again away from every rejected point.
     */
    fun reject(
        squad: UUID,
        ground: (SquadAreaRequest, Vec3) -> Vec3?,
    ): SquadArea? {
        val area = areas.remove(squad) ?: return null
        rejected.getOrPut(squad) { linkedSetOf() } += area.center
        place(area.request, ground)
        return areas[squad]
    }

    private fun place(
        request: SquadAreaRequest,
        ground: (SquadAreaRequest, Vec3) -> Vec3?,
    ) {
        if (request.nudge) {
            nudge(request, ground)
            return
        }

        val old = areas.remove(request.squad)
        val occupied = areas.values.filter { it.request.faction == request.faction }
        // Own radius plus the widest same-faction radius plus GAP; e.g. radius 10 beside a widest
        // 20 gives 36, so rings sit at 36 and 72.
        val stride = request.radius + (occupied.maxOfOrNull { it.request.radius } ?: request.radius) + GAP
        val maximumOffset = max(MAX_OFFSET, stride)

        val offsets = buildList {
            add(Vec3.ZERO)
            for (ring in 1..2) {
                for (i in 0 until 16) {
                    val angle = i * PI / 8.0
                    add(Vec3(cos(angle), 0.0, sin(angle)).scale(stride * ring))
                }
            }
        }
        // The post is tried first, then 16 directions 22.5° apart per ring; the outer ring drops
        // out once twice the stride exceeds 160, e.g. at stride 90.
        val next = offsets.asSequence()
            .filter { it.horizontalDistance() <= maximumOffset }
            .mapNotNull { ground(request, request.point.add(it)) }
            .firstOrNull { rejected[request.squad].orEmpty().none { bad -> it == bad } && free(request, it) }

        if (next != null) {
            areas[request.squad] = SquadArea(request, next)
        } else if (old != null) {
            areas[request.squad] = old
        }
    }

    /**
     * Yields only as much as is needed to clear same-faction footprints, so
     * squads of other factions may remain close.
     */
    private fun nudge(
        request: SquadAreaRequest,
        ground: (SquadAreaRequest, Vec3) -> Vec3?,
    ) {
        areas.remove(request.squad)
        var point = request.point
        repeat(NUDGE_PASSES) {
            areas.values
                .firstOrNull { conflicts(request, point, it) }
                ?.let { blocker ->
                    val away = point.subtract(blocker.center).multiply(1.0, 0.0, 1.0)
                    val direction = if (away.lengthSqr() < 0.0001) Vec3(1.0, 0.0, 0.0) else away.normalize()
                    // The margin lands the point just past the conflict boundary, e.g. 36.01 from
                    // a blocker for radii 10 and 20.
                    val distance = request.radius + blocker.request.radius + GAP + NUDGE_MARGIN
                    point = Vec3(
                        blocker.center.x + direction.x * distance,
                        request.point.y,
                        blocker.center.z + direction.z * distance,
                    )
                }
        }

        // If the grounded point is rejected or still blocked after the passes, the unchanged post
        // is used even when it conflicts; a rejected post leaves the squad without an area.
        val center = ground(request, point)
            ?.takeIf { rejected[request.squad].orEmpty().none { bad -> it == bad } && free(request, it) }
            ?: request.point.takeIf {
                rejected[request.squad].orEmpty().none { bad -> it == bad }
            }
            ?: return
        areas[request.squad] = SquadArea(request, center)
    }

    private fun conflicts(request: SquadAreaRequest, point: Vec3, area: SquadArea): Boolean =
        area.request.squad != request.squad &&
            area.request.faction == request.faction &&
            point.subtract(area.center).horizontalDistance() <
                request.radius + area.request.radius + GAP

    private fun free(request: SquadAreaRequest, point: Vec3): Boolean =
        areas.values.none { conflicts(request, point, it) }

    companion object {
        const val GAP = 6.0
        const val MAX_OFFSET = 160.0
        private const val NUDGE_PASSES = 3
        private const val NUDGE_MARGIN = 0.01
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.team.SquadTeams
import com.ixrenex.squad.util.Terrain
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin

/**
 * The crew and errand claims of one crew member, the tube it is assigned to and the
 * state the crew goals share about it.
 */
internal class CrewHand(private val npc: NpcEntity) : PlanExecutor {
    var nextAimTick: Long = 0

    /** Whether the tube's loading point could be reached. */
    var reachable: Boolean = true

    /** Where the barrage is aimed and what it is for. */
    var barrageAim: BlockPos? = null
    var barrageFor: String? = null
    var nextBarrageShift: Long = 0

    /** Cached friendly-fire check: when it was made, for which target, and its result. */
    var friendlyAt: Long = Long.MIN_VALUE / 2
    var friendlyTarget: BlockPos? = null
    var friendlyResult: Boolean = false

    fun hold(crew: Boolean, errand: Boolean) {
        if (crew) npc.claim(NpcActivity.MORTAR_CREW, this) else npc.release(NpcActivity.MORTAR_CREW, this)
        if (errand) npc.claim(NpcActivity.MORTAR_ERRAND, this) else npc.release(NpcActivity.MORTAR_ERRAND, this)
    }

    fun release() = hold(false, false)

    fun tube(): Entity? {
        val id = npc.assignedMortarId ?: return null
        val tube = (npc.level() as ServerLevel).getEntity(id) ?: return null
        // A tube that is dead, not operational or hostile to this member counts as no tube at all.
        return tube.takeIf {
            it.isAlive && Ports.vehicles.isOperational(it) && !SquadTeams.isHostile(npc, it)
        }
    }

    private var post: Pair<Entity, Vec3>? = null

    /** Where the tube's loader stands: a standable spot beside the tube along its rotation,
     *  or the tube's own position. Computed once per tube and cached. */
    fun loadingPost(m: Entity): Vec3 {
        // Matched by identity only: the same tube reuses its cached spot even after turning or
        // moving.
        post?.let { (tube, where) -> if (tube === m) return where }
        // yRot is in degrees: at 0 the spot is 1.8 blocks along +x, at 90 along +z, and one block
        // up.
        val side = Math.toRadians(m.yRot.toDouble())
        val level = npc.level()
        val where = Terrain.standableOrNull(
            level, m.x + cos(side) * LOADER_OFFSET, m.y + 1.0, m.z + sin(side) * LOADER_OFFSET,
        ) ?: m.position()
        post = m to where
        return where
    }

    private companion object {
        /** Distance of the loading post from the tube. */
        const val LOADER_OFFSET = 1.8
    }
}

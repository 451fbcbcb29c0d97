/*
 * Keeps at most one carried tube per man, keyed by his id. pack saves and removes the tube, and
 * deploy rebuilds it from that save. The carry claim lasts from pack until a deploy succeeds.
 */
package com.ixrenex.squad.entity.ai

import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import java.util.UUID
import kotlin.math.atan2
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.phys.Vec3

/**
 * Packing a mortar tube up and setting it down again. A packed tube leaves the world and rides
 * with the man who carries it, as its saved data, while he holds [NpcActivity.CARRYING_MORTAR]
 * under this object; it comes back as the same tube where he deploys it.
 */
object MortarDeployment {
    private class Carried(val type: EntityType<*>, val data: CompoundTag)

    private val carried = HashMap<UUID, Carried>()

    /** [npc] picks [tube] up. */
    fun pack(tube: Entity, npc: NpcEntity) {
        /**
         * A dead tube, or a man already carrying one, is left as it is.
         */
        if (!tube.isAlive || npc.uuid in carried) return
        carried[npc.uuid] = Carried(tube.type, tube.saveWithoutId(CompoundTag()))
        tube.discard()
        npc.claim(NpcActivity.CARRYING_MORTAR, this)
    }

    /** Sets the carried tube down where [npc] stands, turned toward [facing]; null when he carries none or there is no room. */
    fun deploy(level: ServerLevel, npc: NpcEntity, facing: Vec3?): Entity? {
        val load = carried[npc.uuid] ?: return null
        val tube = load.type.create(level) ?: return null
        tube.load(load.data)
        // Example: facing a point due east of him gives -90 degrees. With no facing he keeps his
        // own yaw.
        val yaw = facing?.let { Math.toDegrees(atan2(-(it.x - npc.x), it.z - npc.z)).toFloat() } ?: npc.yRot
        tube.moveTo(npc.x, npc.y, npc.z, yaw, 0.0f)
        // When there is no room or the level refuses the tube, the load and the claim stay with
        // him, so he may try again elsewhere.
        if (!level.noCollision(tube) || !level.addFreshEntity(tube)) return null
        carried.remove(npc.uuid)
        npc.release(NpcActivity.CARRYING_MORTAR, this)
        npc.assignedMortarId = tube.uuid
        return tube
    }
}

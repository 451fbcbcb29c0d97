package com.ixrenex.squad.combat.tactics

import com.ixrenex.squad.npc.NpcClass
import java.util.UUID
import net.minecraft.world.phys.Vec3

/** One squad member as the snapshot reads him. */
data class TacticalMember(
    val id: UUID,
    val position: Vec3,
    val role: NpcClass,
    /** Health as a share of the maximum. */
    val health: Double,
    /** Armed and free to fight. */
    val ready: Boolean,
    /** Has a shot at a seen target now. */
    val canFire: Boolean,
    val underFire: Boolean,
    val hasAntiArmour: Boolean,
    /** Where he is firing, if anywhere. */
    val firingAt: Vec3?,
    /** Fired within the last two seconds. */
    val recentFire: Boolean,
    /** The last point he fired at. */
    val recentFireAt: Vec3?,
    val moving: Boolean,
    val grounded: Boolean,
    /** His rifle still has rounds. */
    val primaryAmmo: Boolean,
    /** Fighting with the pistol. */
    val sidearmOnly: Boolean,
    /** Cannot rejoin the squad by path. */
    val stranded: Boolean,
)

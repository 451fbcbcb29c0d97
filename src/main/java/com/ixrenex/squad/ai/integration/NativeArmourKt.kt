package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.AntiArmourKit
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.Sightline
import com.ixrenex.squad.combat.SquadKnowledge
import com.ixrenex.squad.combat.VehicleTargeting
import com.ixrenex.squad.combat.tactics.TacticalContact
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Rounds left in the launcher held in the main hand, or else in the NPC's anti-armour weapon.
 */
internal fun launcherRounds(npc: NpcEntity): Int {
    // A launcher in the main hand takes precedence; 0 if neither item is a launcher.
    val equipped = if (AntiArmourKit.isLauncher(npc.mainHandItem)) npc.mainHandItem else npc.antiArmourWeapon
    return if (AntiArmourKit.isLauncher(equipped)) Ports.guns.roundsLeft(equipped) else 0
}

/** Whether this contact is known ground armour that is alive and an enemy of the NPC. */
fun TacticalContact.knownArmourTo(npc: NpcEntity, level: ServerLevel, now: Long): Boolean {
    // Unarmoured or airborne contacts are rejected before any knowledge or entity lookup.
    if (!armoured || airborne) return false
    // The contact must still count as known to this NPC, whether or not it saw it.
    if (!SquadKnowledge.known(seenAt, firstSeenAt, now, npc.uuid in seenBy)) return false
    val live = level.getEntity(id) as? LivingEntity ?: return false
    return live.isAlive && npc.isEnemy(live) && VehicleTargeting.isGroundArmour(live)
}

/** Whether the observed source moved more than 8 blocks horizontally from the anchor. */
internal fun sourceMoved(observed: Vec3, anchor: Vec3): Boolean =
    observed.subtract(anchor).horizontalDistanceSqr() > 64.0

/** True when a vehicle hull blocks the line from source to the NPC's eyes at feet, or the eyes are not visible. */
fun armourShelter(npc: NpcEntity, source: Vec3, sourceId: UUID?, feet: Vec3): Boolean {
    val level = npc.level() as ServerLevel
    // Eyes are placed above the given feet, so a candidate position can be tested before the NPC
    // moves there.
    val eyes = feet.add(0.0, npc.eyeHeight.toDouble(), 0.0)
    // The scan box spans source to eyes, padded 2 blocks, so hulls near the line are collected.
    val scan = AABB(source, eyes).inflate(2.0)
    val sourceEntity = sourceId?.let { level.getEntity(it) }
    val hull = Sightline.vehicleHulls(level, scan, npc, sourceEntity)
    // Either a hull crossing the line or no clear sightline counts as shelter.
    return Sightline.crosses(hull, source, eyes) || !DetectionSightline.visible(level, source, eyes, npc)
}

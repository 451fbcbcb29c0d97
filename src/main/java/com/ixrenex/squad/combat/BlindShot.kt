/*
 * Fires at an unseen point through a chain of checks that returns the first reason not to fire.
 * The order is: no gun, no ammo or no episode rounds; then reach; then the shot interval; then
 * blocks and friendlies in the lane. The head is turned before the interval check, so a waiting
 * NPC still faces the spot. Only a fire that the gun port accepts spends an episode round and
 * restarts the interval.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.SeenFire
import net.minecraft.world.phys.Vec3

/**
 * A blind shot at a point where no target is seen, such as the spot a hidden shooter fired from.
 * Each shot spends a round of the episode it answers.
 */
object BlindShot {
    /** Ticks between an NPC's shots, blind or aimed. */
    internal const val INTERVAL_TICKS = 10

    /**
     * Only FIRED spends a round; every other outcome leaves the episode and the interval
     * untouched.
     */
    enum class Outcome { FIRED, BLOCKED, REFUSED, OUT_OF_REACH, WAITING }

    /** Fires [npc]'s gun at [aim] while looking at [look], spending a round of [episode]; [tag] names the caller in logs. */
    fun fire(npc: NpcEntity, aim: Vec3, look: Vec3, episode: SeenFire, tag: String): Outcome {
        val gun = Ports.guns.inHand(npc)
        if (gun == null || !gun.hasAmmo() || episode.roundsLeft <= 0) return Outcome.REFUSED
        val eye = npc.eyePosition
        if (!WeaponReach.inRange(npc, eye, aim)) return Outcome.OUT_OF_REACH
        npc.lookControl.setLookAt(look.x, look.y, look.z)
        // A negative lastShotTick means no shot yet. With an interval of 10, after a shot at tick
        // 100, tick 109 gives WAITING and tick 110 is free.
        if (npc.lastShotTick >= 0 && npc.tickCount - npc.lastShotTick < INTERVAL_TICKS) return Outcome.WAITING
        if (Sightline.blocked(npc.level(), eye, aim, npc) ||
            !FriendlyFireGuard.assess(npc, aim, npc.spread, aim, 0.0).lineClear
        ) return Outcome.BLOCKED
        // A fire that the port refuses is reported as WAITING rather than BLOCKED, so the caller
        // may try again.
        if (!Ports.guns.fire(npc, aim, npc.spread)) return Outcome.WAITING
        episode.roundsLeft--
        npc.lastShotTick = npc.tickCount
        DebugFlags.log(LogGroup.ORDER, "[{}] {} blind shot at {}", tag, npc.uuid, aim)
        return Outcome.FIRED
    }
}

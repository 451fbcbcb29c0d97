/*
 * Drives one operator's drone strike as a small state machine. On each tick it either walks him to
 * open sky and launches, or steers the living drone toward the target set by aim and sets it off
 * on arrival; land and a cooldown follow the strike. The query methods give the planner candidates
 * and checks but change nothing. Drone, target and walk are this station's state. release keeps
 * the drone up, abort brings it down, and land also frees his DRONE claim and the drone link.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.TeamAwareness
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.DroneLaunchWalk
import com.ixrenex.squad.experience.ExperienceAwards
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * One drone operator's station: it walks him to open sky, launches a drone from his stock, flies
 * it to the strike target and sets it off there, then cools down before the next launch. It also
 * tells the planner what he could strike: enemies he sees himself and enemies his side has
 * reported, within the drone's reach.
 */
class DroneStation(private val npc: NpcEntity) {
    /**
     * RUNNING while walking or flying; ENDED after a strike or with no target; FAILED when he has
     * no drones, the walk to open sky fails, or the launch yields nothing.
     */
    enum class Outcome { RUNNING, ENDED, FAILED }

    private val level: ServerLevel
        get() = npc.level() as ServerLevel

    private var drone: Entity? = null
    private var target: StrikeTarget? = null
    private var walk: DroneLaunchWalk? = null
    /**
     * Starts at the lowest tick, so he is never cooling down before his first strike.
     */
    private var readyAt = Long.MIN_VALUE

    /** Whether a drone of his is in the air. */
    val airborne: Boolean
        get() = drone?.isAlive == true

    /** What his drone in the air flies at, or null. */
    val flying: StrikeTarget?
        get() = target?.takeIf { airborne }

    /** Whether the last strike is too recent for another launch. */
    val coolingDown: Boolean
        get() = level.gameTime < readyAt

    /** Whether he is under fire or an enemy he can see stands within [THREAT_RANGE]. */
    fun threatened(): Boolean =
        npc.isSuppressed || hostiles(npc.position(), THREAT_RANGE).any { DetectionSightline.canSee(npc, it) }

    /**
     * Straight-line distance across all three axes, unlike the flat dive test in tick.
     */
    fun inLaunchRange(pos: Vec3): Boolean = npc.position().distanceTo(pos) <= RANGE

    /** Whether no one of his side stands within [BLAST] of the target. */
    fun strikable(target: StrikeTarget): Boolean =
        level.getEntitiesOfClass(LivingEntity::class.java, AABB(target.pos, target.pos).inflate(BLAST)) {
            // The target itself is left out by id, so only others near it can block the strike;
            // the box is a cube with no distance trim.
            it.isAlive && it.uuid != target.entityId && !SquadTeams.isHostile(npc, it)
        }.isEmpty()

    /** The enemy his side knows of nearest [center], within [radius] of it. */
    fun reportedAt(center: Vec3, radius: Double): StrikeTarget? =
        known(center, radius).minByOrNull { it.distanceToSqr(center) }?.let { StrikeTarget(it.uuid, it.position()) }

    /** The nearest enemy he, or his drone, can see. */
    fun spotted(): StrikeTarget? =
        hostiles(npc.position(), RANGE)
            .filter { enemy -> DetectionSightline.canSee(npc, enemy) || drone?.let { DetectionSightline.visible(level, it.position(), enemy.eyePosition, it) } == true }
            .minByOrNull { npc.distanceToSqr(it) }
            ?.let { StrikeTarget(it.uuid, it.position()) }

    /** The enemy his side knows of nearest him, within the drone's reach. */
    fun reported(): StrikeTarget? = reportedAt(npc.position(), RANGE)

    /** The target the next [tick]s fly at; null lets the drone hover. */
    fun aim(target: StrikeTarget?) {
        this.target = target
    }

    /**
     * One step of the strike: the walk to open sky and the launch while no drone is up, then the
     * flight to the target, which ends with the drone set off within [STRIKE_RANGE] of it.
     */
    fun tick(): Outcome {
        val aimed = target ?: return Outcome.ENDED
        // A drone lost in flight sends the next tick back to launch, so another goes up while any
        // are left.
        val up = drone?.takeIf { it.isAlive } ?: return launch()
        // A target on a living entity follows it; a gone one leaves the last point.
        val at = aimed.entityId?.let { level.getEntity(it) }?.takeIf { it.isAlive }?.position() ?: aimed.pos
        // Checked against the full three-dimensional distance, so the drone must come down to the
        // target, not just pass over it.
        if (up.position().distanceTo(at) <= STRIKE_RANGE) {
            DebugFlags.log(LogGroup.DRONE, "{} event=drone_struck at={}", npc.uuid, at)
            Ports.drones.detonate(up)
            land()
            // 200 ticks, ten seconds at the usual twenty ticks a second, before coolingDown turns
            // false.
            readyAt = level.gameTime + COOLDOWN_TICKS
            return Outcome.ENDED
        }
        val to = at.subtract(up.position())
        // The drone cruises at height until it is close, then dives onto the target.
        val climb = when {
            // Within 8 blocks on the flat, the whole height gap becomes the climb, clamped below;
            // 10 blocks above the target gives -10, held to -0.8 per tick.
            to.horizontalDistance() <= DIVE_RANGE -> to.y
            up.y < at.y + CRUISE_HEIGHT -> SPEED
            else -> 0.0
        }
        // A flat heading at SPEED; with the drone straight over the target, the near-zero vector
        // is not normalized and only the climb moves it.
        val ahead = Vec3(to.x, 0.0, to.z).let { if (it.lengthSqr() > 1.0E-6) it.normalize().scale(SPEED) else Vec3.ZERO }
        up.deltaMovement = ahead.add(0.0, climb.coerceIn(-SPEED, SPEED), 0.0)
        return Outcome.RUNNING
    }

    /** Holds his drone in the air while no strike steers it. */
    fun keepFlying() {
        if (target == null) drone?.takeIf { it.isAlive }?.setDeltaMovement(Vec3.ZERO)
    }

    /** Lets go of the strike: the drone hovers where it is and the walk to open sky stops. */
    fun release() {
        target = null
        walk?.cancel(npc)
        walk = null
    }

    /** Ends everything: the strike, the walk, and the drone, which is brought down. */
    fun abort() {
        release()
        land()
    }

    private fun launch(): Outcome {
        // With no drone left, the launch ends in FAILED before any walk starts.
        if (npc.dronesLeft <= 0) return Outcome.FAILED
        // The walk is kept between ticks and dropped once it reports READY or FAILED, so a later
        // launch starts a fresh one.
        val steps = walk ?: DroneLaunchWalk(npc).also { walk = it }
        return when (steps.approach(npc, level, ::openSky)) {
            DroneLaunchWalk.Result.WAITING -> Outcome.RUNNING
            DroneLaunchWalk.Result.FAILED -> {
                walk = null
                Outcome.FAILED
            }
            DroneLaunchWalk.Result.READY -> {
                walk = null
                // A launch that yields nothing leaves the drone count untouched.
                val launched = Ports.drones.launch(npc, level, npc.position().add(0.0, LAUNCH_HEIGHT, 0.0))
                    ?: return Outcome.FAILED
                npc.dronesLeft -= 1
                ExperienceAwards.launchedBy(launched, npc)
                // The DRONE claim taken here is freed only in land.
                npc.claim(NpcActivity.DRONE, this)
                DroneLinks.link(npc.uuid, launched.uuid)
                drone = launched
                DebugFlags.log(LogGroup.DRONE, "{} event=drone_launched left={}", npc.uuid, npc.dronesLeft)
                Outcome.RUNNING
            }
        }
    }

    /** Brings the drone down, unlinks it and frees his hands. */
    private fun land() {
        drone?.takeIf { it.isAlive }?.discard()
        drone = null
        // The unlink and the release run even without a drone, so land may be called when nothing
        // is up.
        DroneLinks.unlink(npc.uuid)
        npc.release(NpcActivity.DRONE, this)
    }

    /** Open sky over a spot: nothing above the feet blocks a launch. */
    private fun openSky(feet: Vec3): Boolean =
        level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(feet.x), Mth.floor(feet.z)) <= feet.y + 1.0

    private fun hostiles(around: Vec3, range: Double): List<LivingEntity> =
        level.getEntitiesOfClass(LivingEntity::class.java, AABB(around, around).inflate(range)) {
            // The box gathers the candidates and the distance test trims them to a sphere of
            // range.
            it.isAlive && SquadTeams.isHostile(npc, it) && it.position().distanceTo(around) <= range
        }

    private fun known(around: Vec3, range: Double): List<LivingEntity> {
        // With no squad there is no side to ask, and nothing is reported.
        val faction = npc.currentSquad()?.faction ?: return emptyList()
        val ids = TeamAwareness.knownContacts(faction, level.gameTime)
        return hostiles(around, range).filter { it.uuid in ids }
    }

    private companion object {
        /** How far from the operator a drone strikes. */
        const val RANGE = 96.0
        const val THREAT_RANGE = 12.0
        const val BLAST = 4.0
        const val STRIKE_RANGE = 1.5
        const val DIVE_RANGE = 8.0
        const val CRUISE_HEIGHT = 12.0
        const val SPEED = 0.8
        const val LAUNCH_HEIGHT = 1.5
        const val COOLDOWN_TICKS = 200L
    }
}

/*
 * Moves an NPC to a tactical post that suits a position intent and reports arrival to the planner.
 * The constructor maps the intent's duty to a tactical job and anchors the task on dry ground; it
 * may also reuse a held overwatch post. Start and tick both run update, which re-checks the held
 * post and path, searches TacticalPositions when no post is held, claims the post in FiringSpots,
 * then steers or paths there. The policy object supplies the intent's weights and filters to that
 * search. Suspend, cancel and dispose release the look target, the path and the spot claims.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import net.minecraft.world.phys.Vec3
import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionSpec
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.CombatDuty
import com.ixrenex.squad.ai.tactics.ObserverGaze
import com.ixrenex.squad.ai.tactics.PositionIntent
import com.ixrenex.squad.ai.tactics.TacticalDomain
import com.ixrenex.squad.combat.AntiArmourKit
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.DetectionSightline
import com.ixrenex.squad.combat.FiringPostArrival
import com.ixrenex.squad.combat.FiringSpots
import com.ixrenex.squad.combat.GrenadeHazard
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.CombatPositionSafety
import com.ixrenex.squad.combat.tactics.DryGround
import com.ixrenex.squad.combat.tactics.TacticalAim
import com.ixrenex.squad.combat.tactics.TacticalBudget
import com.ixrenex.squad.combat.tactics.TacticalClearance
import com.ixrenex.squad.combat.tactics.TacticalFirePosts
import com.ixrenex.squad.combat.tactics.TacticalJob
import com.ixrenex.squad.combat.tactics.TacticalPositionPolicy
import com.ixrenex.squad.combat.tactics.TacticalPositions
import com.ixrenex.squad.combat.tactics.TacticalSnapshot
import com.ixrenex.squad.combat.tactics.TacticalTask
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.VehicleAwareNavigation
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.npc.NpcClass
import net.minecraft.commands.arguments.EntityAnchorArgument
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.BlockPosTracker
import net.minecraft.world.entity.ai.behavior.PositionTracker
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.level.pathfinder.Path
import net.tslat.smartbrainlib.util.BrainUtils
import java.util.UUID
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Converts a planner point to a level vector with the same x, y and z.
 */
fun Point3.native(): Vec3 = Vec3(x, y, z)

/**
 * Inverse of native, so p.native().point() has the same coordinates as p.
 */
fun Vec3.point(): Point3 = Point3(x, y, z)

/** [at] as a planner point, in the function form. */
@JvmName("pointOf")
fun point(at: Vec3): Point3 = at.point()

/** [at] as a level position, in the function form. */
@JvmName("nativeOf")
fun native(at: Point3): Vec3 = at.native()

/**
 * snapshot supplies the squad view, and update fails when it returns null; exhausted receives the
 * intent, rejection counts and task anchor whenever the search or movement gives up; heldPost is a
 * post from an earlier action that may be reused.
 */
class NativePositionAction(
    intent: PositionIntent,
    private val npc: NpcEntity,
    private val snapshot: () -> TacticalSnapshot?,
    private val exhausted: (PositionIntent, Map<String, Int>, Vec3) -> Unit,
    heldPost: HeldPost? = null,
) : ActionExecution {

    // Only revise replaces this, and only with a compatible intent; the focus is copied to the
    // task at the same time.
    var intent: PositionIntent = intent
        private set

    // Random owner id sent with every FiringSpots claim and release made by this action.
    private val claimOwner: UUID = UUID.randomUUID()
    private val task: TacticalTask

    private val policy = object : TacticalPositionPolicy {
        // Score is exposure times exposureWeight minus the height gain over the origin, clamped to
        // -2..8, times elevationWeight; example: exposure 3 with weights 2 and 1 at 12 blocks
        // above the origin gives 6 - 8 = -2.
        override fun score(view: TacticalSnapshot, task: TacticalTask, point: Vec3, exposure: Int) =
            exposure * intent.exposureWeight -
                (point.y - intent.origin.y).coerceIn(-2.0, 8.0) * intent.elevationWeight

        override fun requiresShelter(view: TacticalSnapshot, task: TacticalTask) =
            intent.requireShelter

        // Uses the role's own clearance for the intent's assault mode, lowered to sightClearance
        // when that is smaller; with no sightClearance the role's own value stands.
        override fun clearance(role: NpcClass) =
            CombatPositionSafety.clearance(role, intent.assault).let { own ->
                intent.sightClearance?.let { minOf(it, own) } ?: own
            }

        // Only an overwatch job that is not recovering a local firing lane gets a 4-block cover
        // step; every other job gets 0.
        override fun coverStep(task: TacticalTask) =
            if (task.job != TacticalJob.OVERWATCH || task.localFireRecovery) 0.0 else 4.0

        // Search candidates must meet each of these tests in turn: armour shelter when armour is
        // set, a roof when roofed, the minimum height, a sightline to a nearby inspection target,
        // and progress per advances for advancing duties.
        override fun candidate(view: TacticalSnapshot, task: TacticalTask, point: Vec3, localAnchor: Vec3): Boolean {
            if (intent.armour != null && !NativeTactics.armourSheltered(npc, point)) return false
            if (intent.roofed) {
                val level = npc.level()
                if (!RoofSearch.roofed(level, BlockPos.containing(point))) return false
            }
            intent.minimumHeight?.let { if (point.y < it) return false }
            intent.inspection?.let { target ->
                if (point.distanceTo(target.native()) <= 24.0) {
                    val level = npc.level() as ServerLevel
                    // Sight runs from eye height above the point to 1.5 above the target; points
                    // more than 24 blocks from the target skip this test and stay eligible.
                    if (!DetectionSightline.visible(
                            level, point.add(0.0, npc.eyeHeight.toDouble(), 0.0),
                            target.native().add(0.0, 1.5, 0.0), npc,
                        )) return false
                }
            }
            if (intent.duty.advancing &&
                !advances(npc.position(), task.anchor, localAnchor, point)) return false
            return true
        }

        // Route points get only the armour and height checks, not the roof, sightline or progress
        // checks.
        override fun route(view: TacticalSnapshot, point: Vec3): Boolean {
            if (intent.armour != null && !NativeTactics.armourSheltered(npc, point)) return false
            intent.minimumHeight?.let { if (point.y < it) return false }
            return true
        }
    }

    // FIRE becomes ANTI_ARMOUR only with a loaded kit and at least one armoured contact, otherwise
    // COVER; OBSERVE becomes OVERWATCH only when a minimum height is set. The when has no else
    // branch, so each CombatDuty must be mapped here.
    init {
        val job = when (intent.duty) {
            CombatDuty.FIRE -> if (AntiArmourKit.loaded(npc) &&
                (snapshot()?.contacts ?: emptyList()).any { it.armoured }
            ) TacticalJob.ANTI_ARMOUR else TacticalJob.COVER
            CombatDuty.MOVE -> TacticalJob.ADVANCE
            CombatDuty.SEARCH -> TacticalJob.SEARCH
            CombatDuty.REAR_GUARD, CombatDuty.TAKE_COVER -> TacticalJob.RESERVE
            CombatDuty.OBSERVE -> if (intent.minimumHeight != null) TacticalJob.OVERWATCH
                                  else TacticalJob.OBSERVE
            CombatDuty.FOLLOW_ORDER -> TacticalJob.WAIT
        }
        // Spread intents search around the NPC itself rather than the shared anchor; either basis
        // is then moved to dry ground.
        val basis = if (intent.spread) npc.position() else intent.anchor.native()
        val anchor = com.ixrenex.squad.combat.tactics.DryGround
            .near(npc.level() as ServerLevel, basis, npc.position())
        task = TacticalTask(
            job,
            anchor,
            intent.focus?.native(),
            intent.hashCode(),
        )
        // A held post is reused only for an overwatch task that is not a hold, and only while
        // stillServes accepts it.
        if (task.job == TacticalJob.OVERWATCH && !intent.hold &&
            heldPost != null && stillServes(heldPost)) {
            task.position = heldPost.post
        }
    }

    // Gives a post only for an overwatch job that has chosen one, paired with the task anchor, so
    // a later action can take it as heldPost.
    val overwatchPost: HeldPost?
        get() {
            val post = task.position ?: return null
            if (task.job != TacticalJob.OVERWATCH) return null
            return HeldPost(task.anchor, post)
        }

    // True only while this action has set a look target, the NPC has no target and
    // NativeTactics.movable holds.
    val ownsLook: Boolean
        get() = ownedLook != null && npc.target == null && NativeTactics.movable(npc)

    // Builds a new NativeAssignment from the task's current fields on every read.
    val assignment: NativeAssignment
        get() = NativeAssignment(task.job, task.anchor, task.focus, task.position,
            task.localFirePost, task.localFireRecovery)

    // The tracker this action last put in LOOK_TARGET, compared by identity when the look is
    // released.
    private var ownedLook: net.minecraft.world.entity.ai.behavior.PositionTracker? = null

    // Facing captured the first time no squad front is available, then reused on later calls while
    // squadFront still gives null.
    private var idleDirection: Pair<Double, Double>? = null
    private var glanceOffset = 0.0
    // Compared with npc.tickCount, not with the planner's now.
    private var nextGlanceAt = 0

    // Arrival needs the NPC within FiringPostArrival reach of the post. Advancing duties also need
    // the post within AT_ANCHOR of the anchor, or next to the spot it was found from. With an
    // inspection target set, the eyes must also see a point 1.5 above that target.
    fun reached(): Boolean {
        if (task.position?.let { FiringPostArrival.reached(npc.position(), it) } != true) return false
        if (intent.duty.advancing && !(task.position!!.distanceTo(task.anchor) <= AT_ANCHOR) &&
            !atFeet(task.position!!)) return false
        val hidden = intent.inspection?.let {
            !DetectionSightline.visible(
                npc.level() as ServerLevel, npc.eyePosition,
                it.native().add(0.0, 1.5, 0.0), npc,
            )
        } ?: false
        return !hidden
    }

    fun atPost(): Boolean =
        task.position?.let { FiringPostArrival.reached(npc.position(), it) } ?: false

    // Drops its own look target while the NPC has a target or cannot move. Otherwise, and only for
    // watching duties that have reached the post, it aims at the focus or an idle direction,
    // shifted sideways by the current glance. It sets the aim through LOOK_TARGET and through both
    // look calls.
    fun maintainLook() {
        if (npc.target != null || !NativeTactics.movable(npc)) {
            releaseLook()
            return
        }
        if (!intent.duty.watching || !reached()) return
        val sweep = glance()
        val look = intent.focus?.native()?.let { focusGaze(it, sweep) }
            ?: idleGaze(sweep)
        val tracker = BlockPosTracker(BlockPos.containing(look))
        ownedLook = tracker
        BrainUtils.setMemory(npc, MemoryModuleType.LOOK_TARGET, tracker)
        npc.lookAt(EntityAnchorArgument.Anchor.EYES, look)
        npc.lookControl.setLookAt(look.x, look.y, look.z)
    }

    // Picks a new sideways glance offset at random intervals.
    private fun glance(): Double {
        val now = npc.tickCount
        if (now >= nextGlanceAt) {
            // The offset is uniform in -4..4 blocks; the next change comes 40 to 99 ticks later,
            // since nextInt(60) returns 0..59.
            glanceOffset = (npc.random.nextDouble() * 2.0 - 1.0) * GLANCE_SPREAD
            nextGlanceAt = now + GLANCE_MIN_TICKS + npc.random.nextInt(GLANCE_EXTRA_TICKS)
        }
        return glanceOffset
    }

    // Shifts the focus sideways by sweep, at right angles to the horizontal eye-to-focus line, and
    // raises it 1.5. Example: a focus 10 blocks along +x with sweep 2 gives a point 2 blocks along
    // +z. The 0.01 floor stops a division by zero when the eye is right above the focus.
    private fun focusGaze(focus: Vec3, sweep: Double): Vec3 {
        val dx = focus.x - npc.eyePosition.x
        val dz = focus.z - npc.eyePosition.z
        val length = hypot(dx, dz).coerceAtLeast(MIN_GAZE_LENGTH)
        return focus.add(-dz / length * sweep, FOCUS_GAZE_RISE, dx / length * sweep)
    }

    // Looks 8 blocks along the squad front, or else along the cached facing, at eye height and
    // shifted sideways by sweep; facing() gives a unit vector, so that distance is exactly 8.
    private fun idleGaze(sweep: Double): Vec3 {
        val (dx, dz) = squadFront() ?: idleDirection ?: facing().also { idleDirection = it }
        val eye = npc.eyePosition
        return Vec3(eye.x + dx * IDLE_GAZE_DISTANCE - dz * sweep, eye.y,
            eye.z + dz * IDLE_GAZE_DISTANCE + dx * sweep)
    }

    // Gives ObserverGaze the nearest contact, the threat origin, home, whether the order is
    // ATTACK, and the squad centre; returns null when there is no snapshot or ObserverGaze gives
    // none.
    private fun squadFront(): Pair<Double, Double>? {
        val squad = snapshot() ?: return null
        val nearest = squad.contacts.minByOrNull { it.position.distanceToSqr(npc.position()) }
        return ObserverGaze.direction(
            npc.position().point(),
            ObserverGaze.Cues(
                nearest?.position?.point(),
                squad.threatOrigin?.point(),
                squad.home?.point(),
                squad.order == SquadOrder.ATTACK,
                squad.center.point(),
            ),
        )
    }

    // Turns head yaw into a horizontal unit direction (-sin, cos); yaw 0 gives (0, 1), which is
    // +z, and yaw 90 gives (-1, 0).
    private fun facing(): Pair<Double, Double> {
        val rad = Math.toRadians(npc.yHeadRot.toDouble())
        return Pair(-sin(rad), cos(rad))
    }

    // Erases LOOK_TARGET only if it still holds this action's own tracker, so a look target set by
    // other code stays; the owned reference is cleared either way.
    private fun releaseLook() {
        ownedLook?.let { mine ->
            val active = npc.brain.getMemory(
                net.minecraft.world.entity.ai.memory.MemoryModuleType.LOOK_TARGET,
            ).orElse(null)
            if (active === mine) {
                npc.brain.eraseMemory(
                    net.minecraft.world.entity.ai.memory.MemoryModuleType.LOOK_TARGET,
                )
            }
        }
        ownedLook = null
    }

    // Applies only to a FIRE duty on the ground at its post. It records the current spot as the
    // local fire post and drops the post, so the next update searches again.
    fun requestFireRecovery(now: Long) {
        if (intent.duty != CombatDuty.FIRE || !npc.onGround()) return
        val post = task.position ?: return
        if (!FiringPostArrival.reached(npc.position(), post)) return
        task.localFirePost = npc.position()
        invalidate(now, "fire_recovery_requested")
    }

    // Clears the post and any search, sets nextSearch to now, stops this action's path and frees
    // this action's spot claims.
    fun invalidate(now: Long, reason: String) {
        DebugFlags.log(LogGroup.ORDER,
            "[htn] actor={} event=post_invalidated reason={} duty={}",
            npc.uuid, reason, intent.duty)
        releasePath()
        task.position = null
        task.search = null
        task.nextSearch = now
        FiringSpots.release(npc.uuid, claimOwner)
    }

    private fun releasePath() {
        task.releaseNavigation(npc.navigation.path) {
            npc.navigation.stop()
        }
    }

    // Keeps running in place only for a POSITION spec while not suspended, with the same actor,
    // duty, armour, inspection, hold, holdFeet, spread, legs and roofed settings. A changed
    // minimum height must still be met by the held post, and shelter or cover may not become newly
    // required. The current post must also still serve the new anchor. Only the first rejection
    // that matches is logged.
    override fun revise(spec: ActionSpec<*>, now: Long): Boolean {
        // Specs whose parameters are not a PositionIntent are refused without logging.
        val next = spec.parameters as? PositionIntent ?: return false
        val rejection = when {
            spec.key != TacticalDomain.POSITION || released -> "not_running"
            next.actor != intent.actor || next.duty != intent.duty -> "duty_changed"
            next.armour != intent.armour -> "armour_source_changed"
            next.inspection != intent.inspection || next.hold != intent.hold ||
                next.holdFeet != intent.holdFeet || next.spread != intent.spread ||
                next.legs != intent.legs || next.roofed != intent.roofed -> "post_kind_changed"
            next.minimumHeight != intent.minimumHeight && !heightServed(next) -> "post_kind_changed"
            (next.requireShelter && !intent.requireShelter) ||
                (next.requireCover && !intent.requireCover) -> "shelter_now_required"
            !servedBy(next) -> "post_outside_new_anchor"
            else -> null
        }
        return if (rejection == null) {
            intent = next
            task.focus = next.focus?.native()
            true
        } else {
            DebugFlags.log(
                LogGroup.ORDER,
                "[htn] actor={} event=post_replaced reason={} duty={}",
                npc.uuid, rejection, next.duty,
            )
            false
        }
    }

    // Caches dry ground for one planner anchor; it starts from the intent's anchor and the task
    // anchor, so revising with an unchanged anchor skips DryGround.near.
    private var dryAnchor: Pair<Point3, Vec3> =
        intent.anchor to task.anchor

    private fun dry(anchor: Point3): Vec3 {
        if (dryAnchor.first != anchor) {
            dryAnchor = anchor to com.ixrenex.squad.combat.tactics.DryGround
                .near(npc.level() as ServerLevel, anchor.native(), npc.position())
        }
        return dryAnchor.second
    }

    // With no held post a changed height cannot be checked and is refused; removing the minimum
    // counts as served.
    private fun heightServed(next: PositionIntent): Boolean {
        val post = task.position ?: return false
        return next.minimumHeight?.let { post.y >= it } ?: true
    }

    // Advancing duties allow the new dry anchor to move up to 4 blocks from the task anchor. Other
    // duties need it within the held post per TacticalFirePosts.withinPost, or within 12 blocks of
    // the task anchor when no post is held.
    private fun servedBy(next: PositionIntent): Boolean {
        val anchor = dry(next.anchor)
        return if (next.duty.advancing) {
            anchor.distanceTo(task.anchor) <= 4.0
        } else {
            val post = task.position
            if (post != null) TacticalFirePosts.withinPost(anchor, post, true)
            else anchor.distanceTo(task.anchor) <= 12.0
        }
    }

    override fun start(now: Long): ActionUpdate {
        // The stall clock starts at now, so the 120-tick limit counts from the start.
        lastProgress = now
        DebugFlags.log(LogGroup.ORDER,
            "[htn] actor={} event=post_action_started duty={} job={} anchor={} focus={} hold={}",
            npc.uuid, intent.duty, task.job, task.anchor, task.focus, intent.hold)
        return update(now)
    }

    override fun tick(now: Long): ActionUpdate = update(now)

    // Restarts movement towards a held post: it forces the navigation stop again, clears any
    // deferral and resets stall tracking; it is refused when suspended or with no post.
    override fun reopen(now: Long): Boolean {
        if (released || task.position == null) return false
        pendingStart = true
        deferredAt = null
        lastProgress = now
        closest = Double.MAX_VALUE
        return true
    }

    override fun dispose(now: Long, reason: String) {
        releaseLook()
        releasePath()
        FiringSpots.release(npc.uuid, claimOwner)
    }

    // Unlike cancel and dispose, this marks the action released, so revise and reopen refuse it
    // until resume.
    override fun suspend(now: Long, reason: String) {
        releaseLook()
        releasePath()
        released = true
        FiringSpots.release(npc.uuid, claimOwner)
    }

    // Resets stall tracking so the time spent suspended is not counted; a holdFeet intent also
    // repeats the navigation stop, since that is the only movement step holdFeet reaches.
    override fun resume(now: Long) {
        if (!released) return
        lastProgress = now
        closest = Double.MAX_VALUE
        released = false
        if (intent.holdFeet) pendingStart = true
    }

    override fun cancel(now: Long, reason: String) {
        releaseLook()
        releasePath()
        FiringSpots.release(npc.uuid, claimOwner)
    }

    // Tick of the last progress of more than 0.5 block towards the post; update fails after 120
    // ticks without any.
    private var lastProgress: Long = 0
    private var closest = Double.MAX_VALUE
    // Position when the action was built; a leg post must be at least MIN_LEG from here to
    // complete a leg.
    private val legStart = npc.position()

    // NPC position when the current post was found; atFeet accepts a post within 1.5 of it that is
    // also within 5 of the anchor.
    private var foundAt: Vec3? = null

    private fun atFeet(post: Vec3): Boolean {
        val eyes = foundAt ?: return false
        return post.distanceTo(eyes) < 1.5 &&
            post.distanceTo(task.anchor) <= 5.0
    }

    // Stays set until an update gets past the vehicle-aware planning check; that update then stops
    // any current navigation.
    private var pendingStart = true
    private var released = false
    private var deferredAt: Long? = null

    // Runs one step in a fixed order: end any deferral, the movement gate, the first-start stop,
    // observed aim, re-checks of post and path, arrival, search, claim, progress, stall check,
    // steering and pathing. Example of the deferral credit: deferred at 200 and run again at 230
    // moves lastProgress forward by 30.
    private fun update(now: Long): ActionUpdate {
        // Time spent deferred does not count towards the stall timeout.
        deferredAt?.let { lastProgress += now - it }
        deferredAt = null
        // Intents that do not command movement keep running without touching navigation, aim or
        // the post.
        if (!intent.commandsMovement) return ActionUpdate.Running
        // A missing squad view fails the action instead of deferring it.
        val snapshot = snapshot() ?: return ActionUpdate.Failed("no_squad_view")

        if (pendingStart) {
            val plan = npc.navigation as? VehicleAwareNavigation
            // While vehicle-aware navigation cannot plan, the start waits as deferred and
            // pendingStart stays set.
            if (plan != null && !plan.canPlan) return deferred(now, "native_jump")
            pendingStart = false
            npc.navigation.stop()
        }
        // holdFeet intents stay where they are after the start step; they never search or complete
        // here.
        if (intent.holdFeet) return ActionUpdate.Running

        // In an assault FIRE duty the focus stands for the enemy's last position, and aim goes to
        // the nearest contact within ENEMY_MOVED blocks of it. Otherwise aim prefers the contact
        // matching the NPC's target, then the contact with the highest priority.
        val cue = intent.focus?.takeIf { intent.assault && intent.duty == CombatDuty.FIRE }
        val enemy = cue?.native()
        val observation = if (enemy == null) {
            snapshot.contacts.firstOrNull { it.id == npc.target?.uuid }
                ?: snapshot.contacts.maxByOrNull { it.priority }
        } else {
            snapshot.contacts.filter { it.position.distanceTo(enemy) <= ENEMY_MOVED }
                .minByOrNull { it.position.distanceToSqr(enemy) }
        }
        task.usesObservedAim = true
        task.observedAim = observation?.let {
            TacticalAim(it.id, it.position, it.position.add(0.0, 1.5, 0.0))
        } ?: intent.focus?.native()?.let { TacticalAim(null, it, it.add(0.0, 1.5, 0.0)) }
        task.position?.let { held ->
            val cell = held
            // A held post is dropped on every tick, before the arrival test, when clearance no
            // longer permits it from here or a grenade threatens it.
            if (!TacticalClearance.permitsPosition(
                    policy.clearance(npc.npcClass), npc.position(), cell, snapshot,
                    policy.coverStep(task),
                ) ||
                GrenadeHazard.threatens(npc.level() as ServerLevel, cell)) {
                invalidate(now, "post_not_permitted")
            }
        }

        // Only the unfinished path this action issued is re-checked; paths set by other code are
        // left alone.
        val path = npc.navigation.path?.takeIf { it === task.navigationPath && !it.isDone }
        if (path != null && !permitted(path, snapshot)) invalidate(now, "path_not_permitted")

        // reached() includes the advancing and inspection conditions, so a post that is only
        // passed through on the way goes to the arrival branch below instead.
        if (reached()) {
            releasePath()
            // A watching NPC with no target looks at the focus, or else 8 blocks from the anchor
            // along its current look angle, raised by 1.5.
            if (npc.target == null && intent.duty.watching) {
                val look = intent.focus?.native()
                    ?: intent.anchor.native().add(npc.lookAngle.scale(IDLE_GAZE_DISTANCE))
                npc.lookControl.setLookAt(look.x, look.y + FOCUS_GAZE_RISE, look.z)
            }
            DebugFlags.log(LogGroup.ORDER,
                "[htn] actor={} event=post_action_completed duty={} position={}",
                npc.uuid, intent.duty, task.position)
            return ActionUpdate.Completed(listOf(
                ActionEvidence("physical_post_arrival", now, "${npc.uuid}:${task.position}")
            ))
        }

        // A search runs when no post is held or a search is still in progress. DEFERRED waits for
        // budget, and UNREACHABLE reports the rejection counts and fails. FOUND takes the post and
        // resets progress tracking.
        if (task.position == null || task.search != null) {
            val query = TacticalPositions.find(npc, task, snapshot, TacticalPositions.Query(policy, claimOwner))
            when (query.outcome) {
                TacticalPositions.Outcome.DEFERRED ->
                    return deferred(now, "position_query_budget:${query.deferral}")
                TacticalPositions.Outcome.UNREACHABLE -> {
                    exhausted(intent, query.rejections, task.anchor)
                    return ActionUpdate.Failed("local_position_query_exhausted")
                }
                TacticalPositions.Outcome.FOUND -> {
                    task.position = query.position
                    foundAt = npc.position()
                    lastProgress = now
                    closest = Double.MAX_VALUE
                }
            }
        }
        // With no post after the search step, the action waits as deferred.
        val dest = task.position ?: return deferred(now, "position_not_available")

        // The claim is renewed on every tick that a post is held.
        FiringSpots.claim(npc.uuid, dest, claimOwner)

        val remaining = npc.position().distanceTo(dest)
        // Only gains of more than 0.5 block count; example: with closest at 10.0, a distance of
        // 9.6 is not progress but 9.4 is.
        if (remaining < closest - 0.5) {
            closest = remaining
            lastProgress = now
        }

        // The NPC is within reach but reached() failed. For an advancing duty whose post is
        // neither near the anchor nor at its feet, a leg-bound intent finishes the leg when the
        // post is at least 8 blocks from legStart. Otherwise the post is dropped and the search
        // runs again.
        if (FiringPostArrival.reached(npc.position(), dest)) {
            if (intent.duty.advancing && dest.distanceTo(task.anchor) > AT_ANCHOR &&
                !atFeet(dest)) {
                if (intent.boundsByLegs && dest.distanceTo(legStart) >= MIN_LEG) {
                    releasePath()
                    DebugFlags.log(LogGroup.ORDER,
                        "[htn] actor={} event=leg_post_reached position={} toAnchor={}",
                        npc.uuid, dest, "%.0f".format(dest.distanceTo(task.anchor)))
                    return ActionUpdate.Completed(listOf(
                        ActionEvidence("leg_post_arrival", now, "${npc.uuid}:$dest")
                    ))
                }
                invalidate(now, "intermediate_reached")
                return ActionUpdate.Running
            }
            // A FIRE post with no firing lane from the current spot records it as the local fire
            // post, then searches again and defers for this tick.
            if (intent.duty == CombatDuty.FIRE) {
                if (!TacticalPositions.firingReady(npc, task, npc.position())) {
                    task.localFirePost = npc.position()
                    invalidate(now, "no_firing_lane")
                    return deferred(now, "firing_lane_recovery")
                }
            }
            // Reaching this line means reached() failed only because the inspection target is
            // hidden, so the NPC waits at the post.
            return ActionUpdate.Running
        }

        // After 120 ticks without progress the action fails as stalled, unless vehicle-aware
        // navigation cannot plan; other navigation always counts towards the stall.
        if (now - lastProgress >= 120L &&
            (npc.navigation as? VehicleAwareNavigation)?.canPlan != false) {
            exhausted(intent, mapOf("movement_stalled" to 1), task.anchor)
            return ActionUpdate.Failed("local_movement_stalled")
        }

        // When close-range steering returns true, it takes the place of pathing for this tick.
        if (FiringPostArrival.steer(npc, dest, 1.3)) return ActionUpdate.Running

        // A new path is built only when navigation is idle and the path budget allows it; a route
        // that falls short of the post or crosses ground that is not permitted drops the post.
        if (npc.navigation.isDone) {
            if (!TacticalBudget.path(npc)) return deferred(now, "native_path_budget")
            val route = TacticalPositions.pathToPosition(npc, dest)
            if (!TacticalPositions.reaches(route, dest)) {
                invalidate(now, "route_unreachable")
                return ActionUpdate.Running
            }
            if (!permitted(route!!, snapshot)) {
                invalidate(now, "route_unreachable")
                return ActionUpdate.Running
            }
                // Only a route that moveTo accepts is recorded, so the check at the top of update
                // applies to it on later ticks.
                if (npc.navigation.moveTo(route, 1.3)) {
                    task.navigationPath = route
                }
        }
        return ActionUpdate.Running
    }

    // Records when the deferral began, so the next update can add the waiting time to
    // lastProgress.
    private fun deferred(now: Long, reason: String): ActionUpdate {
        deferredAt = now
        return ActionUpdate.Deferred(reason)
    }

    private fun permitted(path: net.minecraft.world.level.pathfinder.Path, snapshot: TacticalSnapshot): Boolean =
        com.ixrenex.squad.combat.tactics.TacticalClearance.permitsPath(
            policy.clearance(npc.npcClass), npc.position(), path, snapshot, policy.coverStep(task))

    // Example: an anchor that moved 0.8 blocks passes the slack test and one that moved 1.2 fails;
    // the post must also meet the minimum height and have no FiringSpots entry within 1.0 of it.
    private fun stillServes(held: HeldPost): Boolean {
        if (held.anchor.distanceTo(task.anchor) > ANCHOR_SLACK) return false
        intent.minimumHeight?.let { if (held.post.y < it) return false }
        if (FiringSpots.nearby(held.post, 1.0, npc.uuid).isNotEmpty()) return false
        return true
    }

    companion object {
        private const val MIN_LEG = 8.0
        private const val IDLE_GAZE_DISTANCE = 8.0
        private const val FOCUS_GAZE_RISE = 1.5
        private const val MIN_GAZE_LENGTH = 0.01
        private const val GLANCE_SPREAD = 4.0
        private const val GLANCE_MIN_TICKS = 40
        private const val GLANCE_EXTRA_TICKS = 60
        private const val ROUTE_LEG_REACH = 6.0
        /**
         * The distance a point must gain on the starting position before it counts as advancing.
         */
        private const val PROGRESS = 1.5
        private const val AT_ANCHOR = 4.0
        private const val ANCHOR_SLACK = 1.0
        private const val ENEMY_MOVED = 8.0

        // A point advances if it is near the anchor or clearly closer to it, or to the local anchor.
        internal fun advances(from: Vec3, anchor: Vec3, localAnchor: Vec3, point: Vec3): Boolean {
            // Example: from 20 blocks away, a point 17 blocks away advances because 17 < 18.5; a
            // point 19 away does not, unless it is within 6 of localAnchor and also 1.5 closer to
            // it.
            if (point.distanceTo(anchor) <= AT_ANCHOR ||
                point.distanceTo(anchor) < from.distanceTo(anchor) - PROGRESS) return true
            return point.distanceTo(localAnchor) <= ROUTE_LEG_REACH &&
                point.distanceTo(localAnchor) < from.distanceTo(localAnchor) - PROGRESS
        }
    }
}

/*
 * Defines the NPC soldier entity: a synced class and rank, links to his squad and side, ammunition
 * and kit counts, short-term combat memory and a SmartBrainLib brain, all saved in the entity's
 * tag. Each server tick customServerAiStep updates awareness and experience first; then, on every
 * second tick staggered by entity id unless full rate is on, it runs the brain, sidearm swap,
 * vehicle resupply, march, rides and driving in that order. Activity claims, timed on tickCount,
 * decide who may move, aim or fire him, while incoming fire and held fire run on the level's game
 * time. Weapons move between the hand and the banked, stowed and launcher slots, and primaryGun
 * finds the rifle wherever it lies.
 */
package com.ixrenex.squad.entity

import com.ixrenex.squad.block.entity.SupplyPoints
import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.ai.integration.TurretHand
import com.ixrenex.squad.combat.AntiArmourKit
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.FireObservation
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.combat.SidearmKit
import com.ixrenex.squad.combat.SquadAreas
import com.ixrenex.squad.combat.VehicleAmmoSupply
import com.ixrenex.squad.combat.tactics.AttackStrength
import com.ixrenex.squad.compat.NpcEntityBase
import com.ixrenex.squad.compat.VersionCompat
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.ai.FireAtTarget
import com.ixrenex.squad.entity.ai.IncomingFire
import com.ixrenex.squad.entity.ai.SeenFire
import com.ixrenex.squad.entity.ai.SquadMarch
import com.ixrenex.squad.entity.ai.SquadRides
import com.ixrenex.squad.entity.ai.VehicleAwareNavigation
import com.ixrenex.squad.experience.ExperienceAwards
import com.ixrenex.squad.experience.ExperienceRules
import com.ixrenex.squad.init.TargetSensor
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.team.SquadTeams
import java.util.UUID
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.InteractionHand
import net.minecraft.network.syncher.EntityDataAccessor
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.Brain
import net.minecraft.world.entity.ai.attributes.AttributeSupplier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.ai.navigation.PathNavigation
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import net.tslat.smartbrainlib.api.SmartBrainOwner
import net.tslat.smartbrainlib.api.core.BrainActivityGroup
import net.tslat.smartbrainlib.api.core.SmartBrainProvider
import net.tslat.smartbrainlib.api.core.behaviour.custom.look.LookAtTarget
import net.tslat.smartbrainlib.api.core.behaviour.custom.move.MoveToWalkTarget
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor
import net.tslat.smartbrainlib.api.core.sensor.vanilla.HurtBySensor
import net.tslat.smartbrainlib.api.core.sensor.vanilla.NearbyLivingEntitySensor

/**
 * The NPC soldier: his class and rank (synced, so clients draw them), the squad he serves in and
 * the side he was raised for; all saved with the entity.
 */
open class NpcEntity(type: EntityType<out NpcEntity>, level: Level) : NpcEntityBase(type, level), SmartBrainOwner<NpcEntity> {

    /** His class; his walking pace follows its [NpcClass.speedMultiplier]. */
    var npcClass: NpcClass
        get() = NpcClass.entries[entityData.get(CLASS)]
        set(value) {
            // The class is synced as its ordinal and read back through NpcClass.entries, so client
            // and server must share the enum's order.
            entityData.set(CLASS, value.ordinal)
            // Speed is recomputed from WALK_SPEED rather than scaled from the current base, so
            // repeated assignments never compound; a 1.2 multiplier gives 0.3 × 1.2 = 0.36. With
            // no speed attribute the safe call skips this step.
            getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue = WALK_SPEED * value.speedMultiplier
        }

    /**
     * Synced by ordinal like the class; setting it changes nothing else, so experience is left as
     * it is.
     */
    var rank: NpcRank
        get() = NpcRank.entries[entityData.get(RANK)]
        set(value) = entityData.set(RANK, value.ordinal)

    /** The squad he serves in, or null while unassigned. */
    var squadId: UUID? = null

    /** The side he was raised for; a team membership outranks it. */
    var spawnFaction: SquadFaction? = null

    /** Experience earned so far; the rank follows it up. */
    var experience = 0.0
        /**
         * Only gainExperience and loading from the save change it.
         */
        private set

    // ---- activities: claims on his feet, fire and look ----

    /** The claims, on the [tickCount] clock. */
    private val activities = NpcActivities { DebugFlags.log(LogGroup.ORDER, "{} {}", uuid, it) }

    /** Claims [kind] for [owner] (compared by identity) until released. */
    fun claim(kind: NpcActivity, owner: Any) {
        // Claims age on his own tickCount, not on the level's game time.
        activities.claim(kind, owner, tickCount)
    }

    /**
     * Releasing with an owner other than the claiming one is matched by identity, as for claim.
     */
    fun release(kind: NpcActivity, owner: Any) = activities.release(kind, owner, tickCount)

    /**
     * Without an owner test, a claim by any owner counts.
     */
    fun holds(kind: NpcActivity): Boolean = activities.has(kind, tickCount)

    /** Whether [kind] is in effect for an owner matching [owner]. */
    fun holds(kind: NpcActivity, owner: (Any) -> Boolean): Boolean = activities.has(kind, tickCount, owner)

    /**
     * True when any one of [kinds] is held; with no kinds given it is false.
     */
    fun holdsAny(vararg kinds: NpcActivity): Boolean = kinds.any(::holds)

    /** May [kind] use [cap]; claims whose owners all match [own] never block. */
    fun mayFor(kind: NpcActivity, cap: Cap, own: (Any) -> Boolean): Boolean = activities.mayFor(kind, cap, tickCount, own)

    /** The activities in effect now, for traces. */
    fun activitiesHeld(): List<NpcActivity> = NpcActivity.entries.filter(::holds)

    /** Whether a role (vehicle, drone, mortar crew, anti-drone) owns his hands and feet. */
    fun busyWithRole(): Boolean = activities.ownsHandsAndFeet(tickCount)

    // ---- combat awareness: on the level's game time unless named otherwise ----

    /** Where fire at him came from, and whether he is answering it. */
    val incomingFire = IncomingFire()

    /** The last shooter he saw firing at him, for blind return fire. */
    val lastSeenFire = SeenFire()

    /** His shooting record, written by whoever fires his gun. */
    val fireObservation = FireObservation()

    /** Under fire within the last few seconds. */
    val isSuppressed: Boolean
        get() = incomingFire.pending(level().gameTime)

    /** Where the fire he is under came from. */
    val threatPos: Vec3?
        get() = incomingFire.point(level().gameTime)

    /** Wary (alerted toward [waryToward]) until this tick. */
    private var alertUntil = 0
    /**
     * Read only by updateAwareness, which turns his look toward it while he is alert and has no
     * live target.
     */
    private var waryToward: Vec3? = null

    /**
     * With alertUntil at 0 this is false from the first tick, since tickCount never goes below 0.
     */
    val isAlert: Boolean
        get() = tickCount < alertUntil

    fun wary(): Boolean = isAlert

    /** Turns wary toward [toward] for a while: he looks there and spots faster. */
    fun becomeWary(toward: Vec3) {
        // Each call restarts a full WARY_TICKS window from now instead of adding to the old one:
        // wary at tick 1000 lasts until tick 1200.
        alertUntil = tickCount + WARY_TICKS
        waryToward = toward
    }

    fun clearAlert() {
        // Setting 0 ends the alert at once, because tickCount is never below 0.
        alertUntil = 0
        waryToward = null
    }

    /**
     * Hostility is decided by the team rules, not by this entity.
     */
    fun isEnemy(other: Entity): Boolean = SquadTeams.isHostile(this, other)

    /** The eyes of targets last seen, with the tick they were seen at. */
    private val seenEyes = HashMap<UUID, Pair<Vec3, Int>>()

    fun rememberVisible(target: LivingEntity) {
        // Replaces any older sighting of the same target, so only the latest eye position and tick
        // are kept.
        seenEyes[target.uuid] = target.eyePosition to tickCount
    }

    /** Where [target]'s eye was last seen, within the contact memory. */
    fun rememberedEye(target: LivingEntity): Vec3? =
        seenEyes[target.uuid]?.takeIf { tickCount - it.second < CONTACT_MEMORY_TICKS }?.first

    /** Drops all he remembers of [id]. */
    fun forgetContact(id: UUID) {
        seenEyes.remove(id)
        // The target is cleared only when it is this id, and blind return fire is cancelled only
        // when its record belongs to the same id.
        if (target?.uuid == id) target = null
        if (lastSeenFire.observed(id)) lastSeenFire.cancel()
    }

    /** The [tickCount] of his last shot, negative when he never fired; set by whoever fires his gun. */
    var lastShotTick = -1

    /** The last point he fired at. */
    var lastFireAt: Vec3? = null

    /**
     * A negative lastShotTick fails whatever [ticks] is; otherwise the window is inclusive: a shot
     * at tick 500 makes firedRecently(20) true through tick 520.
     */
    fun firedRecently(ticks: Int): Boolean = lastShotTick >= 0 && tickCount - lastShotTick <= ticks

    /** The game time up to which his fire is held. */
    private var fireHeldAt = Long.MIN_VALUE

    /** Holds his fire through game time [now]. */
    fun holdFire(now: Long) {
        // readyToCover tests fireHeldAt < gameTime, so holdFire(t) blocks covering fire through t
        // and frees it at t + 1; the Long.MIN_VALUE start means never held.
        fireHeldAt = now
    }

    /** A loaded gun, a target in sight, his fire free and not held: he can give covering fire. */
    val readyToCover: Boolean
        get() = fireHeldAt < level().gameTime && activities.mayFor(NpcActivity.TACTIC, Cap.FIRE, tickCount) &&
            Ports.guns.inHand(this)?.hasAmmo() == true &&
            target?.let { it.isAlive && sensing.hasLineOfSight(it) } == true

    /** The [tickCount] since which his target has been out of sight, or null while it is seen. */
    var blockedSightSince: Int? = null
        /**
         * Only updateAwareness sets it, on every server tick.
         */
        private set

    /** His spread, wider for lower ranks. */
    val spread: Double
        get() = BASE_SPREAD * (NpcRank.entries.size - rank.ordinal)

    /** His path cannot reach where he is walking. */
    val stranded: Boolean
        get() = vehicle == null && navigation.path?.canReach() == false

    /** The [tickCount] he was last hit by a shell. */
    private var shelledAt = Int.MIN_VALUE / 2

    /** Under artillery or mortar fire. */
    fun shelled(): Boolean = tickCount - shelledAt < SHELLED_TICKS

    // ---- weapons and ammunition ----

    /** The pistol. */
    var sidearmWeapon: ItemStack = ItemStack.EMPTY

    /** The empty rifle banked while the pistol is drawn. */
    var sidearmPrimaryWeapon: ItemStack = ItemStack.EMPTY

    /** What the hand held before the drone monitor or the launcher took it. */
    var stowedWeapon: ItemStack = ItemStack.EMPTY

    /** The launcher, while it is carried rather than held. */
    var antiArmourWeapon: ItemStack = ItemStack.EMPTY

    /**
     * The rifle is banked only while the pistol is out, so a non-empty bank is what marks the
     * sidearm in use.
     */
    val usingSidearm: Boolean
        get() = !sidearmPrimaryWeapon.isEmpty

    /** The rifle, whether in hand or put away. */
    fun primaryGun(): ItemStack = when {
        // Order matters: with the pistol out the bank wins, and only then does a monitor or
        // launcher in hand send the lookup to stowedWeapon.
        usingSidearm -> sidearmPrimaryWeapon
        Ports.drones.isMonitor(mainHandItem) || AntiArmourKit.isLauncher(mainHandItem) -> stowedWeapon
        else -> mainHandItem
    }

    /** The rifle's rounds, loaded and in reserve, as a share of a full class load; 1 without a rifle. */
    fun ammoFraction(): Double {
        val gun = primaryGun()
        // With no gun in the rifle slot he never asks for ammunition, since 1.0 reads as full.
        if (!Ports.guns.isGun(gun)) return 1.0
        // The full load is looked up by the gun's registry id for his class.
        val full = npcClass.startingRounds(BuiltInRegistries.ITEM.getKey(gun.item))
        // A zero or negative full load also reads as full, which keeps the division below from
        // dividing by zero.
        if (full <= 0) return 1.0
        // Loaded plus reserve over the full load, clamped: 15 loaded and 45 in reserve against a
        // 120-round load give 0.5, not below WANTS_RESUPPLY, so he does not yet go for more; a
        // load above full still gives 1.
        return ((Ports.guns.roundsLeft(gun) + Ports.guns.reserve(gun)).toDouble() / full).coerceIn(0.0, 1.0)
    }

    /** Nearly dry even in a fight. */
    fun allButOut(): Boolean = ammoFraction() < ALL_BUT_OUT

    /** Low enough to fetch more when nothing else is going on. */
    fun wantsResupply(): Boolean = ammoFraction() < WANTS_RESUPPLY

    /** Where he falls back to with no small-arms round left: the nearest supply point. */
    fun lowAmmoFallback(): Vec3? =
        if (Ports.guns.isGun(primaryGun()) && !SidearmKit.hasSmallArmsAmmo(this)) nearestSupply() else null

    /** His rally slot at the objective of a squad told to retreat. */
    fun retreatPoint(): Vec3? = currentSquad()?.takeIf { it.order == SquadOrder.RETREAT }?.let { orderCenter() }
        ?.let { SquadAreas.rallySlot(this, it) }

    /** The nearest supply point serving his side, within reach. */
    fun nearestSupply(): Vec3? {
        // Supply points are looked up in server-side level data; on the client there are none.
        val level = level() as? ServerLevel ?: return null
        // His side comes from the squad first, then a team, then the spawn faction; with none of
        // these he has no supply point.
        val faction = currentSquad()?.faction ?: SquadTeams.factionOf(this) ?: spawnFaction ?: return null
        // Only points serving his side within SUPPLY_RANGE of his position count; he gets the
        // centre of the nearest one.
        return SupplyPoints.get(level).nearestServing(level, position(), faction, SUPPLY_RANGE)?.center
    }

    /** The [tickCount] from which he may throw a grenade. */
    var grenadeReadyTick = 0
    /**
     * Smoke, medkit, shell and drone counts are set by issueKit at spawn and saved with the
     * entity.
     */
    var smokeLeft = 0
    var medkitsLeft = 0
    var mortarShellsLeft = 0
    var dronesLeft = 0

    // ---- squad, crew and movement ----

    /** The mortar he crews. */
    var assignedMortarId: UUID? = null

    /** The vehicle he crews. */
    var assignedVehicleId: UUID? = null

    /** His hands on the gun he mans for his team ([SquadRides]). */
    internal val gunHand = TurretHand(this)

    /** His squad, while the level's squads know it. */
    fun currentSquad(): Squad? {
        // Squads are held in the server level's data, so on the client this is always null.
        val level = level() as? ServerLevel ?: return null
        // A squadId whose squad has been removed also gives null.
        return squadId?.let { SquadManager.get(level)[it] }
    }

    /** The centre of his squad's objective, when it lies in this dimension. */
    fun orderCenter(): Vec3? {
        val squad = currentSquad() ?: return null
        // A null dimension matches any dimension; a set one must be the dimension he stands in.
        if (squad.objectiveDimension != null && squad.objectiveDimension != level().dimension()) return null
        // The objective block position becomes the centre of its bottom face.
        return squad.objective?.let(Vec3::atBottomCenterOf)
    }

    /** The centre he holds: his squad's area around the objective, or the objective itself. */
    fun homeCenter(): Vec3? = orderCenter()?.let { SquadAreas.home(this, it) }

    /** His place in [squad]'s roster, -1 when he is not on it. */
    fun slotIndex(squad: Squad): Int = squad.members.indexOf(uuid)

    /** He walks with a navigation that knows vehicles, ladders and hatches. */
    override fun createNavigation(level: Level): PathNavigation = VehicleAwareNavigation(this, level)

    /**
     * Both overloads go through his vehicle-aware navigation and return moveTo's result, false
     * when no path was started.
     */
    fun navigateTo(point: Vec3, speed: Double): Boolean = navigateTo(point.x, point.y, point.z, speed)

    fun navigateTo(x: Double, y: Double, z: Double, speed: Double): Boolean = navigation.moveTo(x, y, z, speed)

    /** Adds experience and raises the rank it has earned; ranks are never lost. */
    fun gainExperience(amount: Double, reason: String) {
        // NaN, infinite, zero and negative amounts are ignored, so experience only grows.
        if (!amount.isFinite() || amount <= 0.0) return
        experience += amount
        val earned = ExperienceRules.rank(experience)
        // Promotes only: a rank earned below the current one, such as after a rank was set
        // directly, is not applied.
        if (earned.ordinal > rank.ordinal) rank = earned
        DebugFlags.log(LogGroup.ORDER, "{} experience +{} for {} total={} rank={}", uuid, amount, reason, experience, rank)
    }

    /** Fire that hurts him is noticed where it came from, and his squad's tactics told; a shell hit marks him shelled. */
    override fun hurt(source: DamageSource, amount: Float): Boolean {
        // The base damage runs first; a hit it refuses, or any call on the client, returns before
        // anything is recorded.
        val hurt = super.hurt(source, amount)
        if (!hurt || level().isClientSide) return hurt
        // Only a hit whose direct entity is a mortar shell counts; a null direct entity leaves
        // shelledAt as it is.
        if (source.directEntity?.let(Ports.mortars::isShell) == true) shelledAt = tickCount
        val shooter = source.entity as? LivingEntity
        // Damage he does to himself records no source of fire.
        if (shooter != null && shooter !== this) {
            // Both records take the shooter's eye position and the level's game time, not
            // tickCount.
            incomingFire.record(shooter.eyePosition, level().gameTime)
            lastSeenFire.see(shooter.uuid, shooter.eyePosition, level().gameTime)
        }
        // Tactics hear of every hit that gets through, even one with no shooter.
        NativeTactics.scoutHit(this)
        NativeTactics.shotBy(this, source.entity)
        return hurt
    }

    /** A soldier who dies leaves his squad's roster. */
    override fun die(source: DamageSource) {
        // dead is tested after the base handler runs, so he leaves the roster only when that
        // handler marked him dead.
        super.die(source)
        val squad = currentSquad() ?: return
        // setDirty runs only when remove found him, so the squad data is marked once per death;
        // the cast holds because currentSquad is non-null only on a ServerLevel.
        if (dead && squad.roster.remove(uuid)) SquadManager.get(level() as ServerLevel).setDirty()
    }

    // ---- brain: SmartBrainLib's; built while the base entity is constructed, so it reads no field of his ----

    override fun brainProvider(): Brain.Provider<*> = SmartBrainProvider(this)

    /** What is around him, who hurt him, and the enemy he targets. */
    override fun getSensors(): List<ExtendedSensor<out NpcEntity>> =
        listOf(NearbyLivingEntitySensor<NpcEntity>().setRadius(SIGHT_RANGE), HurtBySensor(), TargetSensor())

    /**
     * Core tasks run whatever activity the brain is in: looking, walking, firing and the door
     * handling VersionCompat supplies.
     */
    override fun getCoreTasks(): BrainActivityGroup<out NpcEntity> =
        BrainActivityGroup.coreTasks(LookAtTarget(), MoveToWalkTarget(), FireAtTarget(), *VersionCompat.doorBehaviours())

    /** His mind, on the server: awareness and experience every tick; the brain, weapons and tactics at the brain's rate. */
    override fun customServerAiStep() {
        // The base mob AI step runs before any of his own work.
        super.customServerAiStep()
        updateAwareness()
        ExperienceAwards.tick(this)
        // (tickCount + id) % BRAIN_INTERVAL splits soldiers by id across alternate ticks: id 7
        // runs at tick 3, since 10 % 2 is 0, and skips tick 4.
        if (!fullRateBrains && (tickCount + id) % BRAIN_INTERVAL != 0) return
        tickBrain(this)
        SidearmKit.update(this)
        VehicleAmmoSupply.tick(this)
        // Asking whether the tactics own his feet ticks them; where they don't, he marches on his order.
        SquadMarch.tick(this, NativeTactics.ownsMovement(this))
        SquadRides.tick(this)
        // He drives when either the tactics or his squad's rides put him at the wheel.
        if (NativeTactics.drivesTank(this) || SquadRides.drives(this)) driveTank()
        if (NativeTactics.aircrew(this)) NativeTactics.keepAloft(this)
    }

    /** At the wheel of his tank, or of the vehicle his squad rides, he drives it to the centre he holds; a pacing driver waits there for his escort. */
    private fun driveTank() {
        // Not riding anything means there is nothing to drive.
        val tank = vehicle ?: return
        // With no centre to hold he stops his path and does nothing more.
        val destination = homeCenter() ?: return navigation.stop()
        // Stops when the pacing rule says wait, or when strictly within DRIVEN_HOME: 3.9 blocks
        // away stops, 4.0 keeps driving.
        if (NativeTactics.holdsPace(this, tank.position(), destination) || tank.position().closerThan(destination, DRIVEN_HOME)) {
            navigation.stop()
        } else if (navigation.isDone) {
            navigateTo(destination, 1.0)
        }
    }

    /** Keeps the per-tick awareness: sight of the target and the wary look. */
    private fun updateAwareness() {
        // A dead target counts as no target.
        val seen = target?.takeIf { it.isAlive }
        blockedSightSince = when {
            // No target, or sight regained, clears the mark; while sight stays blocked the first
            // blocked tick is kept, not renewed.
            seen == null || sensing.hasLineOfSight(seen) -> null
            else -> blockedSightSince ?: tickCount
        }
        // Only a target in sight this tick updates the remembered eye.
        if (seen != null && blockedSightSince == null) rememberVisible(seen)
        val toward = waryToward
        // A live target takes his look over the wary point.
        if (isAlert && seen == null && toward != null) lookControl.setLookAt(toward.x, toward.y, toward.z)
        // Prunes old sightings every tick by the same bound rememberedEye uses: one seen at tick
        // 100 is returned through tick 299 and dropped at tick 300.
        seenEyes.values.removeIf { tickCount - it.second >= CONTACT_MEMORY_TICKS }
    }

    override fun defineNpcData() {
        // Starting values of the synced class and rank for a new entity; both are ordinals.
        defineData(CLASS, NpcClass.RIFLEMAN.ordinal)
        defineData(RANK, NpcRank.RECRUIT.ordinal)
    }

    /** A soldier is kept however far the players go. */
    override fun prepareSpawn() {
        setPersistenceRequired()
        // Kit is issued at spawn only; a soldier loaded from a save gets his counts back from the
        // tag.
        issueKit()
    }

    /**
     * The consumables his class starts with; an infantryman (or a pilot, who flies armed) with empty
     * hands is issued his livery's pistol, and a combatant a launcher to carry beside it.
     */
    private fun issueKit() {
        // Only empty hands get a pistol, so a weapon given before spawn preparation is kept.
        if ((AttackStrength.infantry(npcClass) || npcClass == NpcClass.HELICOPTER_PILOT) && mainHandItem.isEmpty) {
            setItemInHand(InteractionHand.MAIN_HAND, SidearmKit.issue(this))
        }
        // A launcher already carried is not replaced.
        if (npcClass in COMBATANTS && antiArmourWeapon.isEmpty) antiArmourWeapon = AntiArmourKit.issue(this)
        // The counts are set outright, replacing whatever was there before.
        smokeLeft = if (npcClass in COMBATANTS) 1 else 0
        medkitsLeft = if (npcClass == NpcClass.MEDIC) 4 else 1
        mortarShellsLeft = if (npcClass in MORTAR_MEN) MORTAR_SHELLS else 0
        dronesLeft = if (npcClass == NpcClass.DRONE_OPERATOR) DRONES else 0
    }

    /** What he carried falls where he died. */
    override fun dropNpcLoot(damageSource: DamageSource, recentlyHit: Boolean) {
        // Only the two hand slots drop; the sidearm, banked, stowed and launcher slots are not
        // dropped.
        if (!mainHandItem.isEmpty) spawnAtLocation(mainHandItem.copy())
        if (!offhandItem.isEmpty) spawnAtLocation(offhandItem.copy())
    }

    override fun addAdditionalSaveData(compound: CompoundTag) {
        super.addAdditionalSaveData(compound)
        // Class and rank are saved by enum name, not ordinal, so reordering either enum does not
        // change saved soldiers.
        compound.putString(TAG_CLASS, npcClass.name)
        compound.putString(TAG_RANK, rank.name)
        // Null ids and factions are left out entirely, which the reader takes as absent.
        squadId?.let { compound.putUUID(TAG_SQUAD, it) }
        spawnFaction?.let { compound.putString(TAG_FACTION, it.name) }
        compound.putDouble(TAG_EXPERIENCE, experience)
        compound.putInt(TAG_SMOKE, smokeLeft)
        compound.putInt(TAG_MEDKITS, medkitsLeft)
        compound.putInt(TAG_SHELLS, mortarShellsLeft)
        compound.putInt(TAG_DRONES, dronesLeft)
        assignedMortarId?.let { compound.putUUID(TAG_MORTAR, it) }
        assignedVehicleId?.let { compound.putUUID(TAG_VEHICLE, it) }
        // Only non-empty weapon slots are written.
        mapOf(TAG_SIDEARM to sidearmWeapon, TAG_BANKED to sidearmPrimaryWeapon, TAG_STOWED to stowedWeapon, TAG_LAUNCHER to antiArmourWeapon)
            .forEach { (key, stack) -> if (!stack.isEmpty) compound.put(key, VersionCompat.saveStack(this, stack)) }
    }

    override fun readAdditionalSaveData(compound: CompoundTag) {
        super.readAdditionalSaveData(compound)
        // An unknown or missing name leaves the value already set; assigning a class here also
        // resets his walking speed.
        NpcClass.entries.firstOrNull { it.name == compound.getString(TAG_CLASS) }?.let { npcClass = it }
        NpcRank.entries.firstOrNull { it.name == compound.getString(TAG_RANK) }?.let { rank = it }
        // An absent key clears the field rather than keeping its value.
        squadId = if (compound.hasUUID(TAG_SQUAD)) compound.getUUID(TAG_SQUAD) else null
        // An unknown or missing faction name reads as null.
        spawnFaction = SquadFaction.entries.firstOrNull { it.name == compound.getString(TAG_FACTION) }
        // Missing numeric keys read as 0 from the tag.
        experience = compound.getDouble(TAG_EXPERIENCE)
        smokeLeft = compound.getInt(TAG_SMOKE)
        medkitsLeft = compound.getInt(TAG_MEDKITS)
        mortarShellsLeft = compound.getInt(TAG_SHELLS)
        dronesLeft = compound.getInt(TAG_DRONES)
        assignedMortarId = if (compound.hasUUID(TAG_MORTAR)) compound.getUUID(TAG_MORTAR) else null
        assignedVehicleId = if (compound.hasUUID(TAG_VEHICLE)) compound.getUUID(TAG_VEHICLE) else null
        // A missing key gives an empty compound, which loadStack is handed for every slot that was
        // saved empty.
        sidearmWeapon = VersionCompat.loadStack(this, compound.getCompound(TAG_SIDEARM))
        sidearmPrimaryWeapon = VersionCompat.loadStack(this, compound.getCompound(TAG_BANKED))
        stowedWeapon = VersionCompat.loadStack(this, compound.getCompound(TAG_STOWED))
        antiArmourWeapon = VersionCompat.loadStack(this, compound.getCompound(TAG_LAUNCHER))
    }

    companion object {
        /**
         * Defined once on NpcEntity's class and shared by every instance; defineNpcData gives them
         * their starting values.
         */
        private val CLASS: EntityDataAccessor<Int> =
            SynchedEntityData.defineId(NpcEntity::class.java, EntityDataSerializers.INT)
        private val RANK: EntityDataAccessor<Int> =
            SynchedEntityData.defineId(NpcEntity::class.java, EntityDataSerializers.INT)

        /**
         * Save keys: renaming one makes saves written earlier lose that field.
         */
        private const val TAG_CLASS = "NpcClass"
        private const val TAG_RANK = "NpcRank"
        private const val TAG_SQUAD = "Squad"
        private const val TAG_FACTION = "SpawnFaction"
        private const val TAG_EXPERIENCE = "Experience"
        private const val TAG_SMOKE = "SmokeLeft"
        private const val TAG_MEDKITS = "MedkitsLeft"
        private const val TAG_SHELLS = "MortarShellsLeft"
        private const val TAG_DRONES = "DronesLeft"
        private const val TAG_MORTAR = "AssignedMortar"
        private const val TAG_VEHICLE = "AssignedVehicle"
        private const val TAG_SIDEARM = "Sidearm"
        private const val TAG_BANKED = "SidearmPrimary"
        private const val TAG_STOWED = "Stowed"
        private const val TAG_LAUNCHER = "AntiArmour"

        /** How long a point stays remembered: seen eyes, wariness. */
        private const val CONTACT_MEMORY_TICKS = 200
        /**
         * The wary look lasts as long as contact memory, 200 ticks, ten seconds at 20 ticks per
         * second.
         */
        private const val WARY_TICKS = 200
        /**
         * 100 ticks, five seconds at 20 ticks per second.
         */
        private const val SHELLED_TICKS = 100

        /** An elite's spread; each rank below adds as much again. */
        private const val BASE_SPREAD = 0.02

        /**
         * ammoFraction below 0.1 is all but out, below 0.5 he wants resupply; exactly on either
         * bound is not below it.
         */
        private const val ALL_BUT_OUT = 0.1
        private const val WANTS_RESUPPLY = 0.5
        /**
         * Blocks from his position within which a supply point can serve him.
         */
        private const val SUPPLY_RANGE = 96.0

        /** How far his eyes search for the living around him: the reach of sight in bright light. */
        private const val SIGHT_RANGE = 128.0

        /** How near the centre he holds a driver stops his tank. */
        private const val DRIVEN_HOME = 4.0

        /**
         * Starting shells for the mortar classes and drones for a drone operator.
         */
        private const val MORTAR_SHELLS = 6
        private const val DRONES = 2
        /**
         * Classes issued a launcher and one smoke grenade at spawn.
         */
        private val COMBATANTS = setOf(NpcClass.RIFLEMAN, NpcClass.SCOUT, NpcClass.GRENADIER, NpcClass.SHOTGUNNER, NpcClass.MACHINE_GUNNER)
        private val MORTAR_MEN = setOf(NpcClass.MORTAR, NpcClass.MORTAR_LOADER, NpcClass.MORTAR_OPERATOR)

        /** The brain and its work run on every second tick, staggered by entity id, unless full rate is on. */
        private const val BRAIN_INTERVAL = 2
        /**
         * Written by setFullRateBrains and read on every step; volatile makes a write from another
         * thread visible on the next read.
         */
        @Volatile private var fullRateBrains = false

        /** Makes every NPC's brain work run on every tick (on) or every [BRAIN_INTERVAL] ticks (off). */
        fun setFullRateBrains(on: Boolean) {
            // Applies to every NPC at once, from their next step on.
            fullRateBrains = on
        }

        /** A rifleman's walking speed. */
        private const val WALK_SPEED = 0.3

        /** A soldier's base attributes: a man's health, a brisk walk and a long view. */
        fun createAttributes(): AttributeSupplier.Builder = Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, WALK_SPEED)
            .add(Attributes.FOLLOW_RANGE, 64.0)
            .add(Attributes.STEP_HEIGHT, 0.6)
    }
}

/*
 * Awards experience to soldiers for hostile damage, kill assists, healing, battle participation
 * and completed attack orders, keeping every running total in entities' persistent data. A hit is
 * traced to an attacker, checked for hostility, split into per-soldier shares and fed through an
 * ExperienceLedger stored on the victim. Only recipients that an NPC attack has marked eligible on
 * that victim are paid. Wound totals recorded on hits let medics earn experience per healed point,
 * up to a per-patient cap. Hits also mark soldiers as battle participants, and tick or objective
 * later pays and clears that mark.
 */
package com.ixrenex.squad.experience

import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.MortarClaims
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import java.util.UUID
import kotlin.jvm.JvmStatic

object ExperienceAwards {
    private const val LEDGER = "ixrenexExperienceTarget"
    private const val BATTLE = "ixrenexExperienceBattle"
    private const val WOUNDS = "ixrenexExperienceWounds"
    private const val MEDICAL = "ixrenexExperienceMedical"
    /**
     * 600 ticks without a new wound or shot, used both to reset the medical cap and to end a
     * battle.
     */
    private const val QUIET_TICKS = 12 * 50L
    private const val DRONE_OPERATOR = "ixrenexDroneOperator"
    private const val PARTICIPATION_XP = 20.0
    private const val OBJECTIVE_XP = 30.0
    private const val MEDICAL_XP_PER_HP = 2.0
    private const val MEDICAL_PATIENT_CAP = 50.0

    /**
     * Creative and spectator players are excluded, so they are never tracked or credited.
     */
    fun target(entity: Entity) =
        entity is NpcEntity ||
            entity is Player && !entity.isCreative && !entity.isSpectator ||
            Ports.vehicles.isVehicle(entity)

    /**
     * fraction is the share of maximum health this hit removed; zero, negative, NaN or infinite
     * values are ignored.
     */
    fun damage(victim: Entity, source: DamageSource, fraction: Double, dead: Boolean) {
        val level = victim.level() as? ServerLevel ?: return
        if (!target(victim) || fraction <= 0.0 || !fraction.isFinite()) return
        // Attacker lookup order is the direct entity's drone operator, then the source entity's
        // operator, then the source entity itself. The blamed entity is used only for sourceless
        // damage with no direct entity.
        val attacker = operatorOf(level, source.directEntity) ?: operatorOf(level, entity = source.entity)
            ?: source.entity ?: blamed.current?.takeIf { source.directEntity == null } ?: return
        if (!SquadTeams.isHostile(victim, attacker)) return
        recordWound(victim, fraction, level.gameTime)
        val budget = targetBudget(victim)
        val tag = Ports.loader.persistentData(victim).getCompound(LEDGER)
        val ledger = ExperienceLedger(tag)
        // NPC attackers split credit through contributors; any other attacker takes the whole
        // share under its own UUID.
        val recipients = (attacker as? NpcEntity)?.let { contributors(it, source.directEntity) } ?: mapOf(attacker.uuid to 1.0)
        val eligible = tag.getCompound("Npcs")
        // Eligibility accumulates per victim, so a player's UUID is never added here and player
        // attackers earn nothing from this ledger.
        if (attacker is NpcEntity) recipients.keys.forEach { eligible.putBoolean(it.toString(), true) }
        tag.put("Npcs", eligible)
        val damageFraction = if (victim is LivingEntity) {
            // The first max health seen is kept for the victim's life, so later hits are scaled to
            // it: original 20, current max 40, fraction 0.1 gives 0.2.
            val original = tag.getDouble("LifeMaxHealth").takeIf { it > 0.0 } ?: victim.maxHealth.toDouble()
            tag.putDouble("LifeMaxHealth", original)
            fraction * victim.maxHealth / original
        } else fraction
        // Each paid damage recipient is also confirmed as a participant, together with its active
        // squadmates.
        ledger.damage(damageFraction, budget, recipients).filterKeys { eligible.getBoolean(it.toString()) }.forEach { (uuid, xp) ->
            SquadManager.get(level).creditExperience(level.server, uuid, xp, "damage")
            (SquadManager.findEntity(level.server, uuid) as? NpcEntity)?.let(::confirm)
        }
        // On death the ledger's remaining budget is paid as assists, tripled when the victim is a
        // player.
        if (dead) ledger.finish(budget, if (victim is Player) 3.0 else 1.0).filterKeys { eligible.getBoolean(it.toString()) }.forEach { (uuid, xp) ->
            SquadManager.get(level).creditExperience(level.server, uuid, xp, "assist")
        }
        // The modified ledger compound is written back explicitly, so it is stored even if it was
        // newly created.
        Ports.loader.persistentData(victim).put(LEDGER, tag)
    }

    /**
     * Tags the drone so operatorOf can credit its damage to the launching soldier.
     */
    fun launchedBy(drone: Entity, operator: NpcEntity) = Ports.loader.persistentData(drone).putUUID(DRONE_OPERATOR, operator.uuid)

    /**
     * Damage with no source entity that happens inside block is credited to operator.
     */
    fun <T> blame(operator: Entity, block: () -> T): T = blamed.with(operator, block)

    // Entity credited for damage that has no source entity while a blame block runs.
    private val blamed = Scoped<Entity>()

    /** The soldier who launched [entity] ([launchedBy]), if he is in [level]. */
    fun operatorOf(level: ServerLevel, entity: Entity?): NpcEntity? {
        val tag = entity?.let { Ports.loader.persistentData(it) } ?: return null
        // Returns null if the tag is absent or the operator is not loaded in this level.
        return tag.takeIf { it.hasUUID(DRONE_OPERATOR) }?.getUUID(DRONE_OPERATOR)?.let { level.getEntity(it) as? NpcEntity }
    }

    private fun recordWound(victim: Entity, fraction: Double, now: Long) {
        if (victim !is LivingEntity) return
        // A wound after more than QUIET_TICKS of calm starts a new medical budget for the patient.
        if (now - Ports.loader.persistentData(victim).getLong("ixrenexExperienceLastWound") > QUIET_TICKS) Ports.loader.persistentData(victim).putDouble(MEDICAL, 0.0)
        Ports.loader.persistentData(victim).putLong("ixrenexExperienceLastWound", now)
        // Wounds are stored in health points: a 0.25 fraction on a 20-health victim adds 5.
        Ports.loader.persistentData(victim).putDouble(WOUNDS, wounds(victim) + fraction * victim.maxHealth)
        (victim as? NpcEntity)?.let(::confirm)
    }

    /**
     * Total experience a target is worth across its whole ledger, by kind.
     */
    private fun targetBudget(victim: Entity) = when {
        Ports.drones.isDrone(victim) -> 30.0
        Ports.vehicles.isVehicle(victim) -> 300.0
        else -> 100.0
    }

    private fun contributors(npc: NpcEntity, projectile: Entity?): Map<UUID, Double> {
        // A crew compound on the projectile, keyed by UUID string, overrides the normal split;
        // keys that are not valid UUIDs are skipped.
        val tag = projectile?.let { Ports.loader.persistentData(it).getCompound("ixrenexExperienceCrew") }?.takeIf { !it.isEmpty }
        return tag?.allKeys?.mapNotNull { key -> runCatching { UUID.fromString(key) }.getOrNull()?.let { it to tag.getDouble(key) } }?.toMap()
            ?: shares(npc, projectile)
    }

    @JvmStatic
    fun vehicleDamage(victim: Entity, source: DamageSource, before: Float) {
        // before and after are health fractions; dropping from 0.6 to 0.4 reports 0.2, and
        // reaching zero counts as destroyed.
        val after = Ports.vehicles.healthFraction(victim).coerceAtLeast(0f)
        damage(victim, source, (before - after).toDouble(), after <= 0f)
    }

    fun wounds(patient: LivingEntity) = Ports.loader.persistentData(patient).getDouble(WOUNDS)
    fun healed(patient: LivingEntity, amount: Double) {
        // Non-positive amounts leave the wound total untouched, and the total never goes below
        // zero.
        if (amount > 0.0) Ports.loader.persistentData(patient).putDouble(WOUNDS, (wounds(patient) - amount).coerceAtLeast(0.0))
    }

    fun treated(medic: NpcEntity, patient: LivingEntity, before: Float, injury: Double) {
        // Healing is capped by the recorded injury: health from 10 to 16 with injury 4 heals 4,
        // worth min(8, 50 minus what was already paid).
        val healed = minOf((patient.health - before).toDouble(), injury).coerceAtLeast(0.0)
        Ports.loader.persistentData(patient).putDouble(WOUNDS, (injury - healed).coerceAtLeast(0.0))
        val paid = Ports.loader.persistentData(patient).getDouble(MEDICAL)
        val xp = minOf(healed * MEDICAL_XP_PER_HP, (MEDICAL_PATIENT_CAP - paid).coerceAtLeast(0.0))
        // The wound total is updated even when no experience is paid.
        if (xp > 0.0 && SquadTeams.sameSide(medic, patient)) {
            Ports.loader.persistentData(patient).putDouble(MEDICAL, paid + xp)
            medic.gainExperience(xp, "medical")
            confirm(medic)
        }
    }

    /**
     * A shell fired from an assigned mortar is split evenly with its loader if the loader is at
     * the post. Otherwise a gunner whose vehicle is driven by another live soldier in the first
     * seat keeps three quarters.
     */
    fun shares(npc: NpcEntity, projectile: Entity? = null): Map<UUID, Double> {
        val level = npc.level() as? ServerLevel ?: return mapOf(npc.uuid to 1.0)
        val mortar = npc.assignedMortarId?.takeIf { Ports.mortars.isShell(projectile) }
        val loader = mortar?.let { MortarClaims.loader(it) }?.let { level.getEntity(it) as? NpcEntity }
        val post = mortar?.let(level::getEntity)
        if (loader != null && loader != npc && post != null && MortarClaims.atPost(loader, post)) return mapOf(npc.uuid to 0.5, loader.uuid to 0.5)
        val vehicle = npc.vehicle?.let { if (Ports.vehicles.isVehicle(it)) it else null }
        val driver = vehicle?.let { Ports.vehicles.seating(it).firstOrNull() as? NpcEntity }
        return if (driver != null && driver != npc && driver.isAlive) mapOf(npc.uuid to 0.75, driver.uuid to 0.25)
        else mapOf(npc.uuid to 1.0)
    }

    private fun markParticipant(npc: NpcEntity, now: Long) {
        Ports.loader.persistentData(npc).putLong(BATTLE, now)
        Ports.loader.persistentData(npc).putBoolean("ixrenexExperienceConfirmed", true)
        npc.currentSquad()?.takeIf { it.order == SquadOrder.ATTACK }?.let {
            // The receipt format matches the one objective builds, so only this attack order can
            // later pay out.
            Ports.loader.persistentData(npc).putString("ixrenexExperienceAttack", "${it.id}:${it.command?.id ?: it.orderStamp}")
        }
    }

    /**
     * Besides the hit soldier, squadmates count if they fired within 60 ticks or are following a
     * tactic assignment at over 0.05 blocks per tick horizontally.
     */
    private fun confirm(npc: NpcEntity) {
        val now = npc.level().gameTime
        markParticipant(npc, now)
        val squad = npc.currentSquad() ?: return
        for (uuid in squad.members) {
            val ally = (npc.level() as ServerLevel).getEntity(uuid) as? NpcEntity ?: continue
            val firedRecently = ally.lastShotTick >= 0 && ally.tickCount - ally.lastShotTick < 60
            val moving = NativeTactics.assignment(ally) != null && !ally.navigation.isDone && ally.deltaMovement.horizontalDistanceSqr() > 0.0025
            if (ally.isAlive && (firedRecently || moving)) markParticipant(ally, now)
        }
    }

    fun tick(npc: NpcEntity) {
        // Runs once a second, only for soldiers with a confirmed, unpaid participation.
        if (npc.tickCount % 20 != 0 || !Ports.loader.persistentData(npc).getBoolean("ixrenexExperienceConfirmed")) return
        // Shooting within 40 ticks at a live enemy target keeps the battle open.
        val firing = npc.target?.let { it.isAlive && npc.isEnemy(it) } == true && npc.lastShotTick >= 0 && npc.tickCount - npc.lastShotTick < 40
        if (firing) Ports.loader.persistentData(npc).putLong(BATTLE, npc.level().gameTime)
        // Participation is paid once, after QUIET_TICKS without firing or new confirmations, and
        // the confirmed flag is then cleared.
        if (npc.level().gameTime - Ports.loader.persistentData(npc).getLong(BATTLE) >= QUIET_TICKS) {
            Ports.loader.persistentData(npc).putBoolean("ixrenexExperienceConfirmed", false)
            npc.gainExperience(PARTICIPATION_XP, "battle_participation")
        }
    }

    fun objective(server: MinecraftServer, squad: Squad) {
        val receipt = "${squad.id}:${squad.command?.id ?: squad.orderStamp}"
        squad.members.mapNotNull { SquadManager.findEntity(server, it) as? NpcEntity }.forEach { npc ->
            if (Ports.loader.persistentData(npc).getString("ixrenexExperienceAttack") != receipt) return@forEach
            Ports.loader.persistentData(npc).remove("ixrenexExperienceAttack")
            val participation = if (Ports.loader.persistentData(npc).getBoolean("ixrenexExperienceConfirmed")) PARTICIPATION_XP else 0.0
            Ports.loader.persistentData(npc).putBoolean("ixrenexExperienceConfirmed", false)
            npc.gainExperience(OBJECTIVE_XP + participation, "combat_objective")
        }
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionEvidence
import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.planning.FactSnapshot
import com.ixrenex.squad.ai.tactics.SelfCareFacts
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.MandatoryRule
import com.ixrenex.squad.entity.ai.MandatoryRules
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.server.level.ServerLevel
import org.joml.Vector3f
import java.util.UUID

/**
 * HTN 체력 케어 — 구급상자가 남은 부상병이 엄폐(COVER·HEAL·DUG_IN) 중일 때 그 자리에서 스스로 치료한다.
 */
class SelfTreatCare(private val level: ServerLevel) {

    /** 부상 상태로 엄폐 중이던 마지막 틱 — 엄폐를 벗어난 직후에도 잠시 치료를 허용하는 래치. */
    private val shelteredAt = HashMap<UUID, Long>()

    /** 에이전트별 다음 치료 허용 틱(쿨다운). */
    private val nextAt = HashMap<UUID, Long>()

    fun observe(facts: FactSnapshot, npc: NpcEntity, now: Long): FactSnapshot {
        // The cooldown is part of being wounded, so an agent on cooldown drops its latch below. An
        // agent with no entry has a cooldown of 0 and is never held back.
        val wounded = mayTreat(npc) && now >= (nextAt[npc.uuid] ?: 0L)
        val covered = npc.holdsAny(NpcActivity.COVER, NpcActivity.HEAL) || npc.holds(NpcActivity.DUG_IN)
        // A wounded agent that is out of cover keeps its old stamp, so the latch ages out instead
        // of being refreshed.
        if (!wounded) {
            shelteredAt.remove(npc.uuid)
        } else if (covered) {
            shelteredAt[npc.uuid] = now
        }
        // The latch holds for LATCH_TICKS after the last covered tick. Sheltered at 100, it is
        // still safe at 120 and no longer safe at 121.
        val safe = shelteredAt[npc.uuid]?.let { now - it <= LATCH_TICKS } ?: false
        return facts.observe(SelfCareFacts.DUE, wounded && safe)
    }

    fun action(npc: NpcEntity): ActionExecution = Dressing(npc)

    /**
     * Drops latch and cooldown entries for every agent that alive rejects.
     */
    fun keep(alive: (UUID) -> Boolean) {
        shelteredAt.keys.removeIf { !alive(it) }
        nextAt.keys.removeIf { !alive(it) }
    }

    fun clear() {
        shelteredAt.clear()
        nextAt.clear()
    }

    /** 구급상자가 있고, 탑승 중이 아니며, 규칙이 허용하고, 체력이 임계 아래일 때만 치료할 수 있다. */
    private fun mayTreat(npc: NpcEntity): Boolean =
        npc.medkitsLeft > 0 && !npc.isPassenger && MandatoryRules.may(MandatoryRule.SELF_TREAT, npc)
            && npc.health < npc.maxHealth * WOUNDED_FRACTION

    /**
     * 시작하자마자 그 자리에서 구급상자 하나를 써서 치료하고 바로 완료된다.
     */
    private inner class Dressing(private val npc: NpcEntity) : ActionExecution {
        override fun start(now: Long): ActionUpdate {
            // The latch is cleared and the cooldown set before the re-check. Even a "not_needed"
            // start blocks another attempt for COOLDOWN_TICKS and drops DUE at the next observe.
            shelteredAt.remove(npc.uuid)
            nextAt[npc.uuid] = now + COOLDOWN_TICKS
            // The agent may have healed or boarded since observe, so the conditions are checked
            // again.
            if (!mayTreat(npc)) return ActionUpdate.Completed(listOf(ActionEvidence("not_needed", now, npc.uuid.toString())))
            Ports.gear.treat(npc)
            npc.medkitsLeft--
            level.sendParticles(DustParticleOptions(HEAL_COLOR, PARTICLE_SCALE), npc.x, npc.y + 1.0,
                npc.z, PARTICLES, PARTICLE_SPREAD, PARTICLE_RISE, PARTICLE_SPREAD, 0.0)
            DebugFlags.log(LogGroup.MEDIC, "[htn] actor={} event=self_treated class={} hp={} kitsLeft={}",
                npc.uuid, npc.npcClass, npc.health, npc.medkitsLeft)
            return ActionUpdate.Completed(listOf(ActionEvidence("self_treated", now, npc.uuid.toString())))
        }
        /**
         * start always completes, so this only runs as a fallback and reports completion.
         */
        override fun tick(now: Long) = ActionUpdate.Completed(listOf(ActionEvidence("dressed", now, npc.uuid.toString())))
        override fun suspend(now: Long, reason: String) {}
        override fun resume(now: Long) {}
        override fun cancel(now: Long, reason: String) {}
    }

    private companion object {
        /** 체력 비율이 이 아래로 내려오면 치료 후보. */
        const val WOUNDED_FRACTION = 0.5f

        /** 치료 시도 사이의 최소 간격(틱). */
        const val COOLDOWN_TICKS = 10L

        /** 엄폐를 벗어난 뒤에도 치료 사실이 유지되는 틱 수. */
        const val LATCH_TICKS = 20L

        const val PARTICLES = 12

        /** 붉은 구호 가루. */
        val HEAL_COLOR = Vector3f(1.0f, 0.45f, 0.45f)

        const val PARTICLE_SCALE = 1.5f
        const val PARTICLE_SPREAD = 0.3
        const val PARTICLE_RISE = 0.5
    }
}

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.FiringPostArrival
import com.ixrenex.squad.combat.FriendlyFireGuard
import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.entity.LivingEntity

/**
 * 교전 중 아군이 사선에 걸리지 않도록 옆으로 비켜서는 행동.
 * 시도 횟수를 다 쓰면 잠시 쉬고 끝난다.
 */
internal class Sidestep(npc: NpcEntity, state: EngageState, sidearm: Boolean) : EngageAction(npc, state, sidearm) {
    private var attempts = 0
    private var nextTry = 0

    override fun step(target: LivingEntity) {
        // 지정된 자리가 있으면 그쪽으로 계속 걷는다.
        val spot = state.spot
        // Walking continues even while resting or waiting out the cooldown.
        spot?.let { state.walkTo(target, it) }
        // 휴식 중이거나 다음 시도 시각 전이면 기다린다.
        if (clock < state.sidestepRestUntil || clock < nextTry) return
        // 아직 이동 중이고 도착하지 않았으면 새 자리를 찾지 않는다.
        spot?.let {
            // While still walking to an unreached spot, no new spot is sought and no attempt is
            // spent.
            if (!npc.navigation.isDone && !FiringPostArrival.reached(npc.position(), it)) return
        }
        if (attempts >= MAX_ATTEMPTS) {
            // 시도를 다 쓰면 잠시 쉬고 행동을 끝낸다.
            state.sidestepRestUntil = clock + BATCH_REST
            done("attempts_spent")
            return
        }
        // The attempt is counted before the search, so a search that finds nothing still uses one.
        // Three tries 5 ticks apart, then 40 ticks of rest.
        nextTry = clock + COOLDOWN
        attempts++
        // 아군을 피하면서 허용 범위와 안전 조건을 만족하는 옆자리를 찾는다.
        val bounds = state.bounds()
        val eye = target.eyePosition
        val dest = FriendlyFireGuard.sidestepAwayFromAllies(npc, eye) {
            bounds.permits(it)
                && (!state.constrained
                    || state.navigator.safePosition(npc, target, it))
        }
        if (dest != null) {
            val path = npc.navigation.path
            // When constrained, an unsafe current path stops the agent without holding the new
            // spot.
            if (state.constrained && path != null
                && !state.navigator.safePath(npc, target, path)
            ) {
                npc.navigation.stop()
                return
            }
            state.hold(dest)
            state.nextCheck = clock + 60
        }
    }

    private companion object {
        /** 시도 사이의 간격(틱). */
        const val COOLDOWN = 5

        /** 쉬기 전까지 허용되는 시도 횟수. */
        const val MAX_ATTEMPTS = 3

        /** 시도를 다 쓴 뒤 쉬는 시간(틱). */
        const val BATCH_REST = 40
    }
}

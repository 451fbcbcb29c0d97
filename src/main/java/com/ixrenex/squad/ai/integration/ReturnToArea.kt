package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.entity.NpcEntity
import net.minecraft.world.entity.LivingEntity

/**
 * Walks the fighter back to the area he defends; finishes at once when there
 * is no such area.
 */
internal class ReturnToArea(npc: NpcEntity, state: EngageState, sidearm: Boolean) : EngageAction(npc, state, sidearm) {
	override fun step(target: LivingEntity) {
		val home = CombatGeometry.defendHome(npc)
		// Finishing here skips letGo, so a fighter with no defended area keeps his current hold.
		if (home == null) {
			done("no_area")
			return
		}

		// Let go of the current hold, then head for the defended centre, through
		// the constrained navigator when one applies.
		state.letGo()
		// The fallback walks straight to the home centre at speed 1.0 and ignores the target.
		if (state.constrained) state.navigator.navigate(npc, target, home)
		else npc.navigation.moveTo(home.x, home.y, home.z, 1.0)
	}
}

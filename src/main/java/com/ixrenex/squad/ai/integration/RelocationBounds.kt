package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.CombatPosition
import com.ixrenex.squad.combat.tactics.TacticalFirePosts
import net.minecraft.world.phys.Vec3

/**
 * The places a fighter may walk to while heading back to hold a post.
 *
 * A point is permitted only if it keeps the task's front, stays within the
 * task's local fire post, and lies inside every one of the areas.
 */
class RelocationBounds(
	private val task: NativeAssignment?,
	private val areas: List<Area>,
) {
	/** A point under a task keeps that task's front and fire post; it also stays in every circle. */
	fun permits(point: Vec3): Boolean {
		// A null task adds no front or fire-post check, so only the areas decide.
		task?.let { if (!it.permitsFront(point)) return false }
		task?.localFirePost?.let { if (!TacticalFirePosts.withinPost(it, point, true)) return false }
		// With no areas this is always true, so a fighter who does not hold is bounded only by the
		// task.
		return areas.all { CombatPosition.withinArea(it.centre, point, it.radius) }
	}

	/** One circle the fighter must stay inside. */
	data class Area(val centre: Vec3, val radius: Double)

	companion object {
		/**
		 * Without a hold only the task constrains the fighter; with one he also
		 * stays within 24 blocks of the post and, when there is one, inside the
		 * defended area.
		 */
		fun of(
			task: NativeAssignment?,
			holds: Boolean,
			post: Vec3,
			defendHome: Vec3?,
			defendRadius: Double,
		): RelocationBounds = RelocationBounds(
			task,
			if (!holds) {
				emptyList()
			} else {
				// When holding, the 24-block post circle always applies. The defended circle is
				// added only with a home, and a point must lie in both.
				listOfNotNull(Area(post, 24.0), defendHome?.let { Area(it, defendRadius) })
			},
		)
	}
}

package com.ixrenex.squad.combat

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.compat.VersionCompat
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Handles an NPC's careful approach to its squad's objective.
 *
 * On foot, within [RANGE] of the objective and under an attack or move order, the NPC heads
 * for the objective; under an attack order it walks there, unless it is being shelled.
 */
internal object ObjectiveApproach {
    /** How near the objective, in blocks, the approach is made with care. */
    const val RANGE = 100.0

    /**
     * Whether the objective is approached with care: on foot, within [RANGE], under an attack
     * or move order, and not after this order's approach was given up.
     */
    fun cautious(order: SquadOrder, distance: Double, onFoot: Boolean, spent: Boolean): Boolean =
        !spent && onFoot && distance <= RANGE && (order == SquadOrder.ATTACK || order == SquadOrder.MOVE)

    /**
     * Being shelled cancels the walk even under an attack order.
     */
    fun walks(order: SquadOrder, shelled: Boolean): Boolean = order == SquadOrder.ATTACK && !shelled

    /** Id of the speed modifier that slows the walk to the objective. */
    private val SLOW_MODIFIER_ID = ModIdentity.loc("objective_approach")

    /** Multiplied speed modifier applied while walking to the objective. */
    private const val WALK_PACE_AMOUNT = -0.4

    /**
     * One NPC's approach to its squad's objective, updated as it ticks.
     */
    class State {
        var toward: Vec3? = null
            private set

        // The squad and order stamp under which this NPC gave up its approach.
        private var spentSquad: UUID? = null
        private var spentStamp = -1

        fun update(npc: NpcEntity) {
            // With a target, the approach ends.
            if (npc.target != null) {
                // The order is marked spent only if an approach was under way; gaining a target
                // while not approaching spends nothing.
                if (toward != null) {
                    // Remember the order whose approach was given up.
                    val spentOrder = npc.currentSquad()
                    spentSquad = spentOrder?.id
                    // A new order stamp or another squad no longer matches, so the approach can
                    // resume under it.
                    spentStamp = spentOrder?.orderStamp ?: -1
                    end(npc)
                }
                return
            }

            // Under shelling, drop the walking pace at once.
            runIfShelled(npc)
            // Check only every CHECK_TICKS ticks, staggered by entity id.
            if ((npc.tickCount + npc.id) % CHECK_TICKS != 0) return

            val squad = npc.currentSquad()
            val objective = squad?.objective
            if (squad == null || objective == null) {
                end(npc)
                return
            }
            // The approach for this order was already given up.
            val spent = spentSquad == squad.id && spentStamp == squad.orderStamp
            // Not riding and not busy with a vehicle.
            val onFoot = npc.vehicle == null && !npc.holds(NpcActivity.VEHICLE)
            val distance = npc.position().distanceTo(Vec3.atCenterOf(objective))
            // A scout gets null, which is neither WAITING nor NONE, so a scout always ends its
            // approach below.
            val wait = if (npc.npcClass == NpcClass.SCOUT) null else NativeTactics.intelWait(npc)
            // An NPC on foot waiting for intel keeps approaching even outside the cautious
            // conditions: beyond RANGE, with the order spent, or under another order.
            val approaching = wait == NativeTactics.IntelWait.WAITING && onFoot
            if (!approaching && (
                    wait != NativeTactics.IntelWait.NONE || !cautious(squad.order, distance, onFoot, spent)
                )
            ) {
                end(npc)
                return
            }
            toward = Vec3.atCenterOf(objective)
            slow(npc, walks(squad.order, npc.shelled()))
        }

        private fun runIfShelled(npc: NpcEntity) {
            if (npc.shelled() && toward != null) slow(npc, false)
        }

        private fun end(npc: NpcEntity) {
            toward = null
            slow(npc, false)
        }

        /** Applies or removes the walking-pace speed modifier. */
        private fun slow(npc: NpcEntity, on: Boolean) {
            // With no movement-speed attribute there is nothing to apply or remove.
            val speed = npc.getAttribute(Attributes.MOVEMENT_SPEED) ?: return
            if (on) {
                VersionCompat.setMultipliedModifier(speed, SLOW_MODIFIER_ID, WALK_PACE_AMOUNT)
            } else {
                VersionCompat.removeModifier(speed, SLOW_MODIFIER_ID)
            }
        }
    }

    /** How many ticks apart the objective is checked. */
    private const val CHECK_TICKS = 10
}

/*
 * Defines a squad's standing orders, maps each one to the planner's tactical order, and decodes
 * orders sent as ordinals. availableFor builds the list of orders a squad's kind may take, and
 * next steps through that list. An order screen can therefore cycle a squad through only the
 * orders it is allowed.
 */
package com.ixrenex.squad.squad

import com.ixrenex.squad.ai.coordination.TacticalOrder

/**
 * A squad's standing order. The ordinal goes over the wire (the details screen sends and reads it),
 * so constants are only ever added at the end.
 */
enum class SquadOrder {
    ATTACK,
    DEFEND,
    PATROL,
    MOVE,
    RETREAT,

    /** Keep on the owning player (see [FollowOrders]). */
    FOLLOW,

    /** Mortar fire on a zone around the objective. */
    BARRAGE;

    /**
     * The planner's order; following the owner is defending him, so in contact the followers keep to
     * him by the follow rules rather than marching on.
     */
    fun tactical(): TacticalOrder = when (this) {
        ATTACK -> TacticalOrder.ATTACK
        DEFEND, FOLLOW -> TacticalOrder.DEFEND
        PATROL -> TacticalOrder.PATROL
        MOVE -> TacticalOrder.MOVE
        RETREAT -> TacticalOrder.RETREAT
        BARRAGE -> TacticalOrder.BARRAGE
    }

    /** The order after this one in [available], wrapping around; the first when this one is not listed. */
    fun next(available: List<SquadOrder>): SquadOrder {
        if (available.isEmpty()) return this
        // indexOf gives -1 for an order that is not listed, so the index becomes 0 and the first
        // entry is returned. With [ATTACK, DEFEND, PATROL], PATROL gives (2 + 1) % 3 = 0, which is
        // ATTACK.
        return available[(available.indexOf(this) + 1) % available.size]
    }

    companion object {
        /** Total decode of a wire ordinal: an unknown one reads as DEFEND. */
        fun byOrdinal(i: Int): SquadOrder = entries.getOrElse(i) { DEFEND }

        /**
         * The orders a squad of the given kind may be given: only mortars lay a barrage, and only
         * infantry (a squad of none of the kinds) follows its owner on foot.
         */
        fun availableFor(tank: Boolean, mortar: Boolean, gunship: Boolean, transport: Boolean): List<SquadOrder> =
            entries.filter {
                when (it) {
                    // Every kind keeps the five basic orders, and tank, gunship and transport
                    // squads lose FOLLOW. A squad of mortars that is also of another kind keeps
                    // BARRAGE but still loses FOLLOW.
                    BARRAGE -> mortar
                    FOLLOW -> !tank && !mortar && !gunship && !transport
                    else -> true
                }
            }
    }
}

/*
 * Holds the tactical layer's fact keys as properties of a singleton object. Each key is a FactKey
 * that pairs a dotted string name with the Java class of the value it carries. Kotlin creates the
 * object on first access, so every caller shares one instance of each key. All key strings here
 * are distinct. Their prefixes (post, operation, actor, squad, team, sector) do not always follow
 * the section headings, so read the string itself.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.FactKey

/**
 * The fact keys of the tactical layer.
 *
 * Boolean and integer keys carry the boxed Java classes, not the primitive ones.
 */
object TacticalFacts {
    // --- post & posture ---------------------------------------------------------------
    val POST_FAILURE = FactKey("post.local_failure", LocalPositionFailure::class.java)
    /**
     * ROOF_FAILURE carries a Point3, while POST_FAILURE above carries a LocalPositionFailure, so
     * the two failure keys take different value types.
     */
    val ROOF_FAILURE = FactKey("post.roof_failure", Point3::class.java)
    /**
     * AREA_SECURED sits under post & posture but its string uses the operation prefix.
     */
    val AREA_SECURED = FactKey("operation.area_secured", Boolean::class.javaObjectType)
    val CROWDED = FactKey("actor.crowded", Boolean::class.javaObjectType)
    val MOVABLE = FactKey("actor.movable", Boolean::class.javaObjectType)
    val ENGAGED = FactKey("actor.engaged", Boolean::class.javaObjectType)
    /**
     * The property COVER has a string with the sector prefix, and it is a separate key from
     * COVER_STALLED, COVER_FAILURE and COVER_CYCLES further down.
     */
    val COVER = FactKey("sector.actual_cover", Boolean::class.javaObjectType)
    val ARRIVED = FactKey("post.actual_arrival", Boolean::class.javaObjectType)
    val AT_POST = FactKey("post.at_found_post", Boolean::class.javaObjectType)
    /**
     * Int::class.javaObjectType yields java.lang.Integer, whereas Int::class.java would yield the
     * primitive int class, just as Boolean::class.java would give primitive boolean.
     */
    val LEGS_DONE = FactKey("actor.legs_done", Int::class.javaObjectType)

    // --- squad situation & strategy ---------------------------------------------------
    val SITUATION = FactKey("squad.situation", CombatSituation::class.java)
    /**
     * MANNER carries a CombatStrategy under the string squad.manner, and MANNER_LOCK below is a
     * separate Boolean key.
     */
    val MANNER = FactKey("squad.manner", CombatStrategy::class.java)
    val MANNER_LOCK = FactKey("squad.manner_lock", Boolean::class.javaObjectType)
    val FLANK_OPEN = FactKey("squad.flank_open", Boolean::class.javaObjectType)
    val APPROACH = FactKey("squad.approach", SquadApproach::class.java)
    val BOUND_TURN = FactKey("squad.bound_turn", BoundTurn::class.java)

    // --- the manoeuvre ----------------------------------------------------------------
    val MANOEUVRE_INPUT = FactKey("operation.manoeuvre_input", ManoeuvreAssessment::class.java)
    /**
     * MANOEUVRE_INPUT carries a ManoeuvreAssessment and MANOEUVRE an OperationManoeuvre, so the
     * two operation keys with one stem take different types.
     */
    val MANOEUVRE = FactKey("operation.manoeuvre", OperationManoeuvre::class.java)
    /**
     * MANOEUVRE_TEAM carries an AgentId and uses the squad prefix, unlike the two operation keys
     * above.
     */
    val MANOEUVRE_TEAM = FactKey("squad.manoeuvre_team", AgentId::class.java)

    // --- travelling & rally -----------------------------------------------------------
    val RALLY = FactKey("squad.rally", Point3::class.java)
    val TRAVELLING = FactKey("squad.travelling", Boolean::class.javaObjectType)
    val RECONNOITRING = FactKey("squad.reconnoitring", Boolean::class.javaObjectType)

    // --- stations, seats & cover ------------------------------------------------------
    val STATIONS = FactKey("team.stations", StationPlan::class.java)
    /**
     * STATIONS uses the team prefix and SEATS the squad prefix, with StationPlan and SeatPlan as
     * their value types.
     */
    val SEATS = FactKey("squad.seats", SeatPlan::class.java)
    val COVER_STALLED = FactKey("team.cover_stalled", Boolean::class.javaObjectType)
    val SUPPORT_FIRING = FactKey("actor.support_firing", Boolean::class.javaObjectType)

    // --- the building fight ------------------------------------------------------------
    val ATTACK_PHASE = FactKey("operation.attack_phase", AttackPhase::class.java)
    /**
     * ROOF is an actor-prefixed Point3 key, distinct from the post-prefixed ROOF_FAILURE.
     */
    val ROOF = FactKey("actor.roof", Point3::class.java)

    // --- incoming fire -----------------------------------------------------------------
    val UNDER_FIRE = FactKey("actor.under_fire", Boolean::class.javaObjectType)
    val FIRE_SECTOR = FactKey("actor.fire_sector", FireSector::class.java)
    /**
     * COVER_FAILURE carries a CoverFailure object rather than a Boolean.
     */
    val COVER_FAILURE = FactKey("actor.cover_failure", CoverFailure::class.java)

    // --- dig / heal / fight ------------------------------------------------------------
    val SHELTERED = FactKey("actor.sheltered", Boolean::class.javaObjectType)
    /**
     * COVER_CYCLES and DIGS are the Integer keys of this group, and the rest are Boolean.
     */
    val COVER_CYCLES = FactKey("actor.cover_cycles", Int::class.javaObjectType)
    val DIG_POSSIBLE = FactKey("actor.dig_possible", Boolean::class.javaObjectType)
    val DIGS = FactKey("actor.digs", Int::class.javaObjectType)
    val HIT_IN_HOLE = FactKey("actor.hit_in_hole", Boolean::class.javaObjectType)
    val HEALED = FactKey("actor.healed", Boolean::class.javaObjectType)
    val IN_CONTACT = FactKey("actor.in_contact", Boolean::class.javaObjectType)
    val SIDEARM = FactKey("actor.sidearm", Boolean::class.javaObjectType)
    val KEEP_AWAY = FactKey("actor.keep_away", Boolean::class.javaObjectType)
    val IN_REACH = FactKey("actor.in_reach", Boolean::class.javaObjectType)
    val CLEAR_SHOT = FactKey("actor.clear_shot", Boolean::class.javaObjectType)

    // --- posture facts -----------------------------------------------------------------
    val HOLDING_ORDER = FactKey("actor.holding_order", Boolean::class.javaObjectType)
    /**
     * Every key in this group is a Boolean with the actor prefix.
     */
    val OUTSIDE_AREA = FactKey("actor.outside_area", Boolean::class.javaObjectType)
    val SLOT_LEG_BLOCKED = FactKey("actor.slot_leg_blocked", Boolean::class.javaObjectType)
    val MAY_ADVANCE = FactKey("actor.may_advance", Boolean::class.javaObjectType)
    val LANE_BLOCKED_ALLY = FactKey("actor.lane_blocked_ally", Boolean::class.javaObjectType)
    val LANE_BLOCKED_HULL = FactKey("actor.lane_blocked_hull", Boolean::class.javaObjectType)
    val OPENING_DUE = FactKey("actor.opening_due", Boolean::class.javaObjectType)
    val FOLIAGE_FIRE_DUE = FactKey("actor.foliage_fire_due", Boolean::class.javaObjectType)
    val RESUPPLYING = FactKey("actor.resupplying", Boolean::class.javaObjectType)

    // --- combat contact -----------------------------------------------------------------
    val ENGAGE_UNITS = FactKey("actor.engage_units", Int::class.javaObjectType)
}

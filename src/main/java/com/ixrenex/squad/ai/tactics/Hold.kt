package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.Consideration
import com.ixrenex.squad.ai.planning.ResponseCurve
import com.ixrenex.squad.ai.planning.UtilityScore

/**
 * The squad default: hold the sector. Scored as a product of the force
 * ratio and the time since contact, on a context of 0.9 while defending
 * in contact and 0.4 otherwise. Not allowed while retreating; a moving
 * intent is turned into fire.
 */
internal object Hold : SquadStrategy {

  private const val DEFENDING = 0.9
  private const val OTHERWISE = 0.4
  private const val STRONG_FLOOR = 0.7
  private const val STRONG = 2.5
  private const val EVEN = 1.0
  private const val STALE_FLOOR = 0.6
  private const val STALE_SECONDS = 40.0
  private const val FRESH_SECONDS = 10.0

  override val reason = "hold_sector"

  /**
   * While retreating, hold is excluded whatever its score.
   */
  override fun allowed(situation: CombatSituation) = !situation.retreating

  override fun score(situation: CombatSituation): UtilityScore {
    val a = situation.assessment
    // Contact on an offensive footing gets the lower 0.4 context, not 0.9.
    val context = if (!situation.offensive && situation.contact) DEFENDING else OTHERWISE
    return UtilityScore.product(
      context,
      listOf(
        Consideration("force", a.forceRatio, ResponseCurve.floored(STRONG_FLOOR, STRONG, EVEN)),
        Consideration(
          "since_contact",
          a.sinceContact,
          ResponseCurve.floored(STALE_FLOOR, STALE_SECONDS, FRESH_SECONDS),
        ),
      ),
      reason,
    )
  }

  /**
   * Holding means standing still: a MOVE intent becomes FIRE off its legs. Every other duty
   * passes through unchanged.
   */
  override fun shape(intent: PositionIntent, shaping: SquadShaping) =
    if (intent.duty == CombatDuty.MOVE) {
      intent.copy(duty = CombatDuty.FIRE, origin = intent.origin, legs = false)
    } else intent
}

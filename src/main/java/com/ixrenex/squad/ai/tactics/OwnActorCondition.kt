/*
 * Condition bound to one actor. It allows only when the fact view's owner equals that actor; any
 * other owner gets "foreign_actor_intent".
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.AgentId
import com.ixrenex.squad.ai.planning.Condition
import com.ixrenex.squad.ai.planning.FactView
import com.ixrenex.squad.ai.planning.Verdict

internal class OwnActorCondition(private val actor: AgentId) : Condition {
    override fun evaluate(facts: FactView): Verdict =
        if (facts.owner == actor) Verdict.Allowed else Verdict.Rejected("foreign_actor_intent")
}

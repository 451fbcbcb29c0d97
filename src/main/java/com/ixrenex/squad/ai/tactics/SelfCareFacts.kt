package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.planning.FactKey

/** Self-care facts: whether this bot is due to treat its own body. */
object SelfCareFacts {
    /**
     * SelfCare.method reads this key. An unset value counts as not due.
     */
    val DUE = FactKey("actor.self_treat_due", Boolean::class.javaObjectType)
}

/*
 * Builds eligibility checks over a FactView that answer Allowed, Rejected with a reason, or
 * Unknown naming the facts it lacked.
 */
package com.ixrenex.squad.ai.planning

fun interface Condition {
    fun evaluate(facts: FactView): Verdict

    companion object {
        val ALWAYS = Condition { Verdict.Allowed }

        fun all(vararg conditions: Condition) = Condition { facts ->
            val unknown = linkedSetOf<String>()
            var rejection: Verdict.Rejected? = null
            for (condition in conditions) {
                when (val verdict = condition.evaluate(facts)) {
                    Verdict.Allowed -> Unit
                    is Verdict.Rejected -> { rejection = verdict; break }
                    is Verdict.Unknown -> unknown += verdict.facts
                }
            }
            // The first rejection wins and stops the scan; otherwise any collected fact names,
            // kept in order without duplicates, make it Unknown; no conditions at all yields
            // Allowed.
            rejection ?: if (unknown.isEmpty()) Verdict.Allowed else Verdict.Unknown(unknown)
        }

        fun <T : Any> test(key: FactKey<T>, reason: String, predicate: (T) -> Boolean) = Condition { facts ->
            val value = facts.value(key)
                ?: return@Condition Verdict.Unknown(setOf(key.name))
            if (predicate(value)) Verdict.Allowed else Verdict.Rejected(reason)
        }
    }
}

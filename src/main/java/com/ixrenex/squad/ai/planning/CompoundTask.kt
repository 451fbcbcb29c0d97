/*
 * Resolves a compound task by checking each method's eligibility against the facts; Allowed
 * methods are decomposed and scored, and the others are kept with their verdict.
 */
package com.ixrenex.squad.ai.planning

class CompoundTask<P : Any>(
    key: TaskKey<P>,
    methods: List<Method<P>>
) : TaskDefinition<P>(key) {
    /**
     * The init checks require at least one method, unique ids, and ids that are non-blank and
     * contain no slash.
     */
    private val methods = methods.toList()
    init {
        require(methods.isNotEmpty() && methods.map { it.id }.distinct().size == methods.size)
        require(methods.all { it.id.isNotBlank() && !it.id.contains('/') })
    }

    override fun resolve(parameters: P, facts: FactView): TaskResolution {
        val eligible = mutableListOf<MethodChoice>()
        val excluded = mutableListOf<ExcludedDecision>()
        methods.forEach { method ->
            val verdict = method.eligible(parameters).evaluate(facts)
            if (verdict == Verdict.Allowed) eligible += MethodChoice(method.id, method.decompose(parameters, facts), method.score(parameters, facts), method.maintain(parameters))
            else excluded += ExcludedDecision(method.id, verdict)
        }
        // Highest score comes first, and ties go to the id that sorts first, so equal scores
        // always come out in the same order.
        return TaskResolution.Methods(eligible.sortedWith(compareByDescending<MethodChoice> { it.score.value }.thenBy { it.id }), excluded)
    }
}

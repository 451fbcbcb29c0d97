package com.ixrenex.squad.ai.planning

/** Wraps an ordinary domain action as an indivisible task. */
class PrimitiveTask<P : Any>(
    key: TaskKey<P>,
    private val describe: (P) -> PrimitiveSpec,
) : TaskDefinition<P>(key) {
    /**
     * The spec depends only on parameters; facts are ignored, and describe runs on every resolve.
     */
    override fun resolve(parameters: P, facts: FactView): TaskResolution.Primitive = TaskResolution.Primitive(describe(parameters))
}

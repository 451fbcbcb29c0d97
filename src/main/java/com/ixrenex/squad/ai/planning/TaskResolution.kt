/*
 * A task resolves either to one primitive spec or to method choices plus excluded decisions.
 */
package com.ixrenex.squad.ai.planning

public sealed interface TaskResolution {
    public data class Primitive (
        public val spec: PrimitiveSpec
    ) : TaskResolution

    public data class Methods (
        public val choices: List<MethodChoice>,
        public val excluded: List<ExcludedDecision>
    ) : TaskResolution
}

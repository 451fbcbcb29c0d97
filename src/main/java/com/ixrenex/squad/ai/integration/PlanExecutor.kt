package com.ixrenex.squad.ai.integration

/**
 * What a cause actually does. The priority brain picks the cause; an executor
 * steers the body for it.
 */
internal sealed interface PlanExecutor

package com.ixrenex.squad.ai.planning

interface ActionExecution {
    fun start(now: Long): ActionUpdate
    fun tick(now: Long): ActionUpdate
    fun suspend(now: Long, reason: String)
    fun resume(now: Long)
    fun cancel(now: Long, reason: String)
    /**
     * The default does nothing, so executions that hold nothing need not override it.
     */
    fun dispose(now: Long, reason: String) = Unit

    /** Reopens this execution without rebuilding it; returns false when unsupported. */
    fun reopen(now: Long): Boolean = false

    /** Applies a changed spec to this execution without rebuilding it; returns false when unsupported. */
    fun revise(spec: ActionSpec<*>, now: Long): Boolean = false
}

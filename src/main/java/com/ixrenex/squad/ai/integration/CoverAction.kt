/*
 * Base for cover actions that ties an activity claim to the plan lifecycle: resume takes COVER,
 * and every other exit drops all claims. Suspend and cancel release as paused, while dispose
 * releases as not paused.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity

internal abstract class CoverAction(protected val npc: NpcEntity) : ActionExecution, PlanExecutor {
    protected val claim = Claim(npc, this)
    protected val finish = Finish()

    /**
     * When finish reports an update, all claims are dropped before the update is returned.
     */
    protected fun finished(): ActionUpdate? =
        finish.ready()?.also { claim.dropAll() }

    override fun suspend(now: Long, reason: String) {
        claim.dropAll()
        release(paused = true)
    }

    override fun resume(now: Long) {
        claim.take(NpcActivity.COVER)
    }

    override fun cancel(now: Long, reason: String) = suspend(now, reason)

    override fun dispose(now: Long, reason: String) {
        claim.dropAll()
        release(paused = false)
    }

    /**
     * Does nothing here; subclasses override it to free their own state.
     */
    protected open fun release(paused: Boolean) = Unit
}

/*
 * Passes the call-off to the world's carryOut on start and on every tick and returns that update
 * unchanged; suspend, resume and cancel do nothing here.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.planning.ActionExecution
import com.ixrenex.squad.ai.planning.ActionUpdate
import com.ixrenex.squad.ai.tactics.CallOff

class CallOffExecution(
    private val world: NativeTactics.World,
    private val callOff: CallOff,
) : ActionExecution {
    override fun start(now: Long) = world.carryOut(callOff, now)
    override fun tick(now: Long) = world.carryOut(callOff, now)
    override fun suspend(now: Long, reason: String) = Unit
    override fun resume(now: Long) = Unit
    override fun cancel(now: Long, reason: String) = Unit
}

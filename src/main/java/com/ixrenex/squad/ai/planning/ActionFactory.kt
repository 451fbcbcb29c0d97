/*
 * Builds the execution for a ticket and spec; ActionRegistry implements it by key lookup.
 */
package com.ixrenex.squad.ai.planning

fun interface ActionFactory {
    fun create(ticket: ExecutionTicket, spec: ActionSpec<*>): ActionExecution
}

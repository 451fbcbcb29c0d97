/*
 * Carries one execution report as an event.
 */
package com.ixrenex.squad.ai.planning

data class RuntimeEvent(val report: ExecutionReport)

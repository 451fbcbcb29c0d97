package com.ixrenex.squad.ai.planning

/** Normalized terminal or control state reported by an executor. */
enum class ExecutionStatus { PENDING, RUNNING, SUSPENDED, COMPLETED, FAILED, CANCELLED }

package com.ixrenex.squad.ai.coordination

/** Authoritative lifecycle of a shared operation. */
enum class OperationStatus { ACTIVE, COMPLETED, CANCELLED }

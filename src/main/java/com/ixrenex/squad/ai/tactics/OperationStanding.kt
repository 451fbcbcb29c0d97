package com.ixrenex.squad.ai.tactics

/** What the whole force is doing: holding steady, reviewing the operation, or withdrawing. */
enum class OperationStanding { STEADY, REVIEW, WITHDRAW }

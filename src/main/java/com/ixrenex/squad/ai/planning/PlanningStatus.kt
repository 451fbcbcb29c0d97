/*
 * States of PlanningAgent; IDLE holds before any command and after cancel.
 */
package com.ixrenex.squad.ai.planning

enum class PlanningStatus { IDLE, PLANNING, EXECUTING, WAITING_FOR_FACTS, BLOCKED, COMPLETED }

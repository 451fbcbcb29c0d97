/*
 * Lifecycle states used by both assignment views and child reports.
 */
package com.ixrenex.squad.ai.coordination

enum class AssignmentStatus {
    OFFERED,
    ACTIVE,
    WAITING,
    SUCCEEDED,
    FAILED,
    REVOKED,
}

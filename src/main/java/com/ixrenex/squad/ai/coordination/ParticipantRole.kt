/*
 * Two roles split an operation's members into ground and support views.
 */
package com.ixrenex.squad.ai.coordination

enum class ParticipantRole { GROUND, SUPPORT }

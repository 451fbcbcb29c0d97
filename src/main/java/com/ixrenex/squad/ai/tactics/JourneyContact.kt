package com.ixrenex.squad.ai.tactics

/** What the actor encountered on the way to its goal: enemies and mobs. */
data class JourneyContact(val enemy: Boolean, val mob: Boolean) {
  companion object {
    /**
     * The value when the journey met neither enemies nor mobs.
     */
    val NONE = JourneyContact(enemy = false, mob = false)
  }
}

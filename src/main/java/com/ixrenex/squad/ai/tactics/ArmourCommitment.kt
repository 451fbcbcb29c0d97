/*
 * Ties one armour contact to an integer base cycle.
 */
package com.ixrenex.squad.ai.tactics

data class ArmourCommitment(
    val contact: ArmourContact,
    val baseCycle: Int,
)

package com.ixrenex.squad.ai.tactics

/** A duty choice and the id of the rule that made it. */
data class RuledDuty(val rule: String, val choice: DutyChoice)

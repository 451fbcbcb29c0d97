/*
 * Orders tactical members lexicographically by the string form of their id.
 */
package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.combat.tactics.TacticalMember

private class MemberIdOrder : Comparator<TacticalMember> {
    override fun compare(a: TacticalMember, b: TacticalMember): Int =
        compareValues(a.id.toString(), b.id.toString())
}

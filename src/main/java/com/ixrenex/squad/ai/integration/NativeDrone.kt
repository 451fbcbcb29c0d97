package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.StrikePoint

/** Converts a strike target into a tactical strike point. */
internal fun strikePoint(target: StrikeTarget): StrikePoint = StrikePoint(target.entityId, Point3(target.pos.x, target.pos.y, target.pos.z))

package com.ixrenex.squad.ai.integration

import com.ixrenex.squad.ai.coordination.Point3
import com.ixrenex.squad.ai.tactics.StrikePoint

/** Converts a strike target into a tactical strike point. */
private fun StrikeTarget.strikePoint(): StrikePoint = StrikePoint(entityId, Point3(pos.x, pos.y, pos.z))

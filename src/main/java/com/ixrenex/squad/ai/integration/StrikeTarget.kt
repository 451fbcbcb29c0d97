package com.ixrenex.squad.ai.integration

import net.minecraft.world.phys.Vec3
import java.util.UUID

/**
 * Where a drone strike lands: the position to hit, plus the id of the targeted entity if there is one.
 */
class StrikeTarget(val entityId: UUID?, val pos: Vec3)

/*
 * Pairs an anchor position with the post position held for it.
 */
package com.ixrenex.squad.ai.integration

import net.minecraft.world.phys.Vec3

data class HeldPost(val anchor: Vec3, val post: Vec3)

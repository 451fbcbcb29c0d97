/*
 * Plain data pair of two Point3 positions, compared and copied by value.
 */
package com.ixrenex.squad.ai.tactics

import com.ixrenex.squad.ai.coordination.Point3

data class ClosingPost(val post: Point3, val enemy: Point3)

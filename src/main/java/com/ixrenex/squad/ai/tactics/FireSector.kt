package com.ixrenex.squad.ai.tactics

/** Coarse grid sector of a world position. */
data class FireSector(val x: Int, val z: Int) {
    companion object {
        const val GRID = 8
        /**
         * Truncates toward zero before flooring, so -0.5 gives sector 0; -9.0 gives -2.
         */
        fun of(x: Double, z: Double): FireSector =
            FireSector(Math.floorDiv(x.toInt(), GRID), Math.floorDiv(z.toInt(), GRID))
    }
}

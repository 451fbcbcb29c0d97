package com.ixrenex.squad.ai.tactics

/**
 * Sector budgets as a shortest path: each row of [walk] gives the cost of
 * assigning that entry to each sector, and [room] bounds how many entries
 * each sector may take. The cheapest walk down the budget lattice is found
 * by dynamic programming from the last row back to the first.
 */
internal class SectorFill(
    private val room: List<Int>,
    private val walk: List<List<Double>>,
) {
    // cheapest completion of every budget prefix
    private val least: Array<Array<DoubleArray>> =
        Array(walk.size + 1) { Array(room[0] + 1) { DoubleArray(room[1] + 1) { Double.MAX_VALUE } } }

    /**
     * Base case: once every row is placed, nothing remains to pay, whatever the counts.
     */
    init {
        for (a in 0..room[0]) for (b in 0..room[1]) least[walk.size][a][b] = 0.0
        for (index in walk.size - 1 downTo 0) {
            // After index rows, a entries are in sector 0 and b in sector 1, so a ≤ index and b ≤
            // index - a. Other states stay unreachable.
            for (a in 0..minOf(index, room[0])) for (b in 0..minOf(index - a, room[1])) {
                least[index][a][b] = walk[index].indices.minOf { next(index, a, b, it) }
            }
        }
    }

    private fun next(index: Int, a: Int, b: Int, sector: Int): Double {
        val na = if (sector == 0) a + 1 else a
        val nb = if (sector == 1) b + 1 else b
        // Every sector other than 0 or 1 counts toward the third budget, index + 1 - na - nb. With
        // room [1,1,1], a fourth row never fits.
        if (!fits(na, nb, index + 1 - na - nb)) return Double.MAX_VALUE
        val rest = least[index + 1][na][nb]
        // Unreachable completions stay at MAX_VALUE rather than gaining a cost.
        return if (rest == Double.MAX_VALUE) rest else walk[index][sector] + rest
    }

    private fun fits(a: Int, b: Int, f: Int): Boolean = a <= room[0] && b <= room[1] && f in 0..room[2]

    /** The deterministic walk of the cheapest completion: first cost-tied
     *  sector in index order, so every run over the same input yields the
     *  same picks. */
    fun choose(): List<Int> {
        var a = 0
        var b = 0
        return walk.indices.map { index ->
            val sector = walk[index].indices
                .first { next(index, a, b, it) == least[index][a][b] }
            if (sector == 0) a++
            if (sector == 1) b++
            sector
        }
    }
}

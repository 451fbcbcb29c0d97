/*
 * Tests DecisionTrace, a global recorder that keeps squad decisions and per-man entries only while
 * enabled, drops repeats among a squad's latest decisions, caps each buffer, and writes a report
 * file through tick no more often than every DUMP_TICKS. Because the recorder is shared, reset
 * disables and clears it after each test.
 */
package com.ixrenex.squad.ai.diagnostics

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class DecisionTraceTest {
    private val squad = UUID(1, 1)

    @AfterEach
    fun reset() {
        DecisionTrace.enabled = false
        DecisionTrace.clearAll()
    }

    private fun decide(tick: Long, event: String, detail: String) = DecisionTrace.group(squad, tick, "leader", event, detail)

    @Test
    fun `recorded squad decisions are written to the report, at most once per DUMP_TICKS`(@TempDir dir: Path) {
        val file = dir.resolve("logs").resolve(DecisionTrace.FILE)
        // A lambda, so each dump reads the decisions current at that tick.
        val sections = { listOf(DecisionTrace.Section("Alpha", listOf("order ATTACK"), listOf("m1 FIRE"), DecisionTrace.decisionsOf(squad))) }
        DecisionTrace.enabled = true
        decide(5, "strategy", "hold")

        DecisionTrace.tick(1000, file, sections)
        val first = Files.readString(file)
        assertTrue(first.contains("== Alpha\n  order ATTACK\n  - m1 FIRE\n  decisions:\n    5 leader strategy hold\n"), first)

        decide(6, "strategy", "withdraw")
        // At 1199 the file stays as written at 1000; at 1200 it is rewritten with the new
        // decision, so the interval here is 200 ticks.
        DecisionTrace.tick(1199, file, sections)
        assertEquals(first, Files.readString(file))
        DecisionTrace.tick(1200, file, sections)
        assertTrue(Files.readString(file).contains("    6 leader strategy withdraw\n"))
    }

    @Test
    fun `repeats among a squad's latest decisions are dropped and each buffer keeps only the newest`() {
        decide(0, "strategy", "hold")
        assertTrue(DecisionTrace.decisionsOf(squad).isEmpty(), "nothing is recorded while disabled")
        DecisionTrace.enabled = true

        decide(1, "strategy", "hold")
        decide(2, "strategy", "hold")
        for (tick in 3L..10L) decide(tick, "step", "$tick")
        decide(11, "strategy", "hold")
        repeat(DecisionTrace.LAST_PER_MAN + 2) { DecisionTrace.man(UUID(2, 2), it.toLong(), "duty", "fire") }

        // Tick 2 repeats tick 1 and is dropped; tick 11 repeats it too but is kept because eight
        // step entries came between.
        assertEquals(listOf(1L) + (3L..11L), DecisionTrace.decisionsOf(squad).map { it.tick })
        // Identical man entries are all kept; the buffer of LAST_PER_MAN + 2 entries loses only
        // the two oldest, ticks 0 and 1.
        assertEquals((2L..6L).toList(), DecisionTrace.decisionsOf(UUID(2, 2)).map { it.tick })
    }
}

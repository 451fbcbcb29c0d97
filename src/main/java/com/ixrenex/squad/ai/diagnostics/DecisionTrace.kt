package com.ixrenex.squad.ai.diagnostics

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Keeps the recent decisions of every squad and every man in small ring
 * buffers and, while enabled, writes them out now and then as a plain text
 * report.
 */
object DecisionTrace {
    /** Decisions kept per squad. */
    const val LAST_DECISIONS = 50

    /** Decisions kept per man. */
    const val LAST_PER_MAN = 5

    /** Fewest ticks between two writes of the report. */
    const val DUMP_TICKS = 200

    /** How many of a squad's latest entries are checked for an identical repeat. */
    private const val REPEAT_WINDOW = 8

    /** File name of the report. */
    const val FILE = "ixrenex-decisions.txt"

    private const val BYTES_PER_KB = 1_024
    private const val SHORT_ID = 8

    /** Whether decisions are recorded at all; volatile so the check when disabled stays cheap. */
    @Volatile
    internal var enabled = false

    /** Recent decisions, one buffer per squad and one per man. */
    private val groups = HashMap<UUID, ArrayDeque<Decision>>()
    private val men = HashMap<UUID, ArrayDeque<Decision>>()

    private var dirty = false
    private var lastDump: Long? = null

    /** The first failed write says it; watching a full disk say it twice spams the log. */
    private var failedOnce = false

    val on: Boolean get() = enabled

    /** The first eight characters of an id, enough to tell men apart in the report. */
    fun short_(id: UUID): String = id.toString().take(SHORT_ID)

    /** Records a squad decision, unless the same one is among the squad's latest entries. */
    fun group(group: UUID, tick: Long, actor: String, event: String, detail: String) {
        if (!enabled) return
        val ring = groups.getOrPut(group) { ArrayDeque() }

        // Only the last REPEAT_WINDOW entries are compared and the tick is ignored, so the same
        // decision on a later tick is dropped, but an older identical one is recorded again.
        if (ring.takeLast(REPEAT_WINDOW).any { it.actor == actor && it.event == event && it.detail == detail }) {
            return
        }
        add(ring, Decision(tick, actor, event, detail), LAST_DECISIONS)
    }

    /** Records a decision of one man, tagged with his short id. */
    fun man(npc: UUID, tick: Long, event: String, detail: String) {
        if (!enabled) return
        add(men.getOrPut(npc) { ArrayDeque() }, Decision(tick, short_(npc), event, detail), LAST_PER_MAN)
    }

    private fun add(ring: ArrayDeque<Decision>, decision: Decision, depth: Int) {
        ring.addLast(decision)
        // Drops the oldest entries until depth remain; the 51st squad decision pushes out the
        // first.
        while (ring.size > depth) ring.removeFirst()
        dirty = true
    }

    /** A copy of the decisions kept for a squad or, failing that, for a man; empty if neither. */
    fun decisionsOf(id: UUID): List<Decision> = (groups[id] ?: men[id] ?: emptyList()).toList()

    /** Drops the buffers of every squad and man not in `live`. */
    fun retain(live: Set<UUID>) {
        // Removing from the key view also removes the buffers from the maps.
        groups.keys.retainAll(live)
        men.keys.retainAll(live)
    }

    /** Forgets every recorded decision and the state of the writes. */
    fun clearAll() {
        groups.clear()
        men.clear()
        dirty = false
        lastDump = null
        failedOnce = false
    }

    /**
     * One server tick. Writes the report when something was recorded and at
     * least DUMP_TICKS have passed since the last write.
     */
    fun tick(serverTick: Long, file: Path, sections: () -> List<Section>) {
        if (!enabled || !dirty) return

        val last = lastDump
        // The first write happens at once; after a write at tick 1000, tick 1150 is skipped (150 <
        // 200) and tick 1200 writes.
        if (last != null && serverTick - last < DUMP_TICKS) return

        // Both are set before writing, so a failed write is not retried each tick; it waits for a
        // new decision and DUMP_TICKS.
        lastDump = serverTick
        dirty = false
        // Sections are built only when a write is due.
        dump(file, serverTick, sections())
    }

    /**
     * Renders and writes the report at once, through a temporary file that
     * then replaces it. Only the first failed write is logged.
     */
    fun dump(file: Path, serverTick: Long, sections: List<Section>) {
        val started = System.nanoTime()
        val text = render(serverTick, sections)
        try {
            Files.createDirectories(file.parent)
            // The report is written to a sibling file and then moved over the old one, so a reader
            // never sees a half-written report.
            val temporary = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(temporary, text)
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
        } catch (exception: IOException) {
            if (!failedOnce) {
                ModIdentity.LOGGER.warn("Could not write the decision trace to {}: {}", file, exception.message)
            }
            // This stays set until clearAll, so later failures stay silent.
            failedOnce = true
            return
        }

        DebugFlags.log(
            LogGroup.PERF,
            "decision trace: {} squads, {} KB in {} ms",
            sections.size,
            text.length / BYTES_PER_KB,
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started),
        )
    }

    /**
     * Builds the whole report as one string with a header, a legend and a block per section.
     */
    fun render(serverTick: Long, sections: List<Section>): String {
        val text = StringBuilder()
        text.appendLine("# ixrenex decision trace, server tick $serverTick, written ${LocalTime.now().withNano(0)}")
        // Legend for the lines below.
        text.appendLine(
            "# per squad: order, operation, strategy; a line per man: duty <- rule, post, " +
                "action or why he waits, what else holds him; then the last decisions, oldest first",
        )

        for (section in sections) {
            text.appendLine()
            text.appendLine("== ${section.title}")

            for (line in section.header) text.appendLine("  $line")
            for (member in section.members) text.appendLine("  - $member")

            // The heading is written only for squads with recorded decisions.
            if (section.decisions.isNotEmpty()) text.appendLine("  decisions:")
            for (decision in section.decisions) text.appendLine("    $decision")
        }
        return text.toString()
    }

    /** One recorded decision. */
    data class Decision(
        val tick: Long,
        val actor: String,
        val event: String,
        val detail: String,
    ) {
        override fun toString() = "$tick $actor $event $detail"
    }

    /** One squad's block in the report. */
    data class Section(
        val title: String,
        /** Lines shown right under the title. */
        val header: List<String>,
        val members: List<String>,
        val decisions: List<Decision>,
    )
}

/*
 * Shows one squad from an NBT snapshot sent by the server, and sends the player's choices back as
 * squad commands. `update` swaps in a fresh snapshot. It keeps `scroll` and the merge destination
 * valid, and rebuilds the widgets only when the merge candidates change. `init` sizes the panel
 * from the screen height and places two rows of buttons under the member table. `render` reads
 * everything from the current snapshot each frame. While the screen is open, `tick` asks the
 * server for a refresh every 40 ticks, and closing through `onClose` sends command 12.
 */
package com.ixrenex.squad.client.screen

import com.ixrenex.squad.client.ScrollScreen
import com.ixrenex.squad.network.SquadCmdPayload
import com.ixrenex.squad.network.sendToServer
import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import kotlin.math.max

class SquadDetailsScreen(
    private var snapshot: CompoundTag,
) : ScrollScreen(Component.literal("Squad")) {
    private var refreshTicks = 0
    private var scroll = 0
    private var left = 0
    private var top = 0
    private var panelWidth = 0
    private var tableTop = 0
    private var visibleMembers = 0
    private var orderButton: Button? = null
    val squadId: String
        get() = snapshot.getString("Id")
    /**
     * Rebuilt from the snapshot on every access: loaded members come first, and within each group
     * higher Experience comes first. So loaded 5 XP, unloaded 50 XP and loaded 9 XP sort as 9, 5,
     * 50.
     */
    private val members
        get() =
            snapshot
                .getList("Members", 10)
                .map { it as CompoundTag }
                .sortedWith(compareByDescending<CompoundTag> { it.getBoolean("Loaded") }.thenByDescending { it.getDouble("Experience") })
    private val candidates
        get() = snapshot.getList("MergeCandidates", 10).map { it as CompoundTag }
    /**
     * Starts on the first candidate's Id, or null when the snapshot lists no merge candidates.
     */
    private var destination =
        candidates
            .firstOrNull()
            ?.getString("Id")

    private fun send(
        action: Int,
        value: Int = 0,
        text: String = "",
    ) = sendToServer(SquadCmdPayload(action, squadId, value, text))

    private val order
        get() = SquadOrder.byOrdinal(snapshot.getInt("Order"))

    private fun orderLabel() = Component.literal("Order: ${order.name}")

    private fun chosen() = candidates.firstOrNull { it.getString("Id") == destination }

    private fun destinationLabel(): Component {
        val squad = chosen()
        return Component.literal(
            squad?.let { "Into: ${it.getString("Name")} (${it.getInt("Members")})" }
                ?: "No merge destination",
        )
    }

    /**
     * The old candidate list is read before `snapshot` is replaced, because `candidates` always
     * reads from the current snapshot.
     */
    fun update(data: CompoundTag) {
        val old = candidates
        snapshot = data
        // Keeps at least one full page in view. With 10 members and 6 visible rows, `scroll` is
        // held to 0..4.
        scroll = scroll.coerceIn(0, max(0, members.size - visibleMembers))
        // A destination that has dropped out of the new candidate list falls back to the first
        // candidate, or to null.
        if (candidates.none { it.getString("Id") == destination }) destination = candidates.firstOrNull()?.getString("Id")
        // Changed candidates require new picker and merge buttons, because their active state and
        // tooltips are fixed when built. Otherwise only the order label is refreshed.
        if (old != candidates) rebuildWidgets() else orderButton?.message = orderLabel()
    }

    override fun init() {
        panelWidth = minOf(600, width - 24)
        left = (width - panelWidth) / 2
        // Cap the table to the rows that fit on screen; the rest is reached by scrolling.
        visibleMembers = minOf(members.size, ((height - 196) / ROW_HEIGHT).coerceAtLeast(1))
        scroll = scroll.coerceIn(0, max(0, members.size - visibleMembers))
        // Centres the table plus 132 pixels of header and buttons. At height 400 with 12 members,
        // visibleMembers = 12, top = (400 - 324) / 2 = 38 and tableTop = 104.
        top = (height - (132 + visibleMembers * ROW_HEIGHT)) / 2
        tableTop = top + 66
        var y = tableTop + visibleMembers * ROW_HEIGHT + 10
        // Three equal buttons with 4-pixel gaps. A 600-wide panel gives 197 pixels each.
        val actionWidth = (panelWidth - 8) / 3
        orderButton =
            addRenderableWidget(
                Button
                    .builder(orderLabel()) {
                        // Steps to the next order allowed by the squad's Tank, Mortar, Gunship and
                        // Transport flags.
                        val next =
                            order.next(
                                SquadOrder.availableFor(
                                    snapshot.getBoolean("Tank"),
                                    snapshot.getBoolean("Mortar"),
                                    snapshot.getBoolean("Gunship"),
                                    snapshot.getBoolean("Transport"),
                                ),
                            )
                        // Writes the order into the local snapshot so the label and header show it
                        // before the server's next snapshot arrives.
                        snapshot.putInt("Order", next.ordinal)
                        it.message = orderLabel()
                        send(2, next.ordinal)
                    }.bounds(left, y, actionWidth, 20)
                    .build(),
            )
        addRenderableWidget(
            Button
                .builder(Component.literal("Objective")) {
                    send(4)
                    // Calls the parent's `onClose` directly, which skips this class's override and
                    // so does not send command 12.
                    super.onClose()
                }.bounds(left + actionWidth + 4, y, actionWidth, 20)
                .build(),
        )
        addRenderableWidget(
            Button
                .builder(Component.literal("Focus")) {
                    send(6)
                    super.onClose()
                }.bounds(left + (actionWidth + 4) * 2, y, actionWidth, 20)
                .build(),
        )
        y += 24
        val pickerWidth = panelWidth / 2
        val pickerButton =
            addRenderableWidget(
                Button
                    .builder(destinationLabel()) {
                        // If the destination is not found, the index is -1, so the next pick is
                        // element 0. Otherwise the pick wraps around: with 3 candidates, index 2
                        // goes to 0.
                        val index = candidates.indexOfFirst { it.getString("Id") == destination }
                        destination = candidates[(index + 1).mod(candidates.size)].getString("Id")
                        it.message = destinationLabel()
                    }.bounds(left, y, pickerWidth, 20)
                    .tooltip(Tooltip.create(Component.literal(snapshot.getString("MergeNote"))))
                    .build(),
            )
        // With no candidates the button stays inactive, so the modulo above never divides by zero.
        pickerButton.active = candidates.isNotEmpty()
        val mergeButton =
            addRenderableWidget(
                Button
                    .builder(Component.literal("Merge")) { confirmMerge() }
                    .bounds(left + pickerWidth + 4, y, (panelWidth - pickerWidth - 8) / 2, 20)
                    .tooltip(Tooltip.create(Component.literal(snapshot.getString("MergeNote"))))
                    .build(),
            )
        mergeButton.active = candidates.isNotEmpty()
        // The Back button takes the second half of the space to the right of the picker, beside
        // Merge.
        addRenderableWidget(
            Button
                .builder(Component.literal("Back")) { onClose() }
                .bounds(left + pickerWidth + 8 + (panelWidth - pickerWidth - 8) / 2, y, (panelWidth - pickerWidth - 8) / 2, 20)
                .build(),
        )
    }

    private fun confirmMerge() {
        // The target's Id is captured now, so a refreshed snapshot cannot change which squad the
        // confirmed merge names.
        val target = chosen() ?: return
        val targetId =
            target.getString("Id")
        minecraft?.setScreen(
            ConfirmScreen(
                { accepted ->
                    minecraft?.setScreen(this)
                    if (accepted) send(11, text = targetId)
                },
                Component.literal("Merge ${snapshot.getString("Name")} into ${target.getString("Name")}?"),
                Component.literal("Soldiers keep their names, rank, experience and kit. ${target.getString("Name")} keeps its ${target.getString("Order")} order and objective."),
            ),
        )
    }

    override fun tick() {
        super.tick()
        // Every 40 ticks the counter resets and command 10 is sent with value 1.
        refreshTicks++
        if (refreshTicks >= 40) {
            refreshTicks = 0
            send(10, 1)
        }
    }

    override fun onClose() {
        // Unlike `send`, this passes an empty squad id.
        sendToServer(SquadCmdPayload(12, "", 0, ""))
        super.onClose()
    }

    /**
     * Always reports the scroll as handled. A positive wheel amount moves toward the top: at
     * scroll 3 an amount of 1 gives 2, clamped to the same range as in `update`.
     */
    override fun onScroll(
        mouseX: Double,
        mouseY: Double,
        amount: Double,
    ): Boolean? = true.also {
        scroll = (scroll - amount.toInt()).coerceIn(0, max(0, members.size - visibleMembers))
    }

    override fun render(
        g: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float,
    ) {
        super.render(g, mouseX, mouseY, partialTick)
        g.drawCenteredString(
            font,
            Component.literal("${snapshot.getString("Name")} — ${snapshot.getString("Faction")} (${members.size})"),
            width / 2,
            top - 16,
            0xFFFFFF,
        )
        // Shows Tactic and Phase only when the snapshot has a Tactic key.
        val tactical =
            if (snapshot.contains("Tactic")) {
                "${snapshot.getString("Tactic")} / ${snapshot.getString("Phase")}"
            } else {
                "Following order"
            }
        line(g, "${order.name}: $tactical", top, 0xFFFFFF)
        val home = if (snapshot.contains("Barracks")) " / Barracks assigned" else ""
        line(g, "Objective: ${snapshot.getString("Objective").ifEmpty { "not set" }}$home", top + 13, 0xBBBBBB)
        // Only loaded members count here, because unloaded rows carry no usable soldier data.
        val loadedMembers = members.filter { it.getBoolean("Loaded") }
        val experience = loadedMembers.sumOf { it.getDouble("Experience") }
        line(g, "Experience: ${experience.toInt()} / ${loadedMembers.size} loaded soldiers", top + 26, 0x99DDFF)
        val columns = listOf("Name", "Role", "Rank", "XP / next", "HP", "Ammo")
        columns.forEachIndexed { index, name -> g.drawString(font, name, column(index), top + 50, 0xAAAAAA) }
        members.drop(scroll).take(visibleMembers).forEachIndexed { row, member ->
            val y = tableTop + row * ROW_HEIGHT
            // An unloaded member shows the first 8 characters of its UUID in grey, and its columns
            // and tooltip are skipped.
            if (!member.getBoolean("Loaded")) {
                val unavailable =
                    "${member.getUUID("Id").toString().take(8)} — " +
                        "unloaded; soldier data unavailable"
                line(g, unavailable, y, 0x777777)
                return@forEachIndexed
            }
            // A missing Next value is shown as "max".
            fun next() = if (member.contains("Next")) member.getDouble("Next").toInt().toString() else "max"
            val values =
                listOf(
                    member.getString("Name"),
                    member.getString("Role"),
                    member.getString("Rank"),
                    "${member.getDouble(
                        "Experience",
                    ).toInt()}/${next()}",
                    "${member.getFloat(
                        "Health",
                    ).toInt()}/${member.getFloat("MaxHealth").toInt()}",
                    "${member.getInt("PrimaryAmmo")}/${member.getInt("PistolAmmo")}",
                )
            // Each cell is cut to the gap before the next column, minus 4 pixels of padding. The
            // last column runs to the panel's right edge, so `column` is never called with index
            // 6.
            values.forEachIndexed { index, value ->
                val nextColumn =
                    if (index == columns.lastIndex) {
                        left + panelWidth
                    } else {
                        column(index + 1)
                    }
                g.drawString(
                    font,
                    font.plainSubstrByWidth(value, nextColumn - column(index) - 4),
                    column(index),
                    y,
                    if (member.getFloat("Health") < member.getFloat("MaxHealth") / 2) {
                        0xFFAA88
                    } else {
                        0xFFFFFF
                    },
                )
            }
            // The tooltip appears when the mouse is over any part of this row within the panel's
            // width.
            if (mouseX >= left &&
                mouseX < left + panelWidth &&
                mouseY >= y &&
                mouseY < y + ROW_HEIGHT
            ) {
                g.renderComponentTooltip(
                    font,
                    listOf(
                        Component.literal("${member.getString("Name")} — ${member.getString("Role")} / ${member.getString("Rank")}"),
                        Component.literal(
                            "XP: ${member.getDouble(
                                "Experience",
                            ).toInt()} / ${next()}; health: ${member.getFloat("Health")} / ${member.getFloat(
                                "MaxHealth",
                            )}",
                        ),
                        Component.literal("Primary ammunition: ${member.getInt("PrimaryAmmo")}; pistol: ${member.getInt("PistolAmmo")}"),
                    ),
                    mouseX,
                    mouseY,
                )
            }
        }
        // Shows the visible range only when rows overflow. For example, scroll 4, 6 rows and 10
        // members shows "5-10 / 10".
        if (members.size > visibleMembers) {
            g.drawString(
                font,
                "${scroll + 1}-${minOf(scroll + visibleMembers, members.size)} / ${members.size}",
                left + panelWidth - 65,
                top + 26,
                0xAAAAAA,
            )
        }
    }

    /**
     * Column starts are fixed fractions of the panel width. At 600 wide they fall at left + 0,
     * 144, 258, 354, 456 and 522.
     */
    private fun column(index: Int) = left + (panelWidth * doubleArrayOf(0.0, 0.24, 0.43, 0.59, 0.76, 0.87)[index]).toInt()

    private fun line(
        g: GuiGraphics,
        text: String,
        y: Int,
        color: Int,
    ) = g.drawString(font, font.plainSubstrByWidth(text, panelWidth), left, y, color)

    /**
     * The game keeps running while this screen is open.
     */
    override fun isPauseScreen() = false

    private companion object {
        /**
         * Pixel height of one table row, used for layout, scroll paging and hover checks.
         */
        const val ROW_HEIGHT = 16
    }
}

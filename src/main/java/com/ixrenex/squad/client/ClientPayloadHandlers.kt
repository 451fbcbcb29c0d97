/*
 * Turns the data in server payloads into client screens and cached state. Most handlers build a
 * ChoiceScreen whose buttons send a payload back to the server. Each screen is therefore a round
 * trip: the server sends a compound, the player picks a button, and the matching command goes out.
 * faction, hud and map keep the last values the server sent and can only be set here. The barracks
 * screens use the barracks position as their key, so a later queue reply updates only the matching
 * open screen.
 */
package com.ixrenex.squad.client

import com.ixrenex.squad.client.screen.ChoiceScreen
import com.ixrenex.squad.client.screen.SquadDetailsScreen
import com.ixrenex.squad.item.SquadToolItem
import com.ixrenex.squad.network.ChooseFactionPayload
import com.ixrenex.squad.network.ConfigureBarracksPayload
import com.ixrenex.squad.network.ConfigureToolPayload
import com.ixrenex.squad.network.DiplomacyCmdPayload
import com.ixrenex.squad.network.HudOrderAllPayload
import com.ixrenex.squad.network.HudOrderPayload
import com.ixrenex.squad.network.RequestBarracksQueuePayload
import com.ixrenex.squad.network.RouteCmdPayload
import com.ixrenex.squad.network.SquadCmdPayload
import com.ixrenex.squad.network.SupplyCmdPayload
import com.ixrenex.squad.network.sendToServer
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag

/**
 * What the client does with each server-to-client payload: opens or refreshes the matching screen,
 * or keeps what the server told it (the player's faction, the HUD and the map feed).
 */
object ClientPayloadHandlers {
    /** The player's faction as the server last sent it; null for none. */
    var faction: SquadFaction? = null
        private set

    /** The last HUD snapshot of the player's squads. */
    var hud: CompoundTag = CompoundTag()
        private set

    /** The last map feed update. */
    var map: CompoundTag = CompoundTag()
        private set

    /**
     * Looked up on each use rather than stored.
     */
    private val mc get() = Minecraft.getInstance()

    /**
     * Reads the Squads list of compounds; a missing list gives no squads.
     */
    private fun squads(data: CompoundTag) = data.getList("Squads", Tag.TAG_COMPOUND.toInt()).map { it as CompoundTag }

    /** The player's squads; each opens its details screen. */
    fun openCommandScreen(data: CompoundTag) {
        // Each squad gets a text line and a button; the button sends the squad's id in a
        // SquadCmdPayload.
        val squads = squads(data)
        mc.setScreen(
            ChoiceScreen(
                "Squads",
                squads.map { "${it.getString("Name")}: ${SquadOrder.byOrdinal(it.getInt("Order")).name}, ${it.getInt("Members")} soldiers" },
                squads.map { squad -> squad.getString("Name") to { sendToServer(SquadCmdPayload(10, squad.getString("Id"), 0, "")) } },
            ),
        )
    }

    /** Refreshes the details screen of this squad when it is open, or opens it. */
    fun squadDetails(data: CompoundTag) {
        val open = mc.screen as? SquadDetailsScreen
        // An open details screen for the same squad is updated in place and stays on screen; any
        // other screen is replaced by a new details screen.
        if (open != null && open.squadId == data.getString("Id")) open.update(data) else mc.setScreen(SquadDetailsScreen(data))
    }

    /**
     * Keeps the HUD snapshot and shows it: each squad's button moves it to its next order of those
     * it may be given, and the orders some squad may be given go to all that may.
     */
    fun openHud(data: CompoundTag) {
        // Stored before the screen is built, so hud keeps the snapshot even after the screen
        // closes.
        hud = data
        val squads = squads(data)
        // Which orders a squad may be given depends on its Tank, Mortar, Gunship and Transport
        // flags.
        fun orders(squad: CompoundTag) =
            SquadOrder.availableFor(squad.getBoolean("Tank"), squad.getBoolean("Mortar"), squad.getBoolean("Gunship"), squad.getBoolean("Transport"))
        // Each squad's button sends the next order after its current one among those it may be
        // given. The All buttons list each order that at least one squad may be given, in
        // SquadOrder order.
        mc.setScreen(
            ChoiceScreen(
                "HUD",
                squads.map { "${it.getString("Name")}: ${SquadOrder.byOrdinal(it.getInt("Order")).name}" },
                squads.map { squad ->
                    val next = SquadOrder.byOrdinal(squad.getInt("Order")).next(orders(squad))
                    "${squad.getString("Name")} → ${next.name}" to { sendToServer(HudOrderPayload(squad.getString("Id"), next.ordinal)) }
                } + SquadOrder.entries.filter { order -> squads.any { order in orders(it) } }
                    .map { order -> "All → ${order.name}" to { sendToServer(HudOrderAllPayload(order.ordinal)) } },
            ),
        )
    }

    fun openFactionPick() {
        // Each button sends the faction's ordinal and closes the screen; the screen has no text
        // lines.
        mc.setScreen(
            ChoiceScreen(
                "Choose your faction",
                emptyList(),
                SquadFaction.entries.map { f -> f.name to { sendToServer(ChooseFactionPayload(f.ordinal)); mc.setScreen(null) } },
            ),
        )
    }

    fun playerFaction(faction: Int) {
        // An ordinal outside SquadFaction gives null, the same as no faction.
        this.faction = SquadFaction.entries.getOrNull(faction)
    }

    /**
     * The squad tool's recruiting screen, showing the configuration kept on the held tool (the side
     * is the player's until one is kept): class, rank, faction and preset cycle on their buttons and
     * Save sends the configuration for the held tool.
     */
    fun openRecruitScreenFromHeldItem() {
        // Without the tool in hand or a stored config, an empty tag is used, so every field reads
        // as zero or false.
        val tool = mc.player?.let(SquadToolItem::carried)?.let(SquadToolItem::config) ?: CompoundTag()
        // choice holds the class, rank, faction and preset indices at positions 0 to 3; the
        // buttons change it, and lines and Save read it.
        val choice = intArrayOf(tool.getInt("Class"), tool.getInt("Rank"), SquadToolItem.side(tool, faction), tool.getInt("Preset"))
        // Declared lateinit because the cycle closures refer to the screen, which is built only
        // after them.
        lateinit var screen: ChoiceScreen
        fun lines() = listOf(
            "Class: ${NpcClass.entries[choice[0]].name}",
            "Rank: ${NpcRank.entries[choice[1]].name}",
            "Faction: ${SquadFaction.entries[choice[2]].name}",
            "Preset: ${choice[3]}",
        )
        fun choices(): List<Pair<String, () -> Unit>> {
            // Adds one and wraps around, so with PRESETS at 4, preset 3 goes to 0. The open screen
            // then gets fresh lines and buttons.
            fun cycle(index: Int, size: Int) = { choice[index] = (choice[index] + 1) % size; screen.update(lines(), choices()) }
            return listOf(
                "Class" to cycle(0, NpcClass.entries.size),
                "Rank" to cycle(1, NpcRank.entries.size),
                "Faction" to cycle(2, SquadFaction.entries.size),
                "Preset" to cycle(3, PRESETS),
                "Save" to {
                    // The vehicle fields are sent back as the tool already had them; only the four
                    // cycled choices change.
                    sendToServer(
                        ConfigureToolPayload(
                            choice[0], choice[1], choice[2], choice[3],
                            tool.getBoolean("Vehicle"), tool.getInt("VehicleModel"), tool.getInt("TankModel"), tool.getInt("HeliModel"),
                        ),
                    )
                    mc.setScreen(null)
                },
            )
        }
        screen = ChoiceScreen("Recruit", lines(), choices())
        mc.setScreen(screen)
    }

    /** The player's routes: each can be deleted or given to one of his squads to patrol. */
    fun openRoutesScreen(data: CompoundTag) {
        // Each route gets one button per squad, sending the route and squad ids, plus a Delete
        // button: 2 routes and 3 squads make 8 buttons.
        val routes = data.getList("Routes", Tag.TAG_COMPOUND.toInt()).map { it as CompoundTag }
        val squads = squads(data)
        mc.setScreen(
            ChoiceScreen(
                "Routes",
                routes.map { "${it.getString("Name")}: ${it.getInt("Points")} points" },
                routes.flatMap { route ->
                    val id = route.getString("Id")
                    // Assigning a route leaves the screen open; Delete closes it.
                    squads.map { squad -> "${route.getString("Name")} → ${squad.getString("Name")}" to { sendToServer(RouteCmdPayload(5, id, squad.getString("Id"))) } } +
                        ("Delete ${route.getString("Name")}" to { sendToServer(RouteCmdPayload(4, id, "")); mc.setScreen(null) })
                },
            ),
        )
    }

    /** The route being recorded has [pointCount] points: save it, cancel it, or go on recording. */
    fun openFinishRoute(pointCount: Int) {
        // Save names the route after its point count, such as "Route of 5 points". Continue only
        // closes the screen and sends nothing, so recording goes on.
        mc.setScreen(
            ChoiceScreen(
                "Route",
                listOf("$pointCount points recorded"),
                listOf(
                    "Save" to { sendToServer(RouteCmdPayload(2, "", "Route of $pointCount points")); mc.setScreen(null) },
                    "Cancel" to { sendToServer(RouteCmdPayload(3, "", "")); mc.setScreen(null) },
                    "Continue" to { mc.setScreen(null) },
                ),
            ),
        )
    }

    fun mapFeed(data: CompoundTag) {
        // Replaced wholesale; MapState clears it at logout.
        map = data
    }

    /** The factions' standing towards the player's: an alliance can be offered or broken off. */
    fun openDiplomacyScreen(data: CompoundTag) {
        // When no faction is known, every faction is listed.
        val others = SquadFaction.entries.filter { it != faction }
        // A faction with no text in data shows as neutral; every other faction gets one Ally
        // button and one Break button.
        mc.setScreen(
            ChoiceScreen(
                "Diplomacy",
                others.map { "${it.name}: ${data.getString(it.name).ifEmpty { "neutral" }}" },
                others.flatMap { f ->
                    listOf(
                        "Ally with ${f.name}" to { sendToServer(DiplomacyCmdPayload(0, f.ordinal)) },
                        "Break with ${f.name}" to { sendToServer(DiplomacyCmdPayload(1, f.ordinal)) },
                    )
                },
            ),
        )
    }

    /** The barracks' configuration, with its queue asked for at once. */
    fun openBarracksScreen(pos: BlockPos, config: CompoundTag) {
        // The screen opens at once with the config and an empty queue, and the queue is then
        // requested; the barracks position is the screen's key.
        mc.setScreen(ChoiceScreen("Barracks", barracksLines(config, CompoundTag()), barracksChoices(pos, config, CompoundTag()), pos))
        sendToServer(RequestBarracksQueuePayload(pos))
    }

    /** Shows the queue on the open screen of that barracks. */
    fun barracksQueue(pos: BlockPos, data: CompoundTag) {
        // Ignored unless a ChoiceScreen for this same position is open, so a late reply cannot
        // rewrite another screen.
        val open = mc.screen as? ChoiceScreen ?: return
        if (open.key != pos) return
        // The server's Config replaces the counts shown, so counts cycled but not saved are
        // dropped.
        val config = data.getCompound("Config")
        open.update(barracksLines(config, data), barracksChoices(pos, config, data))
    }

    /**
     * Lists the config keys in alphabetical order, then one line per queued soldier with the ticks
     * until he is trained.
     */
    private fun barracksLines(config: CompoundTag, queue: CompoundTag) =
        config.allKeys.sorted().map { "$it: ${config.get(it)?.asString}" } +
            queue.getList("Queue", Tag.TAG_COMPOUND.toInt()).map { (it as CompoundTag).let { e -> "Queued: ${e.getString("Class")} ${e.getInt("Ticks")}" } }

    /** Each class's count cycles on its button, up to [TRAINED_MAX]; Save sends the counts. */
    private fun barracksChoices(pos: BlockPos, config: CompoundTag, queue: CompoundTag): List<Pair<String, () -> Unit>> =
        NpcClass.entries.map { cls ->
            "${cls.name}: ${config.getInt(cls.name)}" to {
                // Cycles from 0 to TRAINED_MAX and back, so 4 becomes 0. The config tag is changed
                // in place, and it is the same tag Save sends.
                config.putInt(cls.name, (config.getInt(cls.name) + 1) % (TRAINED_MAX + 1))
                val open = mc.screen
                // Rebuilds whichever ChoiceScreen is open, without checking its key.
                if (open is ChoiceScreen) open.update(barracksLines(config, queue), barracksChoices(pos, config, queue))
            }
        } + listOf(
            "Refresh" to { sendToServer(RequestBarracksQueuePayload(pos)) },
            "Save" to { sendToServer(ConfigureBarracksPayload(pos, config)); mc.setScreen(null) },
        )

    /** The supply point's stock; its buttons are the commands the server listed in [data]. */
    fun openSupplyScreen(pos: BlockPos, data: CompoundTag) {
        // The buttons send back each Action and Value the server listed, with the position, so the
        // client needs no knowledge of the codes.
        val actions = data.getList("Actions", Tag.TAG_COMPOUND.toInt()).map { it as CompoundTag }
        mc.setScreen(
            ChoiceScreen(
                "Supply",
                data.getList("Lines", Tag.TAG_STRING.toInt()).map { it.asString },
                actions.map { a -> a.getString("Label") to { sendToServer(SupplyCmdPayload(pos, a.getInt("Action"), a.getInt("Value"))) } },
                pos,
            ),
        )
    }

    /** Recruiting presets the tool offers. */
    private const val PRESETS = 4

    /** The most soldiers of one class a barracks' screen asks for. */
    private const val TRAINED_MAX = 4
}

/*
 * Handles use of the squad tool on the server, reading its mode and recruiting settings from a
 * copy of the stack's custom data. In recruit mode, raise builds the men, and a vehicle when the
 * settings ask for one, and records them as a squad in SquadManager. It then adds the vehicle and
 * the men to the level and seats the crew through join, which claims seats in
 * VehicleTransportClaims. The companion holds the lists that map model numbers to the weapons
 * mod's vehicles, and helpers that find the tool on a player and read its settings.
 */
package com.ixrenex.squad.item

import com.ixrenex.squad.ai.tactics.RideSeat
import com.ixrenex.squad.combat.DebugFlags
import com.ixrenex.squad.combat.LogGroup
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.VehicleTransportClaims
import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.network.OpenCommandScreenPayload
import com.ixrenex.squad.network.OpenRecruitScreenPayload
import com.ixrenex.squad.network.ServerPayloadHandlers
import com.ixrenex.squad.network.sendToClient
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.PlayerFactionRegistry
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.vehicle.Helicopters
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData
import net.minecraft.world.level.Level

/**
 * The squad tool. Its recruiting configuration and its mode are kept on the tool itself (see
 * [ServerPayloadHandlers.onConfigureTool] and [ServerPayloadHandlers.onToggleToolMode]). In recruit
 * mode (0, the mode it starts in) a use raises a squad at the block the player looks at, or opens the
 * recruit screen when he looks at no block; in command mode (1) it opens the command screen of his
 * squads, where each one picked is selected.
 */
class SquadToolItem(properties: Properties) : Item(properties) {

    /**
     * On the client nothing happens, but sidedSuccess still answers SUCCESS there, swinging the
     * hand; on the server it answers CONSUME.
     */
    override fun use(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        if (player is ServerPlayer) {
            // config copies the custom data, so reading the settings never alters the stack.
            val tool = config(player.getItemInHand(hand))
            if (tool.getInt("Mode") == COMMAND_MODE) {
                openCommandScreen(player)
            } else {
                val at = ServerPayloadHandlers.lookedAtBlock(player)
                if (at != null) raise(player, tool, at) else sendToClient(player, OpenRecruitScreenPayload)
            }
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide)
    }

    /**
     * Raises a squad of the configured class, rank and faction (the player's own until one is kept)
     * on top of [at], owned by [player].
     * The preset is read as the squad's size less one: preset 0 raises one man, and the recruit
     * screen's presets 0 to 3 raise one to four. When the configuration asks for a vehicle, a crew
     * class is raised with its own (see [vehicleOf]) and joined to it (see [join]); a man raised
     * for a helicopter's seat is of that seat's class, its pilot or its door gunner.
     */
    private fun raise(player: ServerPlayer, tool: CompoundTag, at: BlockPos) {
        val level = player.serverLevel()
        // An out-of-range class, rank or faction ordinal raises nothing. A missing key reads as 0,
        // the first entry.
        val cls = NpcClass.entries.getOrNull(tool.getInt("Class")) ?: return
        val rank = NpcRank.entries.getOrNull(tool.getInt("Rank")) ?: return
        val faction = SquadFaction.entries.getOrNull(side(tool, PlayerFactionRegistry.get(player.server)[player.uuid])) ?: return
        // Example: Preset 2 gives a squad of 3. A negative preset raises nothing.
        val size = tool.getInt("Preset").takeIf { it >= 0 }?.plus(1) ?: return
        val spot = at.above()
        // The vehicle is created and placed but not yet added. If create gives null, the men are
        // raised on foot.
        val vehicle = vehicleOf(cls, tool)?.create(level)?.apply {
            moveTo(spot.x + 0.5, spot.y.toDouble(), spot.z + 0.5, player.yRot, 0f)
        }
        // The index doubles as the seat number. On a helicopter, man 0 becomes its pilot and man 1
        // its door gunner when it has a turret; the rest keep the configured class.
        val men = List(size) { seat ->
            NeoForgeEntities.NPC.get().create(level)!!.apply {
                npcClass = vehicle?.let { seatClass(it, seat) } ?: cls
                this.rank = rank
                spawnFaction = faction
                // All the men and the vehicle stand at one spot, centred on the cell above at and
                // facing the player's yaw.
                moveTo(spot.x + 0.5, spot.y.toDouble(), spot.z + 0.5, player.yRot, 0f)
                spawnNpc(level, level.getCurrentDifficultyAt(spot))
            }
        }
        val squad = SquadManager.get(level).raise(player.uuid, faction, men)
        // The vehicle is added before the men, and join runs only after both are in the level.
        vehicle?.let(level::addFreshEntity)
        men.forEach(level::addFreshEntity)
        if (vehicle != null) join(squad, men, vehicle)
    }

    /**
     * The vehicle a crew of [cls] is raised with when the tool's "Vehicle" is set, by the model the
     * configuration names for its kind: "VehicleModel" a mortar man's tube, "TankModel" a tank
     * crew's tank, "HeliModel" a helicopter crew's helicopter. Null for any other class, without
     * "Vehicle", or for a model the weapons mod does not have.
     */
    private fun vehicleOf(cls: NpcClass, tool: CompoundTag): EntityType<*>? {
        if (!tool.getBoolean("Vehicle")) return null
        val (models, key) = when (cls.canonical) {
            NpcClass.MORTAR -> MORTARS to "VehicleModel"
            NpcClass.TANK_CREW -> TANKS to "TankModel"
            NpcClass.HELICOPTER_PILOT, NpcClass.HELICOPTER_GUNNER -> HELICOPTERS to "HeliModel"
            else -> return null
        }
        // Example: HeliModel 1 picks the transport helicopter, and a missing key picks the first
        // model. An index past the list, or an id the entity registry lacks, gives null.
        return models.getOrNull(tool.getInt(key))?.let { BuiltInRegistries.ENTITY_TYPE.getOptional(it).orElse(null) }
    }

    /** The class of the man raised for [seat] of [vehicle]: a helicopter's pilot, then its door gunner; null for the configured class. */
    private fun seatClass(vehicle: Entity, seat: Int): NpcClass? = when {
        // A non-helicopter keeps the configured class in every seat, as does seat 1 of a
        // helicopter without a turret.
        !Helicopters.isHelicopter(vehicle) -> null
        seat == 0 -> NpcClass.HELICOPTER_PILOT
        seat == 1 && Helicopters.hasTurret(vehicle) -> NpcClass.HELICOPTER_GUNNER
        else -> null
    }

    /**
     * Joins [men] to [vehicle] as the crew rosters expect: a mortar crew is assigned its tube; the
     * others take its seats in order, each assigned the vehicle, the first at the wheel with the
     * driver's claim. Men beyond its seats stay on foot.
     */
    private fun join(squad: Squad, men: List<NpcEntity>, vehicle: Entity) {
        // The first man decides, and raise always makes at least one. A mortar crew stays on foot
        // with its tube assigned and no seat claimed.
        if (men.first().npcClass.canonical == NpcClass.MORTAR) {
            men.forEach { it.assignedMortarId = vehicle.uuid }
        } else {
            // Example: four men and a two-seat vehicle. Men 0 and 1 board, man 0 with the driver's
            // claim; men 2 and 3 stay on foot, unassigned.
            men.take(Ports.vehicles.seatCount(vehicle)).forEachIndexed { seat, man ->
                man.startRiding(vehicle)
                man.assignedVehicleId = vehicle.uuid
                // The driver flag comes from list order, not from the seat index the vehicle
                // reports, as it does in SquadRides.claim.
                VehicleTransportClaims.claim(man.uuid, RideSeat(vehicle.uuid, driver = seat == 0))
            }
        }
        // crew counts the men raised and aboard counts the vehicle's passengers, so the two differ
        // when some men stay on foot.
        DebugFlags.log(LogGroup.VEHICLE, "[squad] {} event=crew_raised vehicle={} type={} crew={} aboard={}",
            squad.name, vehicle.uuid, vehicle.type, men.size, vehicle.passengers.size)
    }

    /** Sends the player his squads in his level; the client lists them, each selecting its squad. */
    private fun openCommandScreen(player: ServerPlayer) {
        sendToClient(player, OpenCommandScreenPayload(ServerPayloadHandlers.ownSquads(player)))
    }

    companion object {
        /** The tool's mode in which a use opens the command screen; 0 is recruiting. */
        private const val COMMAND_MODE = 1

        /** The weapons mod's vehicles a crew may be raised with, by model number. */
        private val MORTARS = listOf(weapons("mortar"))
        private val TANKS = listOf(weapons("tank"))
        /**
         * A model number is its position in the list: HeliModel 0 is the gunship, 1 the transport
         * helicopter.
         */
        private val HELICOPTERS = listOf(weapons("gunship"), weapons("transport_helicopter"))

        /**
         * Every model id is looked up in the weapons mod's namespace.
         */
        private fun weapons(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath("superbwarfare", path)

        /** The squad tool [player] holds, the main hand's first, or else one he carries; null when he has none. */
        fun carried(player: Player): ItemStack? =
            (InteractionHand.entries.map(player::getItemInHand) + player.inventory.items).firstOrNull { it.item is SquadToolItem }

        /** The side kept on the [tool]'s configuration, or else the player's [own] (BLUE, the first, when he has none), as an ordinal. */
        fun side(tool: CompoundTag, own: SquadFaction?): Int = if (tool.contains("Faction")) tool.getInt("Faction") else own?.ordinal ?: 0

        /** The recruiting configuration and the mode kept on [tool]. */
        fun config(tool: ItemStack): CompoundTag = tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
    }
}

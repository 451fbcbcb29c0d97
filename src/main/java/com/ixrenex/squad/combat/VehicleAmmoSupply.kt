package com.ixrenex.squad.combat

import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.team.SquadTeams
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.item.ItemStack

/** Refills NPC gun reserves from the small-arms ammo of friendly vehicles. */
object VehicleAmmoSupply {
    fun tick(npc: NpcEntity) {
        // Adding the entity id staggers NPCs across ticks; each one replenishes once every 40
        // ticks.
        if ((npc.tickCount + npc.id) % 40 != 0) return
        replenish(npc)
        atSupplyPoint(npc)
    }

    /** At a supply point serving his side, tops each gun's reserve up towards its load, at most two
     *  magazines at a time, as [replenish] does from a vehicle. Returns the rounds taken. */
    fun atSupplyPoint(npc: NpcEntity): Int {
        val supply = npc.nearestSupply() ?: return 0
        if (npc.position().distanceTo(supply) > SUPPLY_POINT_REACH) return 0
        SidearmKit.sync(npc)
        var total = 0
        for (weapon in listOf(npc.primaryGun(), npc.sidearmWeapon).distinct().filter { Ports.guns.isGun(it) }) {
            val reserve = Ports.guns.reserve(weapon)
            val moved = needed(npc, weapon, reserve)
            if (moved == 0) continue
            Ports.guns.topUpReserve(weapon, reserve + moved)
            total += moved
            DebugFlags.log(LogGroup.SUPPLY, "{} event=supply_point_ammo_taken weapon={} rounds={} reserve={}",
                npc.uuid, BuiltInRegistries.ITEM.getKey(weapon.item), moved, reserve + moved)
        }
        if (total > 0) SidearmKit.update(npc)
        return total
    }

    /** Moves rounds from the ridden vehicle, or else from nearby operational vehicles, closest
     *  first. Returns the total number of rounds moved. */
    fun replenish(npc: NpcEntity): Int {
        SidearmKit.sync(npc)
        // distinct drops the second entry when the primary and the sidearm are the same stack.
        val weapons = listOf(npc.primaryGun(), npc.sidearmWeapon)
            .distinct()
            .filter { Ports.guns.isGun(it) && Ports.guns.reserve(it) < Ports.guns.magazineSize(it) }
        if (weapons.isEmpty()) return 0
        val current = npc.vehicle
        val nearby = if (current != null && Ports.vehicles.isOperational(current)) {
            listOf(current)
        } else {
            val area = npc.boundingBox.inflate(6.0)
            Ports.vehicles.within(npc.level(), area) {
                // The inflated box is square; this trims it to a 6-block radius (36 = 6²).
                Ports.vehicles.isOperational(it) && it.distanceToSqr(npc) <= 36.0
            }.sortedBy { it.distanceToSqr(npc) }
        }
        val faction = SquadTeams.factionOf(npc) ?: return 0
        var total = 0
        for (vehicle in nearby) {
            val vehicleFaction = SquadTeams.factionOf(vehicle)
            // Another faction's vehicle is skipped; a vehicle with no faction is used only by its
            // rider.
            if (vehicleFaction != faction && !(vehicleFaction == null && npc.vehicle === vehicle)) continue
            // A locked vehicle supplies only the NPC riding it.
            if (Ports.vehicles.isLocked(vehicle) && npc.vehicle !== vehicle) continue
            for (weapon in weapons) {
                // Read again for each vehicle, since an earlier vehicle may already have topped
                // this weapon up.
                val reserve = Ports.guns.reserve(weapon)
                val magazine = Ports.guns.magazineSize(weapon)
                if (reserve >= magazine) continue
                val moved = Ports.vehicles.takeSmallArmsAmmo(vehicle, weapon, needed(npc, weapon, reserve))
                if (moved == 0) continue
                Ports.guns.topUpReserve(weapon, reserve + moved)
                total += moved
                DebugFlags.log(LogGroup.SUPPLY, "{} event=vehicle_ammo_taken vehicle={} weapon={} rounds={} reserve={}",
                    npc.uuid, vehicle.uuid, BuiltInRegistries.ITEM.getKey(weapon.item), moved,
                    reserve + moved)
            }
        }
        if (total > 0) SidearmKit.update(npc)
        return total
    }

    /**
     * The rounds [weapon] wants on top of [reserve]: up to the reserve it was issued with (its load
     * less the magazine), at most two magazines. E.g. load 120, magazine 30, reserve 10: 80 capped
     * to 60. A reserve above that gives 0.
     */
    private fun needed(npc: NpcEntity, weapon: ItemStack, reserve: Int): Int {
        val load = if (weapon === npc.sidearmWeapon) SidearmKit.reserveRounds(weapon) else
            npc.npcClass.startingRounds(BuiltInRegistries.ITEM.getKey(weapon.item)) - Ports.guns.magazineSize(weapon)
        return (load - reserve).coerceAtMost(Ports.guns.magazineSize(weapon) * 2).coerceAtLeast(0)
    }

    /** How near a supply point a soldier draws from it: where a resupply trip waits. */
    private const val SUPPLY_POINT_REACH = 5.0
}

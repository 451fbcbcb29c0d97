/*
 * Raises crews with their vehicles through the squad tool and checks how squads use vehicles. It
 * covers mortar barrages, tanks and helicopters moving to objectives, anti-armour fire on tanks,
 * experience paid for vehicle hits, men boarding a found tank and leaving it, seats handed back
 * and claimed again, and a mounted gun manned in a contact. Hana joins once per test instance, and
 * raise reconfigures her tool each time; Ivan raises the red side when an enemy is needed. The
 * tests read VehicleTransportClaims to see who drives and who rides what.
 */
package com.ixrenex.squad.item

import com.atsuishio.superbwarfare.entity.projectile.MortarShellEntity
import com.atsuishio.superbwarfare.entity.vehicle.TankEntity
import com.atsuishio.superbwarfare.init.ModEntities
import com.ixrenex.squad.ai.integration.NativeTactics
import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.combat.AntiArmourKit
import com.ixrenex.squad.combat.VehicleTargeting
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcActivity
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.entity.ai.VehicleTransportClaims
import com.ixrenex.squad.experience.ExperienceAwards
import com.ixrenex.squad.init.ModItems
import com.ixrenex.squad.network.ConfigureToolPayload
import com.ixrenex.squad.network.Wire
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import com.ixrenex.squad.squad.SquadOrder
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** Crews raised by the squad tool with their vehicle, and what they do with it; squads riding and manning what they find. */
class CrewVehicleTest {
    private val server = TestWorld.server().also { TestWorld.vehicles }
    private val level = server.overworld()
    private val hana = Wire.join(server, "hana")

    @AfterEach
    fun stop() = TestWorld.stop(server)

    /** Hana configures a squad tool in her hand over the wire and uses it looking down at the block at [x], 63, [z]. */
    private fun raise(cls: NpcClass, men: Int, vehicle: Boolean = true, x: Double = 0.5, z: Double = 0.5, models: IntArray = IntArray(3)): Squad {
        // models fills the payload's last three fields, the model choice for each vehicle kind;
        // the default picks model 0 of each.
        Wire.connect(hana)
        hana.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(ModItems.SQUAD_TOOL.get()))
        // men - 1 again, because the fourth field counts the men beyond the first.
        Wire.send(hana, ConfigureToolPayload(cls.ordinal, 0, SquadFaction.GREEN.ordinal, men - 1, vehicle, models[0], models[1], models[2]))
        hana.setPos(x, 64.0, z)
        hana.setXRot(90f)
        ModItems.SQUAD_TOOL.get().use(level, hana, InteractionHand.MAIN_HAND)
        // The newest squad is last in the manager's list, so it is the one just raised.
        return SquadManager.get(level).all().last()
    }

    private fun men(squad: Squad) = squad.members.map { level.getEntity(it) as NpcEntity }

    /**
     * Advances the server n ticks.
     */
    private fun ticks(n: Int) = repeat(n) { server.tickServer { true } }

    @Test
    fun `a mortar crew raised with its tube fires shells that burst in its objective zone under BARRAGE`() {
        val squad = raise(NpcClass.MORTAR, 2)
        // Both crewmen must be assigned the same mortar, and it must be set.
        val tube = men(squad).map { it.assignedMortarId }.distinct().single()!!
        val objective = BlockPos(0, 63, -50)
        SquadManager.get(level).setObjective(level, squad.id, objective)
        SquadManager.get(level).setOrder(squad.id, SquadOrder.BARRAGE)
        val flying = HashMap<UUID, Vec3>()
        val bursts = ArrayList<Vec3>()
        // Each tick the shells in the world are collected by id. A shell seen last tick but gone
        // now is counted as having burst at its last seen position, and the map then holds only
        // this tick's shells.
        repeat(400) {
            ticks(1)
            val shells = level.allEntities.filterIsInstance<MortarShellEntity>().associate { it.uuid to it.position() }
            flying.filterKeys { it !in shells }.values.forEach(bursts::add)
            flying.keys.retainAll(shells.keys)
            flying.putAll(shells)
        }
        // The tube must still exist after 400 ticks.
        assertTrue(level.getEntity(tube) != null)
        // At least one shell must have burst; the bound of 13.5 below is the comment's 12 blocks
        // plus 1.5 of slack.
        assertTrue(bursts.isNotEmpty())
        // The barrage walks its aim over the squares 12 blocks either way of the objective.
        assertTrue(bursts.all { Math.abs(it.x - objective.x) <= 13.5 && Math.abs(it.z - objective.z) <= 13.5 }, "$bursts")
    }

    @Test
    fun `a tank crew raised in its tank drives it to the objective of a MOVE order`() {
        val squad = raise(NpcClass.TANK_CREW, 3)
        val crew = men(squad)
        // A raised tank crew starts aboard its tank, and each man's assigned vehicle is that tank.
        val tank = crew.first().vehicle!!
        assertTrue(crew.all { it.vehicle === tank && it.assignedVehicleId == tank.uuid })
        SquadManager.get(level).setObjective(level, squad.id, BlockPos(0, 63, -40))
        SquadManager.get(level).setOrder(squad.id, SquadOrder.MOVE)
        ticks(300)
        // After 300 ticks the tank must be past z -30, on its way to the objective at -40, with
        // every man still aboard.
        assertTrue(tank.z < -30.0, "${tank.position()}")
        assertTrue(crew.all { it.vehicle === tank })
    }

    @Test
    fun `a gunship crew raised in its helicopter takes off, its pilot and door gunner in their seats`() {
        val squad = raise(NpcClass.HELICOPTER_PILOT, 3)
        // Three men make a pilot, a door gunner and a spare pilot; only the first two take seats,
        // in that order.
        val (pilot, gunner, spare) = men(squad)
        val heli = pilot.vehicle!!
        assertEquals(listOf(pilot, gunner), heli.passengers)
        assertEquals(listOf(NpcClass.HELICOPTER_PILOT, NpcClass.HELICOPTER_GUNNER, NpcClass.HELICOPTER_PILOT), listOf(pilot, gunner, spare).map { it.npcClass })
        assertNull(spare.vehicle)
        assertTrue(SquadManager.get(level).isGunshipSquad(squad))
        ticks(100)
        // Starting from the ground at 64, the helicopter must climb above 74 within 100 ticks.
        assertTrue(heli.y > 74.0, "${heli.position()}")
    }

    @Test
    fun `the tool raises no vehicle without its Vehicle, for a class that crews none, or for a model the weapons mod lacks`() {
        // The three squads are raised 20 blocks apart; the third asks for helicopter model 2,
        // which the weapons mod lacks.
        val crews = listOf(
            raise(NpcClass.TANK_CREW, 1, vehicle = false),
            raise(NpcClass.RIFLEMAN, 1, x = 20.5),
            raise(NpcClass.HELICOPTER_PILOT, 1, x = 40.5, models = intArrayOf(0, 0, 2)),
        )
        assertTrue(crews.flatMap(::men).all { it.vehicle == null && it.assignedVehicleId == null })
        // No entity of the weapons mod's namespace exists, so no vehicle was spawned at all.
        assertTrue(level.allEntities.none { it.type.toString().startsWith("superbwarfare:") })
    }

    /** Ivan's RED tank crew of two, raised in their tank at 0, 63, -30. */
    private fun enemyTank(): TankEntity {
        // Ivan joins at z -29.5, so looking straight down he raises his crew of two (count field
        // 1) in a tank at 0, 63, -30.
        val ivan = Wire.join(server, "ivan", z = -29.5)
        Wire.connect(ivan)
        ivan.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(ModItems.SQUAD_TOOL.get()))
        Wire.send(ivan, ConfigureToolPayload(NpcClass.TANK_CREW.ordinal, 0, SquadFaction.RED.ordinal, 1, true, 0, 0, 0))
        ivan.setXRot(90f)
        ModItems.SQUAD_TOOL.get().use(level, ivan, InteractionHand.MAIN_HAND)
        // single() also checks that his tank is the only one in the world.
        return level.allEntities.single { it is TankEntity } as TankEntity
    }

    @Test
    fun `riflemen who see an enemy tank fire their launchers at it`() {
        val tank = enemyTank()
        val riflemen = men(raise(NpcClass.RIFLEMAN, 3, vehicle = false))
        // Within 100 ticks the tank has lost health, and at least one rifleman has fired his
        // launcher and left it unloaded.
        ticks(100)
        assertTrue(tank.health < tank.maxHealth)
        assertTrue(riflemen.any { !AntiArmourKit.loaded(it) })
    }

    @Test
    fun `a hit on a tank pays its shooter for the health lost while a crew of the other side is aboard`() {
        val tank = enemyTank()
        val rifleman = men(raise(NpcClass.RIFLEMAN, 1, vehicle = false)).single()
        // As the VehicleExperienceMixin does around VehicleEntity.hurt.
        fun rocket() {
            // The health fraction is read before the hit because the award is worked out from the
            // health lost.
            val before = Ports.vehicles.healthFraction(tank)
            val source = DamageSource("gunfire", rifleman, rifleman)
            tank.hurt(source, 40f)
            ExperienceAwards.vehicleDamage(tank, source, before)
        }
        rocket()
        // With the red crew aboard, one hit of 40 pays the green rifleman 28 experience.
        assertEquals(28.0, rifleman.experience, 1e-4)
        // Emptying the tank leaves no crew of the other side aboard, so the second hit pays
        // nothing. It still does damage, though: two hits of 40 leave the tank at 220.
        tank.passengers.forEach { it.stopRiding() }
        rocket()
        assertEquals(28.0, rifleman.experience, 1e-4)
        assertEquals(220f, tank.health)
    }

    @Test
    fun `a raised combatant carries a loaded launcher that lets him engage an enemy tank, a medic none`() {
        // The rifleman is raised with a loaded launcher, so his weapons permit engaging the driver
        // in his tank; the medic's do not.
        val tankCrew = raise(NpcClass.TANK_CREW, 1)
        val driver = men(tankCrew).single()
        // The squads are spaced on x and z so that each is raised on its own block.
        val rifleman = men(raise(NpcClass.RIFLEMAN, 1, vehicle = false, z = 20.5)).single()
        val medic = men(raise(NpcClass.MEDIC, 1, vehicle = false, x = 3.5, z = 20.5)).single()
        assertTrue(AntiArmourKit.loaded(rifleman))
        assertTrue(VehicleTargeting.weaponPermits(rifleman, driver))
        assertFalse(VehicleTargeting.weaponPermits(medic, driver))
    }

    /** An empty vehicle of the weapons mod's [type] standing at [x], 64, [z]. */
    private fun <T : Entity> vehicle(type: net.minecraft.world.entity.EntityType<T>, x: Double, z: Double): T =
        type.create(level)!!.apply { moveTo(x, 64.0, z, 0f, 0f); level.addFreshEntity(this) }

    /** Hana's four riflemen ordered to MOVE 200 blocks off, an empty tank beside them. */
    private fun sentFar(): Pair<List<NpcEntity>, TankEntity> {
        // Four riflemen without a vehicle, with an empty tank 6 blocks east and 4 north of them,
        // and an objective about 200 blocks north at z -199.
        val squad = raise(NpcClass.RIFLEMAN, 4, vehicle = false)
        val tank = vehicle(ModEntities.TANK.get(), 6.0, -4.0)
        SquadManager.get(level).setObjective(level, squad.id, BlockPos(0, 63, -199))
        SquadManager.get(level).setOrder(squad.id, SquadOrder.MOVE)
        return men(squad) to tank
    }

    @Test
    fun `riflemen sent far board the tank they are seated in and drive off in it, and get out where the ride ends`() {
        val (men, tank) = sentFar()
        ticks(300)
        val riders = men.filter { it.vehicle === tank }
        // Three of the four board, each claimed for this tank, and the first passenger holds the
        // driver claim.
        assertEquals(3, riders.size)
        assertTrue(riders.all { VehicleTransportClaims.vehicleOf(it.uuid) == tank.uuid })
        assertEquals(tank.passengers.first().uuid, VehicleTransportClaims.driverOf(tank.uuid))
        // The tank must have carried them past z -20.
        assertTrue(tank.z < -20.0, "${tank.position()}")
        // The objective moved to where they are: the journey, and with it the ride, ends.
        SquadManager.get(level).setObjective(level, riders.first().squadId!!, tank.blockPosition())
        ticks(20)
        // Within 20 ticks every man is off and holds no vehicle claim.
        assertTrue(men.all { it.vehicle == null && VehicleTransportClaims.vehicleOf(it.uuid) == null })
        assertTrue(tank.passengers.isEmpty())
    }

    @Test
    fun `men seated in a tank whose free cells lie over 3 blocks from its middle all board it and ride on together till the ride ends, 100 blocks short`() {
        // Three machine gunners, an empty tank 7.4 blocks north of their spot, and an objective
        // 130 blocks east.
        val squad = raise(NpcClass.MACHINE_GUNNER, 3, vehicle = false)
        val tank = vehicle(ModEntities.TANK.get(), 0.5, -7.4)
        SquadManager.get(level).setObjective(level, squad.id, BlockPos(130, 63, 0))
        SquadManager.get(level).setOrder(squad.id, SquadOrder.MOVE)
        val men = men(squad)
        var ticks = 0
        // One counter serves both loops: up to 200 ticks for everyone to board, then on until
        // anyone leaves, up to 800 in all.
        while (men.any { it.vehicle !== tank } && ticks++ < 200) ticks(1)
        // With nobody left on foot the squad drops out of planning; the ride holds all the same.
        while (men.all { it.vehicle === tank } && ticks++ < 800) ticks(1)
        // The ride ends about 100 blocks short of x 130, so the tank stops between x 25 and 40;
        // two more ticks put everyone off.
        assertTrue(tank.x in 25.0..40.0, "${tank.position()}")
        ticks(2)
        assertTrue(men.all { it.vehicle == null })
    }

    @Test
    fun `a man who finds his seat locked hands it back and walks`() {
        val (men, tank) = sentFar()
        var ticks = 0
        // Waits up to 100 ticks for some man to hold a seat, then locks the tank under him.
        while (men.none { it.holds(NpcActivity.SEAT) } && ticks++ < 100) ticks(1)
        tank.isLocked = true
        ticks(200)
        // After 200 ticks no man is aboard, none holds a seat and all walk.
        assertTrue(men.all { it.vehicle == null && NativeTactics.seatOf(it) == null && NativeTactics.walks(it) })
    }

    @Test
    fun `a tank crew whose seat claims were lost, as after a restart, claims its seats again and drives`() {
        val squad = raise(NpcClass.TANK_CREW, 3)
        val (driver, gunner) = men(squad)
        val tank = driver.vehicle!!
        // Clearing every claim leaves the crew seated but unclaimed, as after a restart.
        VehicleTransportClaims.clearAll()
        SquadManager.get(level).setObjective(level, squad.id, BlockPos(0, 63, -40))
        SquadManager.get(level).setOrder(squad.id, SquadOrder.MOVE)
        ticks(300)
        // After 300 ticks the driver holds the driver claim again, the gunner's claim points back
        // at the tank, and the tank is past z -30.
        assertEquals(driver.uuid, VehicleTransportClaims.driverOf(tank.uuid))
        assertEquals(tank.uuid, VehicleTransportClaims.vehicleOf(gunner.uuid))
        assertTrue(tank.z < -30.0, "${tank.position()}")
    }

    @Test
    fun `in a contact a free man mans the gun beside his squad, fires it, and leaves it when the contact is over`() {
        // The mounted gun stands 4 blocks from where Hana's riflemen are raised, at 0.5, 0.5.
        val gun = vehicle(ModEntities.MOUNTED_GUN.get(), 4.0, 4.0)
        val men = men(raise(NpcClass.RIFLEMAN, 4, vehicle = false))
        // Both sides unarmed, so the gun alone can hurt the enemy.
        men.forEach { it.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY) }
        // Ivan raises a single red rifleman (count field 0) 40 blocks south, who is then stripped
        // of both his gun and his launcher.
        val ivan = Wire.join(server, "ivan", z = 40.5)
        Wire.connect(ivan)
        ivan.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(ModItems.SQUAD_TOOL.get()))
        Wire.send(ivan, ConfigureToolPayload(NpcClass.RIFLEMAN.ordinal, 0, SquadFaction.RED.ordinal, 0, false, 0, 0, 0))
        ivan.setXRot(90f)
        ModItems.SQUAD_TOOL.get().use(level, ivan, InteractionHand.MAIN_HAND)
        val enemy = men(SquadManager.get(level).all().last()).single()
        enemy.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
        enemy.antiArmourWeapon = ItemStack.EMPTY
        var gunner: NpcEntity? = null
        var ticks = 0
        var left = false
        // Ticks until the enemy dies or 600 ticks pass. The gunner is the first man seen in the
        // gun, and left turns true if he is off it while the enemy still lives. Since && binds
        // tighter than ||, left stays true once set.
        while (enemy.isAlive && ticks++ < 600) {
            ticks(1)
            gunner = gunner ?: men.firstOrNull { it.vehicle === gun }
            left = left || enemy.isAlive && gunner != null && gunner.vehicle !== gun
        }
        assertFalse(enemy.isAlive)
        assertFalse(left, "left the gun in the contact")
        // Only the gunner earns experience, since only the gun could hurt the enemy.
        assertTrue(gunner!!.experience > 0.0)
        assertTrue(men.filter { it !== gunner }.all { it.experience == 0.0 })
        // After 600 more ticks past the contact, the gun is empty and the gunner no longer holds
        // the VEHICLE activity.
        ticks(600)
        assertTrue(gun.passengers.isEmpty())
        assertFalse(gunner.holds(NpcActivity.VEHICLE))
    }
}

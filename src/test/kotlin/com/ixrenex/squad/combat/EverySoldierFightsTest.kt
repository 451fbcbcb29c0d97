/*
 * Checks on a live server that every soldier fights. NPCs created through the entity type, with
 * class and faction set before finalizeSpawn, must come out armed according to class. A two-man
 * scout squad must answer a zombie's attack, and an elite sniper must take an enemy 100 blocks off
 * as his target. Each test ticks the whole server, and the server is stopped afterwards.
 */
package com.ixrenex.squad.combat

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.spawnNpc
import com.ixrenex.squad.squad.SquadManager
import java.util.UUID
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.entity.monster.Zombie
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Every soldier fights: each infantry class armed, scouts firing back, sight to 128 blocks. */
class EverySoldierFightsTest {
    private val server = TestWorld.server()
    private val level = server.overworld()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    private fun tick(n: Int) = repeat(n) { server.tickServer { true } }

    /** A man of [cls] spawned at ([x], 64, 0) as the squad tool spawns him: his class set first. */
    private fun raised(cls: NpcClass, x: Double = 0.5): NpcEntity = NeoForgeEntities.NPC.get().create(level).apply {
        npcClass = cls
        spawnFaction = SquadFaction.GREEN
        moveTo(x, 64.0, 0.5, 0f, 0f)
        // The COMMAND spawn type runs finalizeSpawn as a spawn by command would, and the tests
        // expect the kit to be in hand once it returns.
        finalizeSpawn(level, level.getCurrentDifficultyAt(blockPosition()), MobSpawnType.COMMAND, null)
    }

    @Test
    fun `snipers, medics and drone operators are raised with a full pistol, a tank crewman with none`() {
        for (cls in listOf(NpcClass.SNIPER, NpcClass.MEDIC, NpcClass.DRONE_OPERATOR)) {
            val man = raised(cls)
            // Each of these classes must hold a loaded gun and count it as a full load, an ammo
            // fraction of exactly 1.0.
            assertTrue(Ports.guns.roundsLeft(man.mainHandItem) > 0, "$cls")
            assertEquals(1.0, man.ammoFraction(), "$cls")
        }
        assertFalse(Ports.guns.isGun(raised(NpcClass.TANK_CREW).mainHandItem))
    }

    @Test
    fun `a squad of scouts fires back at the zombie that attacks them`() {
        val scouts = listOf(raised(NpcClass.SCOUT), raised(NpcClass.SCOUT, 2.5))
        // The squad is formed before the scouts enter the level, then 40 ticks let them settle
        // before the zombie appears.
        SquadManager.get(level).raise(UUID.randomUUID(), SquadFaction.GREEN, scouts)
        scouts.forEach(level::addFreshEntity)
        tick(40)
        // The zombie starts 7 blocks off, facing back along x toward the scouts.
        val zombie = Zombie.TYPE.create(level).apply { moveTo(7.0, 64.0, 1.0, 90f, 0f) }
        level.addFreshEntity(zombie)
        var ticks = 0
        // The loop waits up to 200 ticks for the first damage, and the failure message reports how
        // many ticks passed.
        while (zombie.health == zombie.maxHealth && ticks++ < 200) tick(1)
        assertTrue(zombie.health < zombie.maxHealth, "unhurt after $ticks ticks")
    }

    @Test
    fun `an elite sniper notices an enemy 100 blocks off`() {
        val sniper = spawnNpc(level, 0.5, team = "blue").apply { npcClass = NpcClass.SNIPER; rank = NpcRank.ELITE }
        // The enemy at 100 blocks faces the sniper, and 100 ticks are allowed for the sniper to
        // take him as target.
        val enemy = spawnNpc(level, 100.5, team = "red", yaw = 90f)
        tick(100)
        assertSame(enemy, sniper.target)
    }
}

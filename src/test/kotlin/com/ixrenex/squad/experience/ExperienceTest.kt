/*
 * Tests how experience is earned and how it sets rank. Hits on an enemy pay through
 * ExperienceLedger, which pays up to 70 percent of a budget in proportion to each shooter's share
 * and pays the rest once on death. Healing pays through ExperienceAwards, and only for a friend.
 * The first and last tests run on a live server with spawned NPCs, while the ledger test works on
 * a bare CompoundTag.
 */
package com.ixrenex.squad.experience

import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.npc.NpcRank
import com.ixrenex.squad.spawnNpc
import java.util.UUID
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.damagesource.DamageSource
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Experience: hits on an enemy, his death and healing a friend pay experience, which raises the rank. */
class ExperienceTest {
    private val server = TestWorld.server()
    private val level = server.overworld()

    @AfterEach
    fun stop() = TestWorld.stop(server)

    @Test
    fun `hits on an enemy pay by health lost, his death pays the rest, and the rank follows the thresholds`() {
        val shooter = spawnNpc(level, 0.0, team = "blue")
        val friend = spawnNpc(level, 2.0, team = "blue")
        val enemy = spawnNpc(level, 10.0, team = "red")
        fun shot(by: com.ixrenex.squad.entity.NpcEntity, damage: Float) = enemy.hurt(DamageSource("gunfire", by, by), damage)

        // Six damage pays 21, which is 0.3 × 70, the 70 percent share of a 100 budget.
        assertTrue(shot(shooter, 6f))
        assertEquals(21.0, shooter.experience, 1e-9)
        // Hurting a friend pays nothing.
        assertTrue(friend.hurt(DamageSource("gunfire", shooter, shooter), 6f))
        assertEquals(21.0, shooter.experience, 1e-9)
        enemy.health = 2f
        // Only the 2 health the enemy had left counts, so hits reach 28, and his death pays the
        // remaining 30 of the budget.
        shot(shooter, 10f)
        assertEquals(28.0 + 30.0, shooter.experience, 1e-9)
        assertEquals(NpcRank.RECRUIT, shooter.rank)

        // 42 more makes 100, enough for REGULAR.
        shooter.gainExperience(42.0, "test")
        assertEquals(NpcRank.REGULAR, shooter.rank)
        assertEquals(NpcRank.VETERAN, ExperienceRules.rank(300.0))
        assertEquals(700.0, ExperienceRules.next(NpcRank.VETERAN))
        assertNull(ExperienceRules.next(NpcRank.ELITE))
        // A NaN gain is ignored, leaving 100.
        shooter.gainExperience(Double.NaN, "test")
        assertEquals(100.0, shooter.experience, 1e-9)
    }

    @Test
    fun `the ledger pays hits up to 70 percent of the budget in proportion to shares and finishes once`() {
        val a = UUID(0, 1)
        val b = UUID(0, 2)
        val ledger = ExperienceLedger(CompoundTag())
        // 0.4 × 70 = 28 is split 21 to 7 by the shares, and the NaN share is dropped.
        assertEquals(mapOf(a to 21.0, b to 7.0), ledger.damage(0.4, 100.0, mapOf(a to 0.75, b to 0.25, UUID(0, 3) to Double.NaN)))
        // Fractions add up to at most 1, so 0.4 + 0.9 is capped at 1 and only 0.6 × 70 = 42 more
        // is paid; the third hit pays nothing.
        assertEquals(mapOf(a to 42.0), ledger.damage(0.9, 100.0, mapOf(a to 1.0)))
        assertEquals(emptyMap<UUID, Double>(), ledger.damage(0.5, 100.0, mapOf(a to 1.0)))
        // The finish pays 100 × 3.0 less the 70 already paid, 230, split 63 to 7 by each one's hit
        // pay, and a second finish pays nothing.
        val finish = ledger.finish(100.0, 3.0)
        assertEquals(230.0 * 63 / 70, finish[a]!!, 1e-9)
        assertEquals(230.0 * 7 / 70, finish[b]!!, 1e-9)
        assertEquals(emptyMap<UUID, Double>(), ledger.finish(100.0))
    }

    @Test
    fun `healing a friend pays per point healed up to the patient cap, healing an enemy pays nothing`() {
        val medic = spawnNpc(level, 0.0, team = "blue")
        val patient = spawnNpc(level, 1.0, team = "blue")
        val enemy = spawnNpc(level, 2.0, team = "red")
        patient.health = 12f
        // The first treatment pays 20 and leaves 5 counted as the patient's wounds, and the next
        // treatment pays 30 more.
        ExperienceAwards.treated(medic, patient, 2f, 15.0)
        assertEquals(20.0, medic.experience, 1e-9)
        assertEquals(5.0, ExperienceAwards.wounds(patient), 1e-9)
        patient.health = 20f
        ExperienceAwards.treated(medic, patient, 0f, 20.0)
        assertEquals(50.0, medic.experience, 1e-9)
        enemy.health = 20f
        // Treating an enemy earns the medic nothing.
        ExperienceAwards.treated(medic, enemy, 10f, 10.0)
        assertEquals(50.0, medic.experience, 1e-9)
    }
}

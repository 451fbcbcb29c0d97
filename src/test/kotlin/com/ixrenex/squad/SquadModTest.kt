/*
 * Loads the mod through TestWorld and checks the wiring SquadMod's construction leaves behind: the
 * grenade and transport ports, a single server config, and an NPC entity type reachable through
 * the vanilla entity registry. It then spawns one NPC as a command would, round-trips it through
 * NBT into a fresh entity, and discards it. The steps run in order: the mod is loaded before the
 * server starts, and settings are read only after server() has accepted the server config
 * defaults.
 */
package com.ixrenex.squad

import com.ixrenex.squad.config.Settings
import com.ixrenex.squad.domain.port.Ports
import com.ixrenex.squad.entity.NeoForgeNpcEntity
import com.ixrenex.squad.entity.NpcRegistry
import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.integration.sbw.SbwGrenades
import com.ixrenex.squad.network.ClientboundPackets
import com.ixrenex.squad.network.NeoForgeClientboundTransport
import com.ixrenex.squad.npc.NpcClass
import com.ixrenex.squad.npc.NpcRank
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.MobSpawnType
import net.neoforged.fml.config.ModConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Loading the mod as NeoForge does: its wiring, its registries, and an NPC of its type in a level. */
class SquadModTest {
    @Test
    fun `loading wires the ports and config and registers an NPC type that spawns, saves and loads`() {
        // Reading TestWorld.mod runs its lazy loader at most once per JVM, so every test shares
        // this container.
        val container = TestWorld.mod
        assertSame(SbwGrenades, Ports.grenades)
        assertSame(NeoForgeClientboundTransport, ClientboundPackets.transport)
        // single() fails the test unless exactly one config was registered.
        assertEquals(ModConfig.Type.SERVER, container.configs.single().type())

        val server = TestWorld.server()
        // Checked after server() so the server config has been filled with its defaults.
        assertEquals(4, Settings.current.experienceThresholds().size)
        val level = server.overworld()
        // The deferred holder must resolve to the entry under the mod's "npc" id, which shows
        // registration went through the RegisterEvent loop.
        assertSame(NeoForgeEntities.NPC.get(), BuiltInRegistries.ENTITY_TYPE.get(ModIdentity.loc("npc")))
        val npc = NeoForgeEntities.NPC.get().create(level)
        npc.moveTo(0.0, 64.0, 0.0, 0f, 0f)
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(npc.blockPosition()), MobSpawnType.COMMAND, null)
        assertTrue(level.addFreshEntity(npc))
        // The registry indexes the NPC once it joins the level and drops it again on discard
        // below.
        assertEquals(listOf(npc), NpcRegistry.all(level))
        assertTrue(npc.isPersistenceRequired)
        // A rifleman's kit holds his livery's pistol.
        assertTrue(Ports.guns.isGun(npc.mainHandItem))

        npc.npcClass = NpcClass.SNIPER
        npc.rank = NpcRank.VETERAN
        // The copy is built directly rather than spawned, so class, rank and UUID can only come
        // from the saved tag.
        val saved = npc.saveWithoutId(CompoundTag())
        val loaded = NeoForgeNpcEntity(NeoForgeEntities.NPC.get(), level)
        loaded.load(saved)
        assertEquals(NpcClass.SNIPER, loaded.npcClass)
        assertEquals(NpcRank.VETERAN, loaded.rank)
        assertEquals(npc.uuid, loaded.uuid)

        npc.discard()
        assertTrue(NpcRegistry.all(level).isEmpty())
        // Posts ServerStoppedEvent so per-server state is not carried into later tests.
        TestWorld.stop(server)
    }
}

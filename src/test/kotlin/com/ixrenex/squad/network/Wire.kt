package com.ixrenex.squad.network

import com.ixrenex.squad.ModIdentity
import com.ixrenex.squad.TestWorld
import com.ixrenex.squad.entity.NpcEntity
import com.ixrenex.squad.init.NeoForgeEntities
import com.ixrenex.squad.npc.SquadFaction
import com.ixrenex.squad.squad.Squad
import com.ixrenex.squad.squad.SquadManager
import io.netty.buffer.Unpooled
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent
import net.neoforged.neoforge.network.handling.IPayloadContext
import net.neoforged.neoforge.network.registration.PayloadRegistrar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse

/**
 * The host's network for tests, as the example host's PayloadHost does it: the mod's payloads are
 * registered once (the mod bus posts RegisterPayloadHandlersEvent), and each payload sent either way
 * is written through its registered codec, read back and handed to its registered handler.
 */
object Wire {
    /**
     * Lazy, so registration happens at most once per run; the squad_cmd check skips posting the
     * event when the registry already holds the mod's payloads.
     */
    private val registered by lazy {
        if (ModIdentity.loc("squad_cmd") !in PayloadRegistrar.registered()) TestWorld.mod.eventBus.post(RegisterPayloadHandlersEvent())
        PayloadRegistrar.registered()
    }

    /** Every payload handed to a handler since [connect], as decoded. */
    val delivered = ArrayList<CustomPacketPayload>()

    /** Connects sending to the handlers with [client] as the client's player; no screen is open. */
    fun connect(client: Player) {
        // Cleared here so [received] only reports what arrived on this connection.
        delivered.clear()
        Minecraft.getInstance().player = client
        Minecraft.getInstance().screen = null
        // The first handler is for server-to-client sends (toServer false). The second is for
        // client-to-server sends and uses whichever player is the client player at delivery time,
        // which [send] sets just before.
        PacketDistributor.connect({ player, payload -> deliver(player, payload, false) }) { payload ->
            deliver(Minecraft.getInstance().player, payload, true)
        }
    }

    /** [player]'s client sends [payload]. */
    fun send(player: Player, payload: CustomPacketPayload) {
        // The server-bound handler reads the client player when it runs, so setting it here makes
        // [player] the sender seen in the handler's context.
        Minecraft.getInstance().player = player
        PacketDistributor.sendToServer(payload)
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(player: Player, payload: CustomPacketPayload, toServer: Boolean) {
        // An unregistered id gives null, so the assertEquals below fails with a readable direction
        // message before the !! can throw.
        val registration = registered[payload.type().id()] as PayloadRegistrar.Registration<CustomPacketPayload>?
        assertEquals(toServer, registration?.toServer(), "direction of ${payload.type().id()}")
        // A fresh unpooled buffer per payload, so bytes from one payload can never leak into
        // another.
        val buf = RegistryFriendlyByteBuf(Unpooled.buffer())
        (registration!!.codec() as StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>).encode(buf, payload)
        val read = registration.codec().decode(buf)
        // A codec that writes more than it reads fails here, not later in a handler.
        assertFalse(buf.isReadable, "bytes left unread")
        delivered += read
        registration.handler().handle(read, object : IPayloadContext {
            override fun player() = player
            // The Runnable::run executor runs queued work on the calling thread before runAsync
            // returns, so a handler's effects are visible as soon as [send] returns.
            override fun enqueueWork(task: Runnable): CompletableFuture<Void> = CompletableFuture.runAsync(task, Runnable::run)
        })
    }

    /** What the client received of type [T]. */
    inline fun <reified T> received() = delivered.filterIsInstance<T>()

    /** A player who joined [server]'s overworld at the spot. */
    fun join(server: MinecraftServer, name: String, x: Double = 0.5, z: Double = 0.5): ServerPlayer =
        ServerPlayer(server, server.overworld(), name).also {
            // Every test spot is at y 64; only x and z vary.
            it.setPos(x, 64.0, z)
            server.overworld().addFreshEntity(it)
        }

    /** An NPC of the mod's type made at the spot in [level], not yet added to it. */
    fun npc(level: ServerLevel, x: Double = 0.5, z: Double = 0.5): NpcEntity = NeoForgeEntities.NPC.get().create(level).apply {
        // Only x and z vary; y is fixed at 64 with zero yaw and pitch.
        moveTo(x, 64.0, z, 0f, 0f)
        // Spawn finalisation runs as a command spawn, and the entity is still not added to the
        // level.
        finalizeSpawn(level, level.getCurrentDifficultyAt(blockPosition()), MobSpawnType.COMMAND, null)
    }

    /** A squad of [owner]'s raised in [level] from [men], as the squad tool raises one. */
    fun raise(level: ServerLevel, owner: Player, faction: SquadFaction = SquadFaction.BLUE, vararg men: NpcEntity): Squad =
        SquadManager.get(level).raise(owner.uuid, faction, men.toList())
}

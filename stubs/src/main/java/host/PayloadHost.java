// Stand-in for the host (NeoForge's network and the Minecraft client): registers the mods' payloads,
// hands payloads over in process (each written to a buffer and read back through its registered codec,
// then given to its registered handler) and shows the client's current screen.
package host;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

final class PayloadHost {
    private PayloadHost() {
    }

    /** Posts payload registration on each mod's bus and prints what was registered. */
    static void register(List<ModContainer> mods) {
        for (ModContainer container : mods) container.getEventBus().post(new RegisterPayloadHandlersEvent());
        PayloadRegistrar.registered().forEach((id, r) -> System.out.println("[host] registered payload " + id + (r.toServer() ? " to server" : " to client")));
    }

    /** Connects the payload sending to the handlers: the client is the last player a payload went to. */
    static void connect() {
        PacketDistributor.connect((player, payload) -> {
            Minecraft.getInstance().player = player;
            System.out.println("[host] " + player.getScoreboardName() + " receives " + payload.type().id());
            deliver(player, payload, false);
        }, payload -> {
            Player player = Minecraft.getInstance().player;
            if (player == null) throw new IllegalStateException("No client player");
            deliver(player, payload, true);
        });
    }

    /** A player's client sends the payload [words[2]] with the typed fields that follow (int:, bool:, str:, pos:x,y,z, nbt:). */
    static void send(ServerPlayer player, String[] words) {
        ResourceLocation id = ResourceLocation.parse(words[2]);
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registered().get(id);
        if (registration == null || !registration.toServer()) throw new IllegalArgumentException("No payload to the server " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        for (int i = 3; i < words.length; i++) write(buf, words[i]);
        Minecraft.getInstance().player = player;
        System.out.println("[host] " + player.getScoreboardName() + " sends " + id);
        handle(registration, buf, player);
    }

    /** Prints the client's current screen: its drawing and its buttons by number. */
    static void screen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null) {
            System.out.println("[host] no screen open");
            return;
        }
        System.out.println("[host] screen " + mc.screen.getClass().getSimpleName() + " \"" + mc.screen.getTitle().getString() + "\":");
        for (String line : mc.render().drawn()) System.out.println("[host]   " + line);
        List<AbstractWidget> widgets = mc.screen.renderables();
        for (int i = 0; i < widgets.size(); i++) System.out.println("[host]   button " + i + ": " + widgets.get(i).getMessage().getString() + (widgets.get(i).active ? "" : " (inactive)"));
    }

    /** Presses button [index] of the client's current screen. */
    static void press(int index) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null) throw new IllegalStateException("No screen open");
        AbstractWidget widget = mc.screen.renderables().get(index);
        System.out.println("[host] pressed " + widget.getMessage().getString());
        widget.onClick(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    private static void deliver(Player player, CustomPacketPayload payload, boolean toServer) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registered().get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        encode(registration.codec(), buf, payload);
        handle(registration, buf, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
        codec.encode(buf, (T) payload);
    }

    private static <T extends CustomPacketPayload> void handle(PayloadRegistrar.Registration<T> registration, RegistryFriendlyByteBuf buf, Player player) {
        T payload = registration.codec().decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + registration.type().id() + " left " + buf.readableBytes() + " bytes unread");
        registration.handler().handle(payload, new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }

    private static void write(FriendlyByteBuf buf, String field) {
        int colon = field.indexOf(':');
        String type = colon < 0 ? "" : field.substring(0, colon);
        String value = colon < 0 ? field : field.substring(colon + 1);
        Function<String, Integer> number = Integer::parseInt;
        switch (type) {
            case "int" -> buf.writeVarInt(number.apply(value));
            case "bool" -> buf.writeBoolean(Boolean.parseBoolean(value));
            case "str" -> buf.writeUtf(value);
            case "pos" -> {
                String[] xyz = value.split(",");
                buf.writeBlockPos(new BlockPos(number.apply(xyz[0]), number.apply(xyz[1]), number.apply(xyz[2])));
            }
            case "nbt" -> buf.writeNbt(new CompoundTag());
            default -> throw new IllegalArgumentException("Unknown field " + field + " (int:, bool:, str:, pos:x,y,z, nbt:)");
        }
    }
}

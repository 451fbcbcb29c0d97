// Stand-in for the host (NeoForge's loader and a dedicated server): loads the mod as NeoForge does,
// starts a server with one level and carries out the host actions of a script, one a line.
package host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ExampleHost {
    private final List<ModContainer> mods = new ArrayList<>();
    /** The joined players' ids by name, kept while they are dead and out of the level. */
    private final Map<String, UUID> profiles = new HashMap<>();
    /** The client's key mappings, as the mods registered them. */
    private final RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
    private MinecraftServer server;
    private boolean stopped;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ExampleHost SCRIPT");
            System.exit(2);
        }
        // As the loader: the game and the mods run with their mixins applied.
        if (!MixinHost.applied(ExampleHost.class)) {
            MixinHost.launch(ExampleHost.class.getName(), args);
            return;
        }
        new ExampleHost().run(Path.of(args[0]));
    }

    private void run(Path script) throws Exception {
        List<Class<?>> classes = modClasses();
        loadMods(classes);
        registerSubscribers(classes);
        postRegistration();
        startServer();
        int number = 0;
        for (String line : Files.readAllLines(script)) {
            number++;
            String text = line.strip();
            if (text.isEmpty() || text.startsWith("#")) continue;
            System.out.println("[host] > " + text);
            try {
                act(text.split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("[host] line " + number + " failed: " + e);
            }
            if (stopped) break;
        }
    }

    /** Constructs each @Mod class with its own bus and container, as NeoForge does. */
    private void loadMods(List<Class<?>> classes) throws ReflectiveOperationException {
        // The weapons mod stand-in is a mod of its own, with its own bus.
        IEventBus weaponsBus = BusBuilder.builder().build();
        com.atsuishio.superbwarfare.init.ModItems.ITEMS.register(weaponsBus);
        com.atsuishio.superbwarfare.init.ModEntities.ENTITIES.register(weaponsBus);
        mods.add(new ModContainer("superbwarfare", weaponsBus));
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null) continue;
            ModContainer container = new ModContainer(mod.value(), BusBuilder.builder().build());
            mods.add(container);
            ModLoadingContext.get().setActiveContainer(container);
            System.out.println("[host] constructing mod " + mod.value() + " (" + type.getName() + ")");
            type.getConstructor(IEventBus.class, ModContainer.class).newInstance(container.getEventBus(), container);
            ModLoadingContext.get().setActiveContainer(null);
        }
    }

    /** Registers each @EventBusSubscriber on the game bus or its mod's bus; an object's instance stands for it. */
    private void registerSubscribers(List<Class<?>> classes) throws ReflectiveOperationException {
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !List.of(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            Object target = type;
            try {
                Field instance = type.getField("INSTANCE");
                target = instance.get(null);
            } catch (NoSuchFieldException e) {
                // A Java class subscribes with its static methods.
            }
            IEventBus bus = subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus(subscriber.modid()) : NeoForge.EVENT_BUS;
            bus.register(target);
            System.out.println("[host] subscribed " + type.getSimpleName() + " on the " + subscriber.bus().name().toLowerCase(Locale.ROOT) + " bus");
        }
    }

    private IEventBus modBus(String modId) {
        for (ModContainer container : mods) {
            if (container.getModId().equals(modId)) return container.getEventBus();
        }
        throw new IllegalStateException("No mod " + modId);
    }

    /** Posts the registry events, then the attribute event, and prints what the mods registered. */
    private void postRegistration() {
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.SENSOR_TYPE, BuiltInRegistries.MEMORY_MODULE_TYPE)) {
            for (ModContainer container : mods) container.getEventBus().post(new RegisterEvent(registry.key()));
        }
        for (ModContainer container : mods) container.getEventBus().post(new EntityAttributeCreationEvent());
        PayloadHost.register(mods);
        for (ModContainer container : mods) container.getEventBus().post(keys);
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES) {
            for (ResourceLocation id : registry.keySet()) {
                System.out.println("[host] registered " + registry.key().location().getPath() + " " + id);
            }
        }
    }

    /** Starts a server with one level and loads the server configs. */
    private void startServer() throws IOException {
        server = new MinecraftServer(Files.createDirectories(Path.of("target", "run")));
        for (ModContainer container : mods) {
            for (ModConfig config : container.getConfigs()) {
                if (config.type() == ModConfig.Type.SERVER) config.spec().acceptDefaults();
            }
        }
        PayloadHost.connect();
        System.out.println("[host] server started with level " + server.overworld().dimension().location());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Stops the server as it shuts down: ServerStoppingEvent, the players leave, the levels save their data, then ServerStoppedEvent. */
    private void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : server.getPlayers()) logOut(player);
        for (ServerLevel level : server.getAllLevels()) level.getDataStorage().close();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        stopped = true;
        System.out.println("[host] server stopped");
    }

    /** A player leaves: his client logs out (when it is the client's player), PlayerLoggedOutEvent, then the player is removed from its level. */
    private void logOut(ServerPlayer player) {
        if (Minecraft.getInstance().player == player) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Minecraft.getInstance().player = null;
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
    }

    private void act(String[] words) {
        ServerLevel level = server.overworld();
        switch (words[0]) {
            case "join" -> {
                ServerPlayer player = new ServerPlayer(server, level, words[1]);
                player.setPos(coordinate(words, 2, 0), coordinate(words, 3, 64), coordinate(words, 4, 0));
                level.addFreshEntity(player);
                profiles.put(words[1], player.getUUID());
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
                // His client logs in and is the client's player.
                Minecraft.getInstance().player = player;
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
                System.out.println("[host] " + words[1] + " joined at " + player.position());
            }
            case "leave" -> {
                logOut(player(words[1]));
                profiles.remove(words[1]);
                System.out.println("[host] " + words[1] + " left");
            }
            case "spawn" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(words[1]));
                if (type == null) throw new IllegalArgumentException("No entity type " + words[1]);
                Entity entity = type.create(level);
                entity.moveTo(coordinate(words, 2, 0), coordinate(words, 3, 64), coordinate(words, 4, 0), 0, 0);
                if (entity instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.COMMAND, null);
                boolean added = level.addFreshEntity(entity);
                System.out.println("[host] " + (added ? "spawned " : "refused ") + entity);
            }
            case "tick" -> {
                int ticks = Integer.parseInt(words[1]);
                for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
                System.out.println("[host] " + ticks + " ticks passed (server tick " + server.getTickCount() + ")");
            }
            case "level" -> {
                System.out.println("[host] level " + level.dimension().location() + " at game time " + level.getGameTime() + " holds:");
                for (Entity entity : level.getAllEntities()) {
                    String health = entity instanceof LivingEntity living ? String.format(Locale.ROOT, " health %.1f/%.1f", living.getHealth(), living.getMaxHealth())
                        : entity instanceof com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity vehicle
                        ? String.format(Locale.ROOT, " health %.1f/%.1f", vehicle.getHealth(), vehicle.getMaxHealth()) : "";
                    if (entity.getVehicle() != null) health += " riding " + entity.getVehicle().getUUID().toString().substring(0, 8);
                    String ground = entity.onGround() ? " standing" : " in the air";
                    LivingEntity target = entity instanceof Mob mob ? mob.getTarget() : null;
                    String hunts = target == null ? "" : " target " + (target instanceof ServerPlayer player ? player.getScoreboardName() : target.getUUID().toString().substring(0, 8));
                    System.out.println("[host]   " + entity + ground + health + hunts);
                }
            }
            case "respawn" -> {
                // As PlayerList.respawn: the old player leaves the level, a new one of the same id joins at the spot.
                UUID id = profiles.get(words[1]);
                if (id == null) throw new IllegalArgumentException("No player " + words[1]);
                Entity old = level.getEntity(id);
                if (old != null) old.remove(Entity.RemovalReason.DISCARDED);
                ServerPlayer player = new ServerPlayer(server, level, words[1]);
                player.setUUID(id);
                player.setPos(coordinate(words, 2, 0), coordinate(words, 3, 64), coordinate(words, 4, 0));
                level.addFreshEntity(player);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
                System.out.println("[host] " + words[1] + " respawned at " + player.position());
            }
            case "use" -> {
                // The player takes the item into his main hand (the stack of it he carries, or a new one) and uses
                // it, looking at block x y z when given: on that block first (a block item places its block there).
                ServerPlayer player = player(words[1]);
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[2]));
                if (item == null) throw new IllegalArgumentException("No item " + words[2]);
                hold(player, item);
                if (words.length > 5) {
                    BlockHitResult hit = aim(player, words, 3);
                    InteractionResult on = item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
                    if (on != InteractionResult.PASS) {
                        System.out.println("[host] " + words[1] + " used " + item + " on " + hit.getBlockPos().toShortString() + ": " + on);
                        return;
                    }
                }
                System.out.println("[host] " + words[1] + " used " + item + ": " + useHeld(level, player, item));
            }
            case "useblock" -> {
                // The player uses block x y z with his hand, looking at it.
                ServerPlayer player = player(words[1]);
                BlockHitResult hit = aim(player, words, 2);
                BlockState state = level.getBlockState(hit.getBlockPos());
                System.out.println("[host] " + words[1] + " used " + state.getBlock() + " at " + hit.getBlockPos().toShortString() + ": " + state.useWithoutItem(level, player, hit));
            }
            case "break" -> {
                // The player breaks block x y z, as the game does: the block is destroyed, and its onRemove hook runs.
                ServerPlayer player = player(words[1]);
                BlockPos pos = aim(player, words, 2).getBlockPos();
                BlockState state = level.getBlockState(pos);
                System.out.println("[host] " + words[1] + " broke " + state.getBlock() + " at " + pos.toShortString() + ": " + level.destroyBlock(pos, false, player, 512));
            }
            case "key" -> {
                // The player's client presses the key mapping of that name; then the client tick event is posted.
                Minecraft.getInstance().player = player(words[1]);
                KeyMapping key = keys.mappings().stream().filter(k -> k.getName().equals(words[2])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No key mapping " + words[2]));
                key.click();
                System.out.println("[host] " + words[1] + " pressed " + words[2]);
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }
            case "ctrlclick" -> {
                // The player's client clicks the use key with Control held: the click event with the main hand, then,
                // unless a listener cancelled it, the use of the item held.
                ServerPlayer player = player(words[1]);
                Minecraft.getInstance().player = player;
                Screen.controlDown = true;
                InputEvent.InteractionKeyMappingTriggered click = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, InteractionHand.MAIN_HAND));
                Screen.controlDown = false;
                if (click.isCanceled()) {
                    System.out.println("[host] " + words[1] + "'s control-click was cancelled: no use" + (click.shouldSwingHand() ? ", the arm swings" : ", no arm swing"));
                    return;
                }
                if (player.getMainHandItem().isEmpty()) throw new IllegalStateException(words[1] + " holds nothing");
                Item item = player.getMainHandItem().getItem();
                System.out.println("[host] " + words[1] + " control-clicked " + item + ": " + useHeld(level, player, item));
            }
            case "stop" -> stopServer();
            case "send" -> PayloadHost.send(player(words[1]), words);
            case "screen" -> PayloadHost.screen();
            case "press" -> PayloadHost.press(Integer.parseInt(words[1]));
            default -> throw new IllegalArgumentException("Unknown host action " + words[0]);
        }
    }

    /** The player uses [item], held in his main hand; the stack the use leaves stays in that hand. */
    private static InteractionResult useHeld(ServerLevel level, ServerPlayer player, Item item) {
        InteractionResultHolder<ItemStack> result = item.use(level, player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        return result.getResult();
    }

    /** Puts the stack of [item] the player carries in his main hand, selecting its slot; a new stack when he has none. */
    private static void hold(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        List<ItemStack> items = inventory.items;
        int slot = IntStream.range(0, items.size()).filter(i -> items.get(i).is(item)).findFirst()
            .orElseGet(() -> IntStream.range(0, items.size()).filter(i -> items.get(i).isEmpty()).findFirst().orElse(inventory.selected));
        if (!items.get(slot).is(item)) items.set(slot, new ItemStack(item));
        inventory.selected = slot;
    }

    /**
     * Turns the player to look at the block at words[first..first + 2]: at the middle of its open face most toward his eyes (its centre
     * when no face is open); the hit on that face.
     */
    private BlockHitResult aim(ServerPlayer player, String[] words, int first) {
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos((int) coordinate(words, first, 0), (int) coordinate(words, first + 1, 0), (int) coordinate(words, first + 2, 0));
        Vec3 eye = player.getEyePosition();
        Vec3 centre = Vec3.atCenterOf(pos);
        Vec3 aim = centre;
        Direction face = Direction.UP;
        double best = 0.5;
        for (Direction d : Direction.values()) {
            double toward = (eye.x - centre.x) * d.getStepX() + (eye.y - centre.y) * d.getStepY() + (eye.z - centre.z) * d.getStepZ();
            if (toward <= best || level.getBlockState(pos.relative(d)).isSolid()) continue;
            best = toward;
            face = d;
            aim = centre.add(d.getStepX() * 0.49, d.getStepY() * 0.49, d.getStepZ() * 0.49);
        }
        Vec3 to = aim.subtract(eye);
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
        return new BlockHitResult(aim, face, pos, false);
    }

    private ServerPlayer player(String name) {
        for (ServerPlayer player : server.getPlayers()) {
            if (player.getScoreboardName().equals(name)) return player;
        }
        throw new IllegalArgumentException("No player " + name);
    }

    private static double coordinate(String[] words, int index, double fallback) {
        return words.length > index ? Double.parseDouble(words[index]) : fallback;
    }

    /** The mods: every existing entry of [loader]'s class path outside the local repository of libraries. */
    static List<Path> modRoots(ClassLoader loader) {
        List<String> entries = new ArrayList<>();
        if (loader instanceof URLClassLoader urls) {
            for (URL url : urls.getURLs()) entries.add(new File(url.getPath()).getPath());
        } else {
            entries.addAll(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        }
        List<Path> roots = new ArrayList<>();
        for (String entry : entries) {
            if (!entry.contains(File.separator + ".m2" + File.separator) && Files.exists(Path.of(entry))) roots.add(Path.of(entry));
        }
        return roots;
    }

    /** The classes of the mods ([modRoots]). */
    private static List<Class<?>> modClasses() throws IOException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> names = new ArrayList<>();
        for (Path path : modRoots(loader)) {
            if (Files.isDirectory(path)) {
                try (Stream<Path> files = Files.walk(path)) {
                    files.filter(file -> file.toString().endsWith(".class")).forEach(file -> names.add(className(path.relativize(file).toString())));
                }
            } else if (path.toString().endsWith(".jar")) {
                try (JarFile jar = new JarFile(path.toFile())) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        String name = entries.nextElement().getName();
                        if (name.endsWith(".class")) names.add(className(name));
                    }
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.startsWith("host.") || name.endsWith("module-info") || MixinHost.isMixin(name)) continue;
            classes.add(Class.forName(name, false, loader));
        }
        return classes;
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace(File.separatorChar, '.').replace('/', '.');
    }
}

// A stand-in for a Bukkit server, not the real one: it loads the plugin that plugin.yml on the
// class path names, and drives it from lines on standard input, as README.md shows.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements PluginManager {

    static final StandInServer MANAGER = new StandInServer();
    static final Map<String, PluginCommand> COMMANDS = new HashMap<>();
    // Online players by their name in lower case, and the names of all who joined by UUID
    static final Map<String, Human> PLAYERS = new HashMap<>();
    static final Map<UUID, String> NAMES = new HashMap<>();
    static final ConsoleCommandSender CONSOLE = new ConsoleCommandSender() {
        public void sendMessage(String message) {
            print("console", message);
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };
    private static final Map<String, Plugin> PLUGINS = new HashMap<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    // The world, by place "X Y Z": every place not set is AIR
    private static final Map<String, Material> TYPES = new HashMap<>();
    private static final Map<String, Byte> DATA = new HashMap<>();
    private static final Map<String, List<MetadataValue>> METADATA = new HashMap<>();
    private static PrintStream out;

    public static void main(String[] args) throws Exception {
        run(new File(args.length > 0 ? args[0] : "."), System.in, new PrintStream(System.out, true, "UTF-8"));
    }

    /**
     * Starts the server in folder, follows the lines of in up to "stop" or their end, and stops it.
     */
    @SuppressWarnings("unchecked")
    public static void run(File folder, InputStream in, PrintStream output) throws Exception {
        out = output;
        for (Map<?, ?> map : Arrays.asList(COMMANDS, PLAYERS, NAMES, PLUGINS, TYPES, DATA, METADATA)) {
            map.clear();
        }
        LISTENERS.clear();
        Map<String, Object> description = new Yaml().load(StandInServer.class.getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
            COMMANDS.put(command, new PluginCommand(command));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).newInstance();
        plugin.init(new File(folder, "plugins/" + name));
        PLUGINS.put(name, plugin);
        plugin.onEnable();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null && !line.trim().equals("stop");) {
            try {
                if (!line.trim().isEmpty()) {
                    follow(line.trim().split("\\s+"));
                }
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        }
        plugin.onDisable();
    }

    private static void follow(String[] words) throws Exception {
        if (words[0].equals("join")) {
            Human player = new Human(words[1], uuid(words[1]));
            player.permissions.addAll(Arrays.asList(words).subList(2, words.length));
            PLAYERS.put(words[1].toLowerCase(), player);
            NAMES.put(player.id, words[1]);
        } else if (words[0].equals("set")) {
            Place place = new Place(words, 1);
            TYPES.put(place.key, Material.valueOf(words[4]));
            DATA.put(place.key, words.length > 5 ? Byte.parseByte(words[5]) : 0);
        } else if (words[0].equals("explode")) {
            Place center = new Place(words, 1);
            List<Block> blocks = new ArrayList<>();
            for (int x = center.x - 1; x <= center.x + 1; x++) {
                for (int y = center.y - 1; y <= center.y + 1; y++) {
                    for (int z = center.z - 1; z <= center.z + 1; z++) {
                        Place place = new Place(x, y, z);
                        if (place.getType() != Material.AIR) {
                            blocks.add(place);
                        }
                    }
                }
            }
            call(new EntityExplodeEvent(blocks));
            for (Block block : blocks) {
                out.println(block.getType() + " at " + block + " is destroyed");
                TYPES.remove(((Place) block).key);
            }
        } else {
            CommandSender sender = words[0].equals("console") ? CONSOLE : PLAYERS.get(words[0].toLowerCase());
            if (sender == null) {
                throw new IllegalArgumentException("No player " + words[0] + " has joined");
            }
            if (words[1].startsWith("/")) {
                PluginCommand command = COMMANDS.get(words[1].substring(1));
                // The boolean that onCommand returns is dropped, and no permission from plugin.yml
                // is tested here. Bukkit tests the command's permission first and sends its usage
                // text when the executor returns false.
                command.getExecutor().onCommand(sender, command, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
            } else if (words[1].equals("sneak")) {
                ((Human) sender).sneaking = !((Human) sender).sneaking;
            } else if (words[1].equals("look")) {
                ((Human) sender).target = new Place(words, 2);
            } else if (words[1].equals("click")) {
                Place block = new Place(words, 2);
                PlayerInteractEvent event = new PlayerInteractEvent((Player) sender, Action.RIGHT_CLICK_BLOCK, block);
                call(event);
                out.println(event.isCancelled() ? words[0] + "'s click is cancelled" : words[0] + " uses " + block.getType() + " at " + block);
            } else if (words[1].equals("break")) {
                Place block = new Place(words, 2);
                BlockBreakEvent event = new BlockBreakEvent(block, (Player) sender);
                call(event);
                if (event.isCancelled()) {
                    out.println(words[0] + "'s break is cancelled");
                } else {
                    out.println(words[0] + " breaks " + block.getType() + " at " + block);
                    TYPES.remove(block.key);
                }
            } else {
                throw new IllegalArgumentException("Unknown line: " + String.join(" ", words));
            }
        }
    }

    /**
     * Hands the event to each @EventHandler method of the registered listeners that takes it.
     */
    private static void call(Object event) throws Exception {
        // Handlers run in registration and reflection order, with no EventPriority ordering and no
        // skipping of cancelled events for ignoreCancelled handlers as in Bukkit's dispatch.
        for (Listener listener : LISTENERS) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    static void print(String who, String message) {
        for (String line : message.split("\n")) {
            out.println("[" + who + "] " + line);
        }
    }

    /**
     * The UUID a server in offline mode gives the player of this name.
     */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        LISTENERS.add(listener);
    }

    public Plugin getPlugin(String name) {
        return PLUGINS.get(name);
    }

    static class Human implements Player {

        final String name;
        final UUID id;
        final Set<String> permissions = new HashSet<>();
        boolean sneaking;
        Block target;

        Human(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        public UUID getUniqueId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void sendMessage(String message) {
            print(name, message);
        }

        /**
         * Only the exact nodes listed at join count here, with no operator status or permission
         * defaults as Bukkit applies them.
         */
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        public boolean isSneaking() {
            return sneaking;
        }

        /**
         * Both arguments are ignored. The last looked-at place comes back at any distance, or null
         * before any look, while Bukkit traces the line of sight up to maxDistance.
         */
        public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
            return target;
        }
    }

    /**
     * A block: its type, data and metadata are kept by its place, so any Place there sees them.
     */
    static class Place implements Block {

        final int x;
        final int y;
        final int z;
        final String key;

        Place(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            key = x + " " + y + " " + z;
        }

        Place(String[] words, int from) {
            this(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
        }

        public int getTypeId() {
            return getType().getId();
        }

        public Material getType() {
            Material type = TYPES.get(key);
            return type == null ? Material.AIR : type;
        }

        public byte getData() {
            Byte data = DATA.get(key);
            return data == null ? 0 : data;
        }

        public Location getLocation() {
            return new Location(x, y, z);
        }

        public boolean hasMetadata(String metadataKey) {
            return !getMetadata(metadataKey).isEmpty();
        }

        public List<MetadataValue> getMetadata(String metadataKey) {
            List<MetadataValue> values = METADATA.get(key + " " + metadataKey);
            return values == null ? Collections.<MetadataValue>emptyList() : new ArrayList<>(values);
        }

        public void setMetadata(String metadataKey, MetadataValue value) {
            removeMetadata(metadataKey, value.getOwningPlugin());
            METADATA.get(key + " " + metadataKey).add(value);
        }

        public void removeMetadata(String metadataKey, Plugin owningPlugin) {
            List<MetadataValue> values = METADATA.computeIfAbsent(key + " " + metadataKey, k -> new ArrayList<>());
            values.removeIf(value -> value.getOwningPlugin() == owningPlugin);
        }

        @Override
        public String toString() {
            return key;
        }
    }
}

// Stand-in for Bukkit's Server: loads plug-ins from plugin.yml, holds the players and the world, and runs commands and ticks.
package org.bukkit;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server. Everything it prints (log lines, and what each player's client shows) goes to one
 * sink and is kept, so a test can read it. The thread that calls {@link #tick()} and runs
 * commands is the main thread.
 */
public class Server {

    private final File root;
    private final Consumer<String> sink;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final PluginManager pluginManager = new PluginManager(this::error);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler(t -> error("A scheduled task threw", t));
    private final World world = new World(this, "world");
    private final Map<UUID, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    /** usercache.yml: the last login name of everyone who has joined, by id. */
    private final YamlConfiguration userCache;

    /** A server whose files (plugins/, usercache.yml) live under root. */
    public Server(File root, Consumer<String> sink) {
        this.root = root;
        this.sink = sink;
        this.userCache = YamlConfiguration.loadConfiguration(new File(root, "usercache.yml"));
    }

    // --- output ----------------------------------------------------------------------------------

    /** Prints one line and keeps it. */
    public void output(String line) {
        lines.add(line);
        sink.accept(line);
    }

    /** Every line printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    private void error(String message, Throwable t) {
        output("[Server] SEVERE " + message + ": " + t);
        t.printStackTrace();
    }

    private Logger loggerFor(String name) {
        Logger logger = Logger.getLogger("standin." + name + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + " ";
                output("[" + name + "] " + level + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // --- plug-ins ------------------------------------------------------------------------------

    /**
     * Loads a plug-in from the text of its plugin.yml: creates the main class, declares its
     * commands and permission defaults, and enables it.
     */
    public Plugin loadPlugin(String descriptor) throws ReflectiveOperationException {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new StringReader(descriptor));
        String name = yml.getString("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getString("main")).getDeclaredConstructor().newInstance();
        ConfigurationSection declared = yml.getConfigurationSection("commands");
        List<String> names = declared == null ? List.of() : new ArrayList<>(declared.getKeys(false));
        plugin.init(this, name, new File(root, "plugins/" + name), loggerFor(name), names);
        for (String command : names) {
            commands.put(command, plugin.getCommand(command));
            commands.put(name.toLowerCase(Locale.ROOT) + ":" + command, plugin.getCommand(command));
        }
        ConfigurationSection permissions = yml.getConfigurationSection("permissions");
        if (permissions != null) {
            for (String permission : permissions.getKeys(false)) {
                permissionDefaults.put(permission, permissions.getString(permission + ".default", "op"));
            }
        }
        pluginManager.addPlugin(plugin);
        output("[Server] Enabling " + name);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            error("Error occurred while enabling " + name, t);
        }
        return plugin;
    }

    /** Disables every plug-in, the last loaded first, then stops all tasks. */
    public void disablePlugins() {
        List<Plugin> loaded = pluginManager.getPlugins();
        Collections.reverse(loaded);
        for (Plugin plugin : loaded) {
            output("[Server] Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                error("Error occurred while disabling " + plugin.getName(), t);
            }
            pluginManager.unregisterAll(plugin);
        }
        scheduler.cancelAll();
    }

    /** A permission's plugin.yml default (op, not op, true, false); undeclared ones default to op. */
    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    // --- commands ------------------------------------------------------------------------------

    /** Runs a command line (with or without its slash); an unknown command gets the server's reply. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.getExecutor().onCommand(sender, command, label, java.util.Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            error("Unhandled exception executing '" + line + "' in " + command.getPlugin().getName(), t);
            return false;
        }
    }

    /** Completions of a partial command line; a line ending in a space completes a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        if (parts.length == 1) {
            List<String> out = new ArrayList<>();
            for (String name : commandNames()) {
                if (name.startsWith(parts[0].toLowerCase(Locale.ROOT))) {
                    out.add(name);
                }
            }
            return out;
        }
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        TabCompleter completer = command instanceof PluginCommand pc ? pc.getTabCompleter() : null;
        if (completer == null) {
            return List.of();
        }
        List<String> out = completer.onTabComplete(sender, command, parts[0],
                java.util.Arrays.copyOfRange(parts, 1, parts.length));
        return out == null ? List.of() : out;
    }

    /** Every command name, plain and namespaced, as sent to a client before filtering. */
    public List<String> commandNames() {
        return new ArrayList<>(commands.keySet());
    }

    // --- players -------------------------------------------------------------------------------

    /** The id an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pre-login, login and join, then the command list sent: a refused login prints its screen
     * and gives null. textures is the {value, signature} of the player's skin, or null.
     */
    public Player join(String name, boolean op, String[] textures) {
        UUID id = offlineId(name);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, id);
        pluginManager.callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            refused(name, pre.getKickMessage());
            return null;
        }
        GameProfile profile = new GameProfile(id, name);
        if (textures != null) {
            profile.getProperties().put("textures", new Property("textures", textures[0], textures[1]));
        }
        Player player = new Player(this, profile, world.getSpawnLocation(), op);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            refused(name, login.getKickMessage());
            return null;
        }
        String previous = userCache.getString(id.toString());
        userCache.set(id.toString(), name);
        saveUserCache();
        online.put(id, player);
        String renamed = previous != null && !previous.equals(player.getName())
                ? " (formerly known as " + previous + ")" : "";
        PlayerJoinEvent join = new PlayerJoinEvent(player, ChatColor.YELLOW + player.getName() + renamed + " joined the game");
        pluginManager.callEvent(join);
        if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) {
            broadcastMessage(join.getJoinMessage());
        }
        PlayerCommandSendEvent send = new PlayerCommandSendEvent(player, new ArrayList<>(commandNames()));
        pluginManager.callEvent(send);
        player.setCommands(send.getCommands());
        return player;
    }

    private void refused(String name, String screen) {
        output(name + ": [disconnected] " + ChatColor.stripColor(screen).replace("\n", " / "));
    }

    private void saveUserCache() {
        try {
            userCache.save(new File(root, "usercache.yml"));
        } catch (IOException e) {
            error("Could not save usercache.yml", e);
        }
    }

    /** The player leaves: PlayerQuitEvent, and the others see them go. */
    public void disconnect(Player player) {
        if (!player.isOnline()) {
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player.getUniqueId());
        broadcastMessage(ChatColor.YELLOW + player.getName() + " left the game");
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /**
     * The online player who joined under this name, any case, as Paper finds players by their
     * login name; else one whose profile now carries the name.
     */
    public Player getPlayerExact(String name) {
        Player renamed = null;
        for (Player player : getOnlinePlayers()) {
            if (name.equalsIgnoreCase(userCache.getString(player.getUniqueId().toString()))) {
                return player;
            }
            renamed = player.getName().equalsIgnoreCase(name) ? player : renamed;
        }
        return renamed;
    }

    /** The online player of that name, else the record of one who has joined, else an unknown one. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (String id : userCache.getKeys(false)) {
            String known = userCache.getString(id);
            if (known.equalsIgnoreCase(name)) {
                return new Known(UUID.fromString(id), known, true);
            }
        }
        return new Known(offlineId(name), name, false);
    }

    /** A player record of the user cache, or of a name never seen. */
    private record Known(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
    }

    /** Sends a message to every online player; returns how many got it. */
    public int broadcastMessage(String message) {
        Collection<Player> players = getOnlinePlayers();
        for (Player player : players) {
            player.sendMessage(message);
        }
        return players.size();
    }

    // --- world, inventories, managers ------------------------------------------------------

    public List<World> getWorlds() {
        return List.of(world);
    }

    /** A chest screen; the holder is not kept. */
    public Inventory createInventory(Object holder, int size, String title) {
        return new Inventory(InventoryType.CHEST, size, title);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public String getName() {
        return "Stand-in";
    }

    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT (stand-in)";
    }

    /** One server tick: due tasks run, then each player's effects and fire run down. */
    public void tick() {
        scheduler.tick();
        for (Player player : getOnlinePlayers()) {
            player.tick();
        }
    }
}

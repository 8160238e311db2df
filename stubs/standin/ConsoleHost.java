// Stand-in for a server's console: runs the stand-in server with SSP, the voice chat stand-in and, as an option, the
// SkinsRestorer stand-in, driven by lines of text.
package standin;

import io.papermc.paper.event.player.PlayerOpenSignEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Each line is a console command, a player's command or a player action (see README.md). Each
 * action fires the events a server fires for it and applies the outcome when nothing cancelled it;
 * lines starting with "* " report that outcome.
 */
public final class ConsoleHost {

    private final Server server;
    private final MojangStandIn mojang = MojangStandIn.shared();
    private final CommandSender console;
    private boolean stopped;

    /**
     * Starts a server in root with the voice chat stand-in (when withVoice), the SkinsRestorer
     * stand-in (when withSkinsRestorer) and SSP, loaded from SSP's own plugin.yml; every printed
     * line goes to sink.
     */
    public ConsoleHost(File root, Consumer<String> sink, boolean withVoice, boolean withSkinsRestorer) throws Exception {
        server = new Server(root, sink);
        console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                for (String line : ChatColor.stripColor(message).split("\n")) {
                    server.output("console: " + line);
                }
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        if (withVoice) {
            server.loadPlugin("name: voicechat\nmain: " + VoicechatStandIn.class.getName() + "\n");
        }
        if (withSkinsRestorer) {
            server.loadPlugin("name: SkinsRestorer\nmain: " + SkinsRestorerStandIn.class.getName() + "\n");
        }
        try (InputStream in = ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            server.loadPlugin(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public Server server() {
        return server;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Runs n server ticks at once. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    /** Lets the server run in real time, 20 ticks a second. */
    public void waitSeconds(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            server.tick();
            Thread.sleep(50);
        }
    }

    /** Disables the plug-ins (SSP saves its data) once. */
    public void stop() {
        if (!stopped) {
            stopped = true;
            server.disablePlugins();
        }
    }

    /** Runs one console line. */
    public void execute(String line) throws InterruptedException {
        line = line.stripLeading();
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(console, line);
            return;
        }
        String[] words = line.split(" ");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String rest = words.length > 2 ? String.join(" ", Arrays.asList(words).subList(2, words.length)) : "";
        switch (verb) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"),
                    mojang.textures(words[1]));
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? console : player(words[1]);
                if (sender != null) {
                    List<String> options = server.tabComplete(sender, line.substring(line.indexOf(' ', 4) + 1));
                    report("tab: " + (options.isEmpty() ? "(nothing)" : String.join(", ", options)));
                }
            }
            case "wait" -> waitSeconds(Double.parseDouble(words[1]));
            case "stop" -> stop();
            default -> {
                if (words.length < 2) {
                    report("Unknown line: " + line);
                    return;
                }
                Player player = player(words[1].startsWith("/") ? words[0] : words[1]);
                if (player != null && words[1].startsWith("/")) {
                    server.dispatchCommand(player, line.substring(line.indexOf('/')));
                } else if (player != null) {
                    act(verb, player, words, rest);
                }
            }
        }
    }

    /** A player action. */
    private void act(String verb, Player player, String[] words, String rest) {
        String name = player.getName();
        switch (verb) {
            case "quit" -> server.disconnect(player);
            case "chat" -> chat(player, rest);
            case "perm" -> {
                player.setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                report(name + " has " + words[2] + ": " + player.hasPermission(words[2]));
            }
            case "show" -> player.describe().forEach(l -> report(name + ": " + l));
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)));
                if (words.length > 3 && words[3].equalsIgnoreCase("offhand")) {
                    player.getInventory().setItemInOffHand(item);
                } else {
                    player.getInventory().setItemInMainHand(item);
                }
            }
            case "look" -> look(player, player(words[2]));
            case "move" -> move(player, new Location(player.getWorld(), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                    player.getLocation().getYaw(), player.getLocation().getPitch()));
            case "damage" -> damage(player, Double.parseDouble(words[2]),
                    EntityDamageEvent.DamageCause.valueOf(words[3].toUpperCase(Locale.ROOT)),
                    words.length > 4 ? player(words[4]) : null);
            case "interact" -> outcome(name + "'s interaction", new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, null));
            case "drop" -> {
                if (outcome(name + "'s drop", new PlayerDropItemEvent(player))) {
                    // The whole stack in hand vanishes and no item entity is spawned, unlike a
                    // server drop.
                    player.getInventory().setItemInMainHand(null);
                }
            }
            case "swap" -> {
                if (outcome(name + "'s hand swap", new PlayerSwapHandItemsEvent(player))) {
                    PlayerInventory inv = player.getInventory();
                    ItemStack main = inv.getItemInMainHand();
                    inv.setItemInMainHand(inv.getItemInOffHand());
                    inv.setItemInOffHand(main);
                }
            }
            case "fly" -> {
                if (outcome(name + "'s flight toggle", new PlayerToggleFlightEvent(player, !player.isFlying()))
                        && player.getAllowFlight()) {
                    player.setFlying(!player.isFlying());
                }
            }
            case "open" -> report(name + "'s chest " + (player.openInventory(server.createInventory(null, 27, "Chest")) == null
                    ? "stayed shut" : "opened"));
            case "sign" -> sign(player);
            case "write" -> write(player, rest);
            case "rename" -> rename(player, rest);
            case "speak" -> {
                if (server.getPluginManager().getPlugin("voicechat") instanceof VoicechatStandIn voice) {
                    voice.speak(player);
                } else {
                    report("voice chat is not loaded");
                }
            }
            default -> report("Unknown verb: " + verb);
        }
    }

    private void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message, new HashSet<>(server.getOnlinePlayers()));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            report(player.getName() + "'s chat was not delivered");
            return;
        }
        for (Player recipient : event.getRecipients()) {
            // Delivers the original text in a fixed "<name> message" form and ignores any message
            // or format a listener set on the event, unlike a server, which builds the line from
            // the event's format and message; the event also fires here on the calling thread, not
            // asynchronously.
            recipient.see("<" + player.getDisplayName() + "> " + message);
        }
    }

    /** Turns the player to face the middle of the other player's body; a head turn is a move. */
    private void look(Player player, Player other) {
        Location eye = player.getEyeLocation();
        Location at = other.getLocation().add(0, 0.9, 0);
        double dx = at.getX() - eye.getX();
        double dy = at.getY() - eye.getY();
        double dz = at.getZ() - eye.getZ();
        Location to = player.getLocation();
        to.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        to.setPitch((float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
        move(player, to);
    }

    private void move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            player.teleport(event.getTo());
        }
        report(player.getName() + " is at " + player.getLocation());
    }

    /** Applies damage unless cancelled; a lethal hit pops a totem in either hand, else kills. */
    private void damage(Player player, double amount, EntityDamageEvent.DamageCause cause, Player attacker) {
        EntityDamageEvent event = attacker == null ? new EntityDamageEvent(player, cause, amount)
                : new EntityDamageByEntityEvent(attacker, player, cause, amount);
        if (!outcome("The " + cause + " damage to " + player.getName(), event)) {
            return;
        }
        if (cause == EntityDamageEvent.DamageCause.FIRE || cause == EntityDamageEvent.DamageCause.LAVA) {
            // Lava gets the same 160 burning ticks as fire here, while a vanilla server sets lava
            // burning for 15 seconds.
            player.setFireTicks(Math.max(player.getFireTicks(), 160));
        }
        // Subtracts the amount passed in rather than the event's damage, so a listener that
        // changes the damage has no effect here, unlike a server, which also applies armour and
        // other reductions.
        if (player.getHealth() - amount > 0) {
            player.setHealth(player.getHealth() - amount);
            return;
        }
        PlayerInventory inv = player.getInventory();
        boolean main = inv.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING;
        if (main || inv.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING) {
            if (main) {
                inv.setItemInMainHand(null);
            } else {
                inv.setItemInOffHand(null);
            }
            // The totem leaves health at 1 and clears effects but grants none, unlike vanilla,
            // which then gives regeneration, absorption and fire resistance.
            player.setHealth(1.0);
            player.getActivePotionEffects().forEach(e -> player.removePotionEffect(e.getType()));
            player.see("[totem of undying popped]");
            return;
        }
        // Death fires no death or respawn event, keeps the inventory and respawns at once at the
        // world spawn, while a server waits for the player to respawn and drops items unless the
        // keepInventory rule is set.
        player.see("You died! (" + cause + ")");
        player.setHealth(player.getMaxHealth());
        player.setFireTicks(0);
        player.getActivePotionEffects().forEach(e -> player.removePotionEffect(e.getType()));
        player.teleport(player.getWorld().getSpawnLocation());
        report(player.getName() + " respawned at the world spawn");
    }

    /** The sign block one step ahead of the player's feet. */
    private Block signInFront(Player player) {
        Location ahead = player.getLocation();
        ahead.setPitch(0);
        org.bukkit.util.Vector step = ahead.getDirection();
        return player.getWorld().getSignAt(ahead.add(step.getX(), 0, step.getZ()));
    }

    private void sign(Player player) {
        Block block = signInFront(player);
        if (outcome(player.getName() + "'s click on the sign", new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block))
                && outcome(player.getName() + "'s sign editor", new PlayerOpenSignEvent(player))) {
            player.setSignEditor(block);
            player.see("[sign editor open]");
        }
    }

    /** Submits lines to the open sign, or to the sign ahead: a client may send them unasked. */
    private void write(Player player, String text) {
        // A vanilla server ignores sign text from a player it did not open that sign for; here
        // lines from anyone reach the event and, unless the event is cancelled, the sign ahead.
        Block block = player.getSignEditor() != null ? player.getSignEditor() : signInFront(player);
        // Fewer than four parts leave the rest null, where a server's lines are empty strings;
        // parts past the fourth are dropped.
        String[] lines = Arrays.copyOf(text.split("\\|", -1), 4);
        SignChangeEvent event = new SignChangeEvent(player, lines);
        player.setSignEditor(null);
        if (outcome(player.getName() + "'s sign text", event)) {
            for (int i = 0; i < 4; i++) {
                ((Sign) block.getState()).setLine(i, event.getLines()[i]);
            }
        }
        report("The sign at " + block.getLocation() + " reads: "
                + String.join(" | ", ((Sign) block.getState()).getLines()));
    }

    /** At an anvil: the item in hand goes in, the renamed result is prepared, then taken. */
    private void rename(Player player, String text) {
        Inventory anvil = new Inventory(InventoryType.ANVIL, 3, "Repair & Name");
        if (player.openInventory(anvil) == null) {
            report(player.getName() + "'s anvil stayed shut");
            return;
        }
        ItemStack input = player.getInventory().getItemInMainHand();
        anvil.setItem(0, input);
        PrepareAnvilEvent prepare = new PrepareAnvilEvent(anvil, new ItemStack(input.getType(), text));
        server.getPluginManager().callEvent(prepare);
        anvil.setItem(2, prepare.getResult());
        report("The anvil offers " + (prepare.getResult() == null ? "nothing" : prepare.getResult()));
        // Taking the result costs no experience levels here, unlike a server anvil.
        if (outcome(player.getName() + "'s take", new InventoryClickEvent(player, anvil, 2)) && prepare.getResult() != null) {
            player.getInventory().setItemInMainHand(prepare.getResult());
        }
        player.closeInventory();
    }

    /** Fires the event and reports whether it was cancelled; true when it went through. */
    private boolean outcome(String what, Event event) {
        server.getPluginManager().callEvent(event);
        report(what + (event.isCancelled() ? " was cancelled" : " went through"));
        return !event.isCancelled();
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            report("No player named " + name + " is online");
        }
        return player;
    }

    private void report(String text) {
        server.output("* " + text);
    }

    /**
     * The start: reads lines from standard input while the server ticks 20 times a second, with
     * one more tick after each line; stops at "stop" or the end of input. The argument --no-voice
     * starts without the voice chat stand-in, --skinsrestorer with the SkinsRestorer stand-in.
     */
    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        ConsoleHost host = new ConsoleHost(new File("."), System.out::println, !options.contains("--no-voice"),
                options.contains("--skinsrestorer"));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (IOException ignored) {
                // the end of input
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (!host.isStopped()) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) {
                System.out.println("> " + line);
                try {
                    host.execute(line);
                } catch (RuntimeException e) {
                    host.report("Could not run '" + line + "': " + e);
                }
                // Worker tasks the line started finish before the next line, as they would
                // while a person types it.
                host.tick(1);
                host.server.getScheduler().awaitAsync(10_000);
            }
            host.tick(1);
        }
        host.mojang.stop();
    }
}

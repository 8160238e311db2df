/*
 * Starts the plugin and stops it again. onEnable loads the persistent Store first, then builds the
 * seven modules and registers each module as an event listener, plus this class. It then attaches
 * the /ssp handler and starts the identity service and the optional voice bridge, and schedules a
 * flush of the store every minute. Each step that might throw is caught and logged, so one failure
 * does not stop the steps after it. onDisable shuts the modules down and writes the store last.
 */
package dk.evtelor.ssp;

import dk.evtelor.ssp.command.SSPCommand;
import dk.evtelor.ssp.data.Store;
import dk.evtelor.ssp.module.AdminModule;
import dk.evtelor.ssp.module.ChatModule;
import dk.evtelor.ssp.module.IdentityModule;
import dk.evtelor.ssp.module.PlotArmorModule;
import dk.evtelor.ssp.module.PunishModule;
import dk.evtelor.ssp.module.SignModule;
import dk.evtelor.ssp.module.TrollModule;
import dk.evtelor.ssp.util.Msg;
import dk.evtelor.ssp.voice.VoiceBridge;

import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. Wires together the data store and every module, registers the single
 * command, and exposes accessors for the modules.
 */
public final class SSP extends JavaPlugin implements Listener {

    /**
     * Each field is assigned once in onEnable, so the accessors below return null until that
     * point.
     */
    private Store store;
    private ChatModule chat;
    private SignModule signs;
    private IdentityModule identity;
    private PlotArmorModule plotArmor;
    private PunishModule punish;
    private TrollModule troll;
    private AdminModule admin;
    /**
     * True only when VoiceBridge.install returned true without throwing.
     */
    private boolean voiceHooked;

    @Override
    public void onEnable() {
        // Runs before the store or any module reads configuration.
        saveDefaultConfig();

        // The store is built and loaded before any module exists, so store() already returns
        // loaded data while the modules are constructed.
        store = new Store(this);
        store.load();

        chat = new ChatModule(this);
        signs = new SignModule(this);
        identity = new IdentityModule(this);
        plotArmor = new PlotArmorModule(this);
        punish = new PunishModule(this);
        troll = new TrollModule(this);
        admin = new AdminModule(this);
        // These reloads run before any listener is registered, so no handler can fire on state
        // that has not been reloaded.
        plotArmor.reload();
        troll.reload();
        // The plugin registers itself, under the "core" label, so that onCommandSend receives
        // events.
        register("core", this);
        register("chat", chat);
        register("signs", signs);
        register("identity", identity);
        register("plotarmor", plotArmor);
        register("punish", punish);
        register("troll", troll);
        register("admin", admin);

        try {
            // Wrapped separately, so a failure here only logs a warning and leaves the sign
            // module's main listener in place.
            signs.registerOptionalEvents();
        } catch (Throwable t) {
            getLogger().log(Level.WARNING, "Optional sign events could not be registered.", t);
        }
        // Isolated players do not pass the identity viewer filter.
        identity.setViewerFilter(viewer -> !troll.isIsolated(viewer.getUniqueId()));

        // getCommand returns null when plugin.yml does not declare the command; the listeners
        // registered above stay active even then.
        PluginCommand command = getCommand("ssp");
        if (command != null) {
            // One handler instance serves as both the executor and the tab completer.
            SSPCommand handler = new SSPCommand(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
            getLogger().info("Command /ssp registered.");
        } else {
            getLogger().severe("Command 'ssp' is missing from plugin.yml; the plugin is inert.");
        }

        try {
            identity.start();
        } catch (Throwable t) {
            getLogger().log(Level.WARNING, "Identity service failed to start; scrambling is unavailable.", t);
        }

        try {
            // Any Throwable from install counts the same as a false result.
            voiceHooked = VoiceBridge.install(this);
        } catch (Throwable t) {
            voiceHooked = false;
        }
        if (!voiceHooked) {
            getLogger().info("Simple Voice Chat not detected; the proximity voice gate is idle.");
        }

        // Persist store changes every minute; onDisable writes the rest.
        getServer().getScheduler().runTaskTimer(this, store::flush, 20L * 60, 20L * 60);

        getLogger().info("SSP enabled. Identity source: " + identity.sourceId() + ".");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that threw before these fields were assigned.
        if (troll != null) {
            troll.shutdown();
        }
        if (admin != null) {
            admin.shutdown();
        }
        if (identity != null) {
            identity.shutdown();
        }
        if (chat != null) {
            chat.shutdown();
        }
        // The store is saved last and unconditionally, after the module shutdowns, so it captures
        // any change those shutdowns made.
        if (store != null) {
            store.save();
        }
    }

    /**
     * Hide the /ssp command from the client's command list for players without the admin
     * permission.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommandSend(PlayerCommandSendEvent event) {
        // Holders of ssp.admin keep the full command list.
        if (event.getPlayer().hasPermission("ssp.admin")) {
            return;
        }
        // Matches the bare name and any namespaced form, for example "ssp" and "someplugin:ssp",
        // but not "sspx".
        event.getCommands().removeIf(name -> name.equals("ssp") || name.endsWith(":ssp"));
    }

    /**
     * Register one module's listeners. A failure is logged and does not take the rest of the
     * plugin down with it.
     */
    private void register(String label, Listener listener) {
        try {
            // Any Throwable is logged with the module's label, and onEnable continues with the
            // next module.
            getServer().getPluginManager().registerEvents(listener, this);
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE,
                    "Module '" + label + "' failed to register and is disabled. The rest of SSP is still running.", t);
        }
    }

    /** The configured unknown-command message, color-translated. */
    public String unknownCommandMessage() {
        // The fallback text is used when the key is absent, and it goes through the same colour
        // translation.
        return Msg.color(getConfig().getString("unknown-command-message",
                "&cUnknown command. Type \"/help\" for a list of commands."));
    }

    /** Reload config, reload the plot-armor and troll modules, and restart the identity service. */
    public void reloadEverything() {
        // Config is reloaded before the modules so they read the new values; the store is not
        // reloaded, and unlike onEnable, an exception from identity.start reaches the caller.
        reloadConfig();
        plotArmor.reload();
        troll.reload();
        identity.start();
    }

    public Store store() {
        return store;
    }

    public ChatModule chat() {
        return chat;
    }

    public SignModule signs() {
        return signs;
    }

    public IdentityModule identity() {
        return identity;
    }

    public PlotArmorModule plotArmor() {
        return plotArmor;
    }

    public PunishModule punish() {
        return punish;
    }

    public TrollModule troll() {
        return troll;
    }

    public AdminModule admin() {
        return admin;
    }

    public boolean isVoiceHooked() {
        return voiceHooked;
    }
}

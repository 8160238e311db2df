/*
 * Gates proximity voice for Simple Voice Chat. install checks that the voicechat plugin and its
 * Bukkit service are present, then registers a bridge. The bridge sends each microphone packet to
 * onMicrophone. That handler cancels the packet unless gating is switched off in the config or
 * canSpeak lets the sender talk.
 */
package dk.evtelor.ssp.voice;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import dk.evtelor.ssp.SSP;

import org.bukkit.entity.Player;

/**
 * Proximity voice gate for Simple Voice Chat: every microphone packet from a
 * timed-out or un-permitted speaker is cancelled server-side.
 */
public final class VoiceBridge implements VoicechatPlugin {

    private final SSP plugin;

    private VoiceBridge(SSP plugin) {
        this.plugin = plugin;
    }

    /** @return true when the voice service was found and registration succeeded. */
    public static boolean install(SSP plugin) {
        if (plugin.getServer().getPluginManager().getPlugin("voicechat") == null) {
            return false;
        }
        try {
            BukkitVoicechatService service = plugin.getServer()
                    .getServicesManager()
                    .load(BukkitVoicechatService.class);
            if (service == null) {
                return false;
            }
            service.registerPlugin(new VoiceBridge(plugin));
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("Simple Voice Chat is installed but its API did not load: " + t);
            return false;
        }
    }

    @Override
    public String getPluginId() {
        return "ssp";
    }

    @Override
    public void initialize(VoicechatApi api) {
        plugin.getLogger().info("Proximity voice gate active: microphones are muted without ssp.voice.");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophone);
    }

    private void onMicrophone(MicrophonePacketEvent event) {
        // A missing key counts as true, so gating stays on unless the config sets it to false. The
        // setting is read again for every packet.
        if (!plugin.getConfig().getBoolean("voice.require-permission", true)) {
            return;
        }
        VoicechatConnection connection = event.getSenderConnection();
        if (connection == null) {
            return;
        }
        // A sender whose platform object is not a Bukkit Player is let through unmuted.
        Object raw = connection.getPlayer().getPlayer();
        if (!(raw instanceof Player speaker)) {
            return;
        }
        // Cancelling the microphone packet silences this speaker.
        if (!canSpeak(speaker)) {
            event.cancel();
        }
    }

    /**
     * ssp.admin allows speech even during a timeout. Any timeout time left above zero mutes the
     * player, even one who holds ssp.voice.
     */
    private boolean canSpeak(Player speaker) {
        if (speaker.hasPermission("ssp.admin")) {
            return true;
        }
        if (plugin.store().timeoutRemaining(speaker.getUniqueId()) > 0) {
            return false;
        }
        return speaker.hasPermission("ssp.voice");
    }
}

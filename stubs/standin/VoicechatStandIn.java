// Stand-in for the Simple Voice Chat plug-in: offers its service and delivers one microphone packet per speak.
package standin;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in named voicechat; add-ons register through its service and hear microphone packets. */
public final class VoicechatStandIn extends JavaPlugin implements BukkitVoicechatService, VoicechatApi {

    /** Handlers registered for each event type. */
    private record Handler(Class<?> type, Consumer<Object> action) {}

    private final List<Handler> handlers = new ArrayList<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(BukkitVoicechatService.class, this, this);
    }

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(new EventRegistration() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                handlers.add(new Handler(eventClass, event -> onEvent.accept((T) event)));
            }
        });
        getLogger().info("Registered voice chat plugin " + plugin.getPluginId());
    }

    /** One microphone packet from the player through every handler; prints whether it went out. */
    public void speak(Player speaker) {
        boolean[] cancelled = {false};
        VoicechatConnection connection = () -> () -> speaker;
        MicrophonePacketEvent packet = new MicrophonePacketEvent() {
            @Override
            public VoicechatConnection getSenderConnection() {
                return connection;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public boolean isCancelled() {
                return cancelled[0];
            }
        };
        for (Handler handler : handlers) {
            if (handler.type().isInstance(packet) && !cancelled[0]) {
                handler.action().accept(packet);
            }
        }
        getLogger().info(speaker.getName() + "'s microphone packet "
                + (cancelled[0] ? "was cancelled" : "went out"));
    }
}

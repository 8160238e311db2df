// Stand-in for Simple Voice Chat's BukkitVoicechatService: where other plug-ins register with voice chat.
package de.maxhenkel.voicechat.api;

/** Found in the server's services manager once voice chat is enabled. */
public interface BukkitVoicechatService {

    /** Initialises the plug-in and lets it register its event handlers. */
    void registerPlugin(VoicechatPlugin plugin);
}

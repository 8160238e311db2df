// Stand-in for Simple Voice Chat's VoicechatPlugin: another plug-in's hook into voice chat.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

/** A voice chat add-on. */
public interface VoicechatPlugin {

    String getPluginId();

    void initialize(VoicechatApi api);

    void registerEvents(EventRegistration registration);
}

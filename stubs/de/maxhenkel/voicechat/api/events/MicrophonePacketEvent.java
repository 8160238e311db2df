// Stand-in for Simple Voice Chat's MicrophonePacketEvent: one packet of a player's microphone audio.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

/** A microphone packet; a cancelled one is not passed on to listeners. */
public interface MicrophonePacketEvent {

    /** The speaker's connection, or null for a packet with no sender. */
    VoicechatConnection getSenderConnection();

    void cancel();

    boolean isCancelled();
}

// Stand-in for Simple Voice Chat's VoicechatApi: the handle given to an add-on at initialisation.
package de.maxhenkel.voicechat.api;

/** The voice chat API; SSP calls none of its members. */
public interface VoicechatApi {
}

// Stand-in for Simple Voice Chat's EventRegistration: where an add-on registers voice event handlers.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Handlers by event type. */
public interface EventRegistration {

    <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}

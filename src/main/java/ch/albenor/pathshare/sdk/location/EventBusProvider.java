/*
 * Lazily created single EventBus that every class posting or subscribing here shares.
 */
package ch.albenor.pathshare.sdk.location;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

class EventBusProvider {
    private static EventBus eventBus;

    public static EventBus getEventBus() {
        if (eventBus == null) {
            EventBusBuilder builder = EventBus.builder();
            // Undelivered events are logged and reposted as NoSubscriberEvent, and exceptions
            // thrown by subscribers are logged.
            builder.logNoSubscriberMessages(true);
            builder.sendNoSubscriberEvent(true);
            builder.logSubscriberExceptions(true);
            eventBus = builder.build();
        }
        return eventBus;
    }
}

/*
 * Lazily creates one shared EventBus on the first getEventBus call. The bus is configured to
 * neither log nor post anything when an event has no subscriber, and not to log subscriber
 * exceptions.
 */
package ch.albenor.pathshare.helpers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class EventBusHolder {

    private static EventBus bus;

    // Get event bus singleton
    public static EventBus getEventBus() {

        if (EventBusHolder.bus == null) {
            EventBusBuilder builder = EventBus.builder();
            builder.logNoSubscriberMessages(false);
            builder.sendNoSubscriberEvent(false);
            builder.logSubscriberExceptions(false);

            bus = builder.build();
        }

        return bus;
    }
}

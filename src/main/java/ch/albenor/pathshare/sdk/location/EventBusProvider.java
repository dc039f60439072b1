package ch.albenor.pathshare.sdk.location;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

/**
 * Lazily builds a single EventBus that every class in this package shares.
 */
class EventBusProvider {
    private static EventBus eventBus;

    public static EventBus getEventBus() {
        if (eventBus == null) {
            EventBusBuilder builder = EventBus.builder();
            builder.e(true);
            builder.f(true);
            builder.g(true);
            eventBus = builder.a();
        }
        return eventBus;
    }
}

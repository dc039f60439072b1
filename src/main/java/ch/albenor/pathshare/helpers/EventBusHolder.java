package ch.albenor.pathshare.helpers;

public class EventBusHolder {

    private static org.greenrobot.eventbus.EventBus bus;

    // Get event bus singleton
    public static org.greenrobot.eventbus.EventBus getEventBus() {

        // Built on the first call and reused for every later call.
        if (EventBusHolder.bus == null) {
            org.greenrobot.eventbus.EventBusBuilder builder = org.greenrobot.eventbus.EventBus.builder();
            builder.logNoSubscriberMessages(false);
            builder.sendNoSubscriberEvent(false);
            builder.logSubscriberExceptions(false);

            bus = builder.build();
        }

        return bus;
    }
}

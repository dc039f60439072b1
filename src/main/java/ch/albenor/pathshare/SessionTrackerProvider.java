package ch.albenor.pathshare;

import ch.albenor.pathshare.helpers.SessionTracker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies a new SessionTracker each time invoke() is called. Application uses the shared INSTANCE.
 */
final class SessionTrackerProvider extends Lambda<SessionTracker> implements Function0<SessionTracker> {

    public static final SessionTrackerProvider INSTANCE = new SessionTrackerProvider();

    SessionTrackerProvider() {
        super(0);
    }

    @Override
    public final SessionTracker invoke() {
        return new SessionTracker();
    }
}

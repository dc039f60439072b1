package ch.albenor.pathshare;

import ch.albenor.pathshare.helpers.SessionTracker;

import f.r.a.a_2;
import f.r.b.e_2;

/**
 * Supplies a new SessionTracker each time a() is called. Application uses the shared INSTANCE.
 */
final class SessionTrackerProvider extends e_2 implements a_2<SessionTracker> {

    public static final SessionTrackerProvider INSTANCE = new SessionTrackerProvider();

    SessionTrackerProvider() {
        super(0);
    }

    @Override
    public final SessionTracker a() {
        return new SessionTracker();
    }
}

/*
 * Wraps a SessionManager reference that is fixed at construction and returned unchanged by
 * getSession.
 */
package ch.albenor.pathshare.wrappers;

import ch.albenor.pathshare.session.SessionManager;

public class ValueHolder {
    
    private final SessionManager session;
    
    public ValueHolder(SessionManager session) {
        this.session = session;
    }
    
    public SessionManager getSession() {
        return session;
    }
}

package ch.albenor.pathshare.wrappers;

import ch.albenor.pathshare.session.SessionManager;

/**
 * Holds one SessionManager fixed at construction; null is not rejected.
 */
public class ValueHolder {
    
    private final SessionManager inner;
    
    public ValueHolder(SessionManager inner) {
        this.inner = inner;
    }
    
    public SessionManager getInner() {
        return inner;
    }
}

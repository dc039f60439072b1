/*
 * A ValueHolder subclass adding nothing; it passes the session straight to its parent.
 */
package ch.albenor.pathshare.wrappers;

import ch.albenor.pathshare.session.SessionManager;

public class ValueHolderFirst extends ValueHolder {
    
    public ValueHolderFirst(SessionManager session) {
        super(session);
    }
}

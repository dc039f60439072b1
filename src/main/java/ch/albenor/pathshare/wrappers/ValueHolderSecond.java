/*
 * A ValueHolder subclass adding nothing; it passes the session straight to its parent.
 */
package ch.albenor.pathshare.wrappers;

import ch.albenor.pathshare.session.SessionManager;

public class ValueHolderSecond extends ValueHolder {
    
    public ValueHolderSecond(SessionManager session) {
        super(session);
    }
}
